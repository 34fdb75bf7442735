/*
 * Builds a four-column sheet that compares an optimization rebalancing before and after: a label,
 * the initial-holdings value, the final-holdings value, and final minus initial. Every figure is
 * read from one InitialVsFinalSummaryContentCalculator built in the constructor, either directly
 * or through its initial and final holdings calculators. Some figures are scaled by a size and
 * each is wrapped in a typed ReportCell. createContent is the only public entry point that fills a
 * table: it writes the header row, then the return, risk, portfolio, optional tax and trade
 * sections in fixed order, then the inherited footer.
 */
package com.bravivex.portfolioprecision.job.reports.reportcontentcreators;

import com.bravivex.portfolioprecision.AssetMap;
import com.bravivex.portfolioprecision.Group;
import com.bravivex.portfolioprecision.job.reports.contentcalculator.InitialVsFinalSummaryContentCalculator;
import com.bravivex.portfolioprecision.optimization.Rebalancing;
import com.bravivex.utilities.reportformatting.DataTypes;
import com.bravivex.utilities.reportformatting.LocaleHelper;
import com.bravivex.utilities.reportformatting.ReportCell;
import com.bravivex.utilities.reportformatting.ReportRow;
import com.bravivex.utilities.reportformatting.ReportTable;

/**
 * Report content creator for the initial-versus-final summary sheet; it holds no figures itself
 * and asks the calculator for each value at the moment its row is written.
 */
public class  InitialVsFinalSummaryReportContentCreator extends ReportInformationContentCreator
implements ReportContentCreator 
{
    /**
     * Source of every number in the report; created once in the constructor from the same
     * arguments the creator receives, and read again on each createContent call.
     */
    private InitialVsFinalSummaryContentCalculator calculator_;
    /**
     * Kept only so createContent can ask whether the account is taxable; the short-position checks
     * read the rebalancing back through calculator_ instead.
     */
    private Rebalancing rebalancing_;
    /**
     * Assigned the first row of the table each time createContent runs; the four column headings
     * are attached to it.
     */
    private ReportRow headerRow;
    
    /**
     * Fixed name shared by all instances and returned unchanged by getReportName; its two strings
     * are a full title and a shorter form.
     */
    public static final ReportName REPORT_NAME = 
        new ReportName("Initial Vs. Final Portfolio Summary", "Init Vs. Fnl Summary");
  
    /**
     * Hands every argument unchanged to the calculator, so the risk aversion, alpha factor,
     * probability level and sizes shape the figures only through it.
     */
    public InitialVsFinalSummaryReportContentCreator(Rebalancing rebalancing,
           Group beta, Double initialReferenceSize, Double initialBenchmarSize,
           Double riskAversion, Double alphaFactor, 
           Double probabilityLevel, AssetMap idAssetMap)
    {
    	// Stored before the calculator is built, though nothing here depends on that order;
    	// createContent needs it for the taxable-account test.
    	rebalancing_ = rebalancing;
        // Built eagerly, so any work the calculator does on construction happens when the creator
        // is made, before any table is filled.
        calculator_ =
            new InitialVsFinalSummaryContentCalculator(rebalancing,
                    beta, initialReferenceSize, initialBenchmarSize, riskAversion,
                    alphaFactor, probabilityLevel, idAssetMap);
    }

    /**
     * Returns the shared static name, so every instance reports the same title.
     */
    @Override
    public ReportName getReportName()
    {
        return REPORT_NAME;
    }

    /**
     * Writes the whole sheet into the given table by appending rows in order; nothing is cleared
     * first, so calling it on a table that already has rows adds this sheet after them.
     */
    @Override
    public void createContent(ReportTable content)
    {      
        // Freezes one column and one row, matching the layout below: the header row is the first
        // row added, and every row starts with its label cell.
        content.setColFreeze(1);
        content.setRowFreeze(1);
        
        // The header row must be added before any section so it lands in the frozen first row.
        headerRow = content.addRow();
        // Four header cells give the column order that every data row follows: label, initial,
        // final, delta. Each data row writer adds its cells in that same order.
        ReportCell rCell = new ReportCell("Summary Statistic", DataTypes.TEXT,
                false, true);
        headerRow.addHeaderCell(rCell, 0);
        rCell = new ReportCell("Initial Portfolio", DataTypes.TEXT,
                false, true);
        headerRow.addHeaderCell(rCell, 0);
        rCell = new ReportCell("Final Portfolio", DataTypes.TEXT,
                false, true);
        headerRow.addHeaderCell(rCell, 0);
        rCell = new ReportCell("Delta", DataTypes.TEXT,
                false, true);
        headerRow.addHeaderCell(rCell, 0);

        // Sections are appended in this exact order; moving a call moves its block of rows in the
        // sheet, and the blank separator rows travel with the sections that add them.
        addReturnSection(content);

        addRiskSection(content);

        addPortfolioDetailsSection(content);

        // The tax section is written only for a taxable account; otherwise the trade details
        // follow the portfolio details directly.
        if (rebalancing_.getAccount().isTaxable())
        {
            addTaxDetailsSection(content);
        }

        // No blank row separates the tax section from the trade section, because
        // addNetTotalRealizedGLRow adds none.
        addTradeDetailsSection(content);

        // The footer is built by the inherited getFooterContent from the initial holdings
        // calculator only, not the final one, and goes after every section.
        getFooterContent(calculator_.getInitialHoldingsCalculator(),
                content);
    }

    /**
     * Adds a bold "Return" title row and then three comparison rows; the last of these adds the
     * blank row that closes the section.
     */
    private void addReturnSection(ReportTable content)
    {
        ReportRow row = content.addRow();
        addBoldText(row, "Return");

        // Row order here decides display order; addPredictedInformationRatioRow must stay last
        // because it appends the section's trailing blank row.
        addExpectedReturnRow(content);
        addTransferCoefficientRow(content);
        addPredictedInformationRatioRow(content);
    }

    /**
     * Expected return comes from calculator-level ratio getters for both sides, not from the
     * holdings calculators, and is shown as a percentage.
     */
    private void addExpectedReturnRow(ReportTable content)
    {
        ReportRow row = content.addRow();
        addBoldText(row, "Expected Return");

        // Both ratios are read once into locals so the delta cell uses exactly the two values
        // shown in the first two cells.
        double initialExpectedReturn = calculator_.getInitialExpectedReturnRatio();
        double finalExpectedReturn = calculator_.getFinalExpectedReturnRatio();

        ReportCell rCell = new ReportCell(initialExpectedReturn, DataTypes.PERCENT);
        row.addCell(rCell);

        rCell = new ReportCell(finalExpectedReturn, DataTypes.PERCENT);
        row.addCell(rCell);

        // The delta is always final minus initial: for example initial 0.040 and final 0.055 give
        // 0.015, so a rise shows as positive.
        rCell = new ReportCell(finalExpectedReturn - initialExpectedReturn, DataTypes.PERCENT);
        row.addCell(rCell);
    }

    /**
     * The two sides come from different places: the initial value from a calculator-level getter,
     * the final value from the final holdings calculator. Changing one source does not change the
     * other.
     */
    private void addTransferCoefficientRow(ReportTable content)
    {
        ReportRow row = content.addRow();
        addBoldText(row, "Transfer Coefficient (Over Local Universe)");

        // Transfer coefficients are shown as plain numbers, not percentages, and the delta follows
        // the same final-minus-initial rule.
        double initialTransferCoefficient = calculator_.getInitialTransferCoefficient();
        double finalTransferCoefficient = calculator_.getFinalHoldingsCalculator()
                .getTransferCoefficient();

        ReportCell rCell = new ReportCell(initialTransferCoefficient, DataTypes.NUMBER);
        row.addCell(rCell);

        rCell = new ReportCell(finalTransferCoefficient, DataTypes.NUMBER);
        row.addCell(rCell);

        rCell = new ReportCell(finalTransferCoefficient - initialTransferCoefficient, DataTypes.NUMBER);
        row.addCell(rCell);
    }

    /**
     * Both ratios come from the holdings calculators. This row ends the return section by
     * appending a blank row after itself.
     */
    private void addPredictedInformationRatioRow(ReportTable content)
    {
        ReportRow row = content.addRow();
        addBoldText(row, "Predicted Information Ratio");

        double initialPredictedInformationRatio = calculator_.getInitialHoldingsCalculator()
                .getPredictedInformationRatio();
        double finalPredictedInformationRatio = calculator_.getFinalHoldingsCalculator()
                .getPredictedInformationRatio();

        ReportCell rCell = new ReportCell(initialPredictedInformationRatio, DataTypes.NUMBER);
        row.addCell(rCell);

        rCell = new ReportCell(finalPredictedInformationRatio, DataTypes.NUMBER);
        row.addCell(rCell);

        rCell = new ReportCell(finalPredictedInformationRatio - initialPredictedInformationRatio, DataTypes.NUMBER);
        row.addCell(rCell);

        // Blank separator row; removing it runs the Return block straight into the Risk title row.
        content.addRow("");
    }

    /**
     * Writes total-risk rows, then benchmark and active-risk rows. Alpha-factor rows appear only
     * when the alpha factor is above zero; coefficient-of-determination rows only when the
     * probability level is above zero.
     */
    private void addRiskSection(ReportTable content)
    {
        ReportRow row = content.addRow();
        addBoldText(row, "Risk");

        // Rows are appended in call order, so each conditional row sits directly after the
        // unconditional row before it when it is present.
        addTotalRiskRow(content);
        // With an alpha factor of zero or below, no alpha-adjusted total risk row is written and
        // Total Factor Risk follows Total Risk directly.
        if (calculator_.getAlphaFactor() > 0)
        {
            addTotalRiskWithAlphaFactorRow(content);
        }
        addTotalFactorRiskRow(content);
        addTotalSpecificRiskRow(content);
        addHistoricalBetaRow(content);
        addPredictedBetaRow(content);
        addTotalReturnAtRiskRatioRow(content);
        addTotalValueAtRiskRow(content);
        // The coefficient-of-determination row also adds a blank row after itself. When the
        // probability level is zero or below, that blank row is missing too, and Benchmark Risk
        // follows Total Value at Risk with no gap.
        if (calculator_.getProbabilityLevel() > 0)
        {
            addCoefficientOfDeterminationRow(content);
        }
        addBenchmarkRiskRow(content);
        addActiveRiskRow(content);
        // Same alpha-factor test as above, applied to the active-risk block.
        if (calculator_.getAlphaFactor() > 0)
        {
            addActiveRiskWithAlphaFactor(content);
        }
        addActiveFactorRiskRow(content);
        addActiveSpecificRiskRow(content);
        addActivePredictedBetaRow(content);
        addActiveReturnAtRiskRow(content);
        addActiveValueAtRiskRow(content);
        // Same probability-level test as above; the active coefficient row adds no blank row, so
        // nothing else changes when it is skipped.
        if (calculator_.getProbabilityLevel() > 0)
        {
            addActiveCoefficientOfDeterminationRow(content);
        }
        
        // Active Share closes the risk section and supplies its trailing blank row.
        addActiveShareRow(content);
    }

    /**
     * Total risk is divided by each side's own reference size, so initial and final are each
     * relative to their own portfolio size.
     */
    private void addTotalRiskRow(ReportTable content)
    {
        ReportRow row = content.addRow();
        addBoldText(row, "Total Risk");

        // For example, a total risk of 120,000 on a reference size of 1,000,000 gives 0.12, which
        // is handed to a PERCENT cell.
        double initialTotalRisk = calculator_.getInitialHoldingsCalculator().
                getTotalRisk() / calculator_.getInitialHoldingsCalculator().getReferenceSize();
        double finalTotalRisk = calculator_.getFinalHoldingsCalculator()
                .getTotalRisk() / calculator_.getFinalHoldingsCalculator().getReferenceSize();

        ReportCell rCell = new ReportCell(initialTotalRisk, DataTypes.PERCENT);
        row.addCell(rCell);

        rCell = new ReportCell(finalTotalRisk, DataTypes.PERCENT);
        row.addCell(rCell);

        rCell = new ReportCell(finalTotalRisk - initialTotalRisk, DataTypes.PERCENT);
        row.addCell(rCell);
    }

    /**
     * Written only when the alpha factor is positive; uses the alpha-adjusted total risk scaled by
     * reference size, like the plain total risk row.
     */
    private void addTotalRiskWithAlphaFactorRow(ReportTable content)
    {
        ReportRow row = content.addRow();
        // The label embeds the alpha factor through string concatenation, so a factor of 0.5 reads
        // "Total Risk with Alpha Factor (0.5)".
        addBoldText(row, "Total Risk with Alpha Factor (" + calculator_.getAlphaFactor() + ")");

        // Each side is divided by its own reference size, not a shared one, so a change in
        // portfolio size between initial and final affects both value and delta.
        double initialTotalRiskWithAlphaFactor =
                calculator_.getInitialHoldingsCalculator().getAlphaFactorTotalRisk() /
                calculator_.getInitialHoldingsCalculator().getReferenceSize();
        double finalTotalRiskWithAlphaFactor =
                calculator_.getFinalHoldingsCalculator().getAlphaFactorTotalRisk() /
                calculator_.getFinalHoldingsCalculator().getReferenceSize();

        ReportCell rCell = new ReportCell(initialTotalRiskWithAlphaFactor, DataTypes.PERCENT);
        row.addCell(rCell);

        rCell = new ReportCell(finalTotalRiskWithAlphaFactor, DataTypes.PERCENT);
        row.addCell(rCell);

        rCell = new ReportCell(finalTotalRiskWithAlphaFactor - initialTotalRiskWithAlphaFactor,
                DataTypes.PERCENT);
        row.addCell(rCell);
    }

    /**
     * Factor risk scaled by each side's reference size and shown as a percentage, the same way as
     * total risk.
     */
    private void addTotalFactorRiskRow(ReportTable content)
    {
        ReportRow row = content.addRow();
        addBoldText(row, "Total Factor Risk");

        double initialTotalFactorRisk = calculator_.getInitialHoldingsCalculator()
                .getFactorRisk() / calculator_.getInitialHoldingsCalculator().getReferenceSize();
        double finalTotalFactorRisk = calculator_.getFinalHoldingsCalculator()
                .getFactorRisk() / calculator_.getFinalHoldingsCalculator().getReferenceSize();

        ReportCell rCell = new ReportCell(initialTotalFactorRisk, DataTypes.PERCENT);
        row.addCell(rCell);

        rCell = new ReportCell(finalTotalFactorRisk, DataTypes.PERCENT);
        row.addCell(rCell);

        rCell = new ReportCell(finalTotalFactorRisk - initialTotalFactorRisk,
                DataTypes.PERCENT);
        row.addCell(rCell);
    }

    /**
     * Specific risk scaled by reference size; this row appends a blank row, splitting the
     * total-risk figures from the beta rows.
     */
    private void addTotalSpecificRiskRow(ReportTable content)
    {
        ReportRow row = content.addRow();
        addBoldText(row, "Total Specific Risk");

        double initialTotalSpecificRisk = calculator_.getInitialHoldingsCalculator()
        .getSpecificRisk() / calculator_.getInitialHoldingsCalculator().getReferenceSize();
        double finalTotalSpecificRisk = calculator_.getFinalHoldingsCalculator()
        .getSpecificRisk() / calculator_.getFinalHoldingsCalculator().getReferenceSize();

        ReportCell rCell = new ReportCell(initialTotalSpecificRisk, DataTypes.PERCENT);
        row.addCell(rCell);

        rCell = new ReportCell(finalTotalSpecificRisk, DataTypes.PERCENT);
        row.addCell(rCell);

        rCell = new ReportCell(finalTotalSpecificRisk - initialTotalSpecificRisk, DataTypes.PERCENT);
        row.addCell(rCell);

        // Blank separator between the total-risk rows and the beta and return-at-risk rows.
        content.addRow("");
    }

    /**
     * Historical beta is divided by reference size like the risk figures, but shown as a plain
     * number rather than a percentage.
     */
    private void addHistoricalBetaRow(ReportTable content)
    {
        ReportRow row = content.addRow();
        addBoldText(row, "Historical Beta (from risk model)");

        // The division means the holdings calculator's beta figure is taken as size-weighted;
        // dropping the division would change the scale of the shown value.
        double initialHistoricalBeta = calculator_.getInitialHoldingsCalculator().
                getHistoricalBeta() / calculator_.getInitialHoldingsCalculator().getReferenceSize();
        double finalHistoricalBeta = calculator_.getFinalHoldingsCalculator().
                getHistoricalBeta() / calculator_.getFinalHoldingsCalculator().getReferenceSize();

        ReportCell rCell = new ReportCell(initialHistoricalBeta, DataTypes.NUMBER);
        row.addCell(rCell);

        rCell = new ReportCell(finalHistoricalBeta, DataTypes.NUMBER);
        row.addCell(rCell);

        rCell = new ReportCell(finalHistoricalBeta - initialHistoricalBeta, DataTypes.NUMBER);
        row.addCell(rCell);
    }

    /**
     * Predicted beta is read from getImpliedBeta and scaled by reference size, then shown as a
     * plain number.
     */
    private void addPredictedBetaRow(ReportTable content)
    {
        ReportRow row = content.addRow();
        addBoldText(row, "Predicted Beta (from model/benchmark)");

        double initialPredictedBeta = calculator_.getInitialHoldingsCalculator().getImpliedBeta() /
                calculator_.getInitialHoldingsCalculator().getReferenceSize();
        double finalPredictedBeta = calculator_.getFinalHoldingsCalculator().getImpliedBeta() /
                calculator_.getFinalHoldingsCalculator().getReferenceSize();

        ReportCell rCell = new ReportCell(initialPredictedBeta, DataTypes.NUMBER);
        row.addCell(rCell);

        rCell = new ReportCell(finalPredictedBeta, DataTypes.NUMBER);
        row.addCell(rCell);

        rCell = new ReportCell(finalPredictedBeta - initialPredictedBeta, DataTypes.NUMBER);
        row.addCell(rCell);
    }

    /**
     * Return-at-risk ratios are used as returned, with no division by reference size, and shown as
     * percentages.
     */
    private void addTotalReturnAtRiskRatioRow(ReportTable content)
    {
        ReportRow row = content.addRow();
        // The probability level is multiplied by 100 for the label only; a level of 0.5 produces
        // "(50.0%)" because a double concatenates with its decimal part.
        addBoldText(row, "Total Return at Risk (%) (" + calculator_.getProbabilityLevel() * 100 + "%)");

        // Unlike the sized risk rows above, this ratio is taken as already relative and is not
        // rescaled here.
        double initialTotalReturnAtRiskRatio = calculator_.getInitialHoldingsCalculator().
                getReturnAtRiskRatio();
        double finalTotalReturnAtRiskRatio = calculator_.getFinalHoldingsCalculator().
                getReturnAtRiskRatio();

        ReportCell rCell = new ReportCell(initialTotalReturnAtRiskRatio, DataTypes.PERCENT);
        row.addCell(rCell);

        rCell = new ReportCell(finalTotalReturnAtRiskRatio, DataTypes.PERCENT);
        row.addCell(rCell);

        rCell = new ReportCell(finalTotalReturnAtRiskRatio - initialTotalReturnAtRiskRatio, DataTypes.PERCENT);
        row.addCell(rCell);
    }

    /**
     * Shows the absolute return at risk in currency; the label uses the "Value at Risk" wording
     * and adds the locale currency name and the probability level.
     */
    private void addTotalValueAtRiskRow(ReportTable content)
    {
        ReportRow row = content.addRow();
        // LocaleHelper supplies the currency name at the time the row is written, so the label
        // follows whatever locale is active then.
        addBoldText(row, "Total Value at Risk (" + LocaleHelper.getCurrencyName() + ") (" + calculator_.getProbabilityLevel() * 100 + "%)");

        double initialTotalReturnAtRisk = calculator_.getInitialHoldingsCalculator().
                getReturnAtRisk();
        double finalTotalReturnAtRisk = calculator_.getFinalHoldingsCalculator().
                getReturnAtRisk();

        ReportCell rCell = new ReportCell(initialTotalReturnAtRisk, DataTypes.CURRENCY);
        row.addCell(rCell);

        rCell = new ReportCell(finalTotalReturnAtRisk, DataTypes.CURRENCY);
        row.addCell(rCell);

        rCell = new ReportCell(finalTotalReturnAtRisk - initialTotalReturnAtRisk, DataTypes.CURRENCY);
        row.addCell(rCell);
    }

    /**
     * Written only when the probability level is positive. Ratios are shown as numbers, and this
     * row ends its block with a blank row.
     */
    private void addCoefficientOfDeterminationRow(ReportTable content)
    {
        ReportRow row = content.addRow();
        addBoldText(row, "Coefficient of Determination");

        double initialCoefficientOfDetermination = calculator_.getInitialHoldingsCalculator().
                getCoefficientOfDeterminationRatio();
        double finalCoefficientOfDetermination = calculator_.getFinalHoldingsCalculator().
                getCoefficientOfDeterminationRatio();

        ReportCell rCell = new ReportCell(initialCoefficientOfDetermination, DataTypes.NUMBER);
        row.addCell(rCell);

        rCell = new ReportCell(finalCoefficientOfDetermination, DataTypes.NUMBER);
        row.addCell(rCell);

        rCell = new ReportCell(finalCoefficientOfDetermination - initialCoefficientOfDetermination, DataTypes.NUMBER);
        row.addCell(rCell);

        // This blank row exists only when the coefficient row itself is written.
        content.addRow("");
    }

    /**
     * Benchmark risk is the only risk figure here divided by the current benchmark size rather
     * than the reference size.
     */
    private void addBenchmarkRiskRow(ReportTable content)
    {
        ReportRow row = content.addRow();
        addBoldText(row, "Benchmark Risk");

        // For example, a benchmark risk of 45,000 over a benchmark size of 500,000 gives 0.09 for
        // that side.
        double initialBenchmarkRisk = calculator_.getInitialHoldingsCalculator().
                getBenchmarkRisk() / calculator_.getInitialHoldingsCalculator().getCurrentBenchmarkSize();
        double finalBenchmarkRisk = calculator_.getFinalHoldingsCalculator().
                getBenchmarkRisk() / calculator_.getFinalHoldingsCalculator().getCurrentBenchmarkSize();

        ReportCell rCell = new ReportCell(initialBenchmarkRisk, DataTypes.PERCENT);
        row.addCell(rCell);

        rCell = new ReportCell(finalBenchmarkRisk, DataTypes.PERCENT);
        row.addCell(rCell);

        rCell = new ReportCell(finalBenchmarkRisk - initialBenchmarkRisk, DataTypes.PERCENT);
        row.addCell(rCell);
    }

    /**
     * Active total risk scaled by each side's reference size and shown as a percentage.
     */
    private void addActiveRiskRow(ReportTable content)
    {
        ReportRow row = content.addRow();
        addBoldText(row, "Active Risk");

        double initialActiveRisk = calculator_.getInitialHoldingsCalculator().
                getActiveTotalRisk() / calculator_.getInitialHoldingsCalculator().getReferenceSize();
        double finalActiveRisk = calculator_.getFinalHoldingsCalculator().
                getActiveTotalRisk() / calculator_.getFinalHoldingsCalculator().getReferenceSize();

        ReportCell rCell = new ReportCell(initialActiveRisk, DataTypes.PERCENT);
        row.addCell(rCell);

        rCell = new ReportCell(finalActiveRisk, DataTypes.PERCENT);
        row.addCell(rCell);

        rCell = new ReportCell(finalActiveRisk - initialActiveRisk, DataTypes.PERCENT);
        row.addCell(rCell);
    }

    /**
     * Alpha-adjusted active risk, written only when the alpha factor is positive, with the same
     * reference-size scaling and label pattern as the alpha-adjusted total risk row.
     */
    private void addActiveRiskWithAlphaFactor(ReportTable content)
    {
        ReportRow row = content.addRow();
        addBoldText(row, "Active Risk with Alpha Factor (" + calculator_.getAlphaFactor() + ")");

        double initialActiveRiskWithAlphaFactor =
                calculator_.getInitialHoldingsCalculator().getAlphaFactorActiveTotalRisk() /
                calculator_.getInitialHoldingsCalculator().getReferenceSize();
        double finalActiveRiskWithAlphaFactor =
                calculator_.getFinalHoldingsCalculator().getAlphaFactorActiveTotalRisk() /
                calculator_.getFinalHoldingsCalculator().getReferenceSize();

        ReportCell rCell = new ReportCell(initialActiveRiskWithAlphaFactor, DataTypes.PERCENT);
        row.addCell(rCell);

        rCell = new ReportCell(finalActiveRiskWithAlphaFactor, DataTypes.PERCENT);
        row.addCell(rCell);

        rCell = new ReportCell(finalActiveRiskWithAlphaFactor - initialActiveRiskWithAlphaFactor,
                DataTypes.PERCENT);
        row.addCell(rCell);
    }

    /**
     * Active factor risk scaled by reference size, as a percentage.
     */
    private void addActiveFactorRiskRow(ReportTable content)
    {
        ReportRow row = content.addRow();
        addBoldText(row, "Active Factor Risk");

        double initialActiveFactorRisk = calculator_.getInitialHoldingsCalculator().
                getActiveFactorRisk() / calculator_.getInitialHoldingsCalculator().getReferenceSize();
        double finalActiveFactorRisk = calculator_.getFinalHoldingsCalculator().
                getActiveFactorRisk() / calculator_.getFinalHoldingsCalculator().getReferenceSize();

        ReportCell rCell = new ReportCell(initialActiveFactorRisk, DataTypes.PERCENT);
        row.addCell(rCell);

        rCell = new ReportCell(finalActiveFactorRisk, DataTypes.PERCENT);
        row.addCell(rCell);

        rCell = new ReportCell(finalActiveFactorRisk - initialActiveFactorRisk, DataTypes.PERCENT);
        row.addCell(rCell);
    }

    /**
     * Active specific risk scaled by reference size; it appends a blank row before the active beta
     * and return-at-risk rows.
     */
    private void addActiveSpecificRiskRow(ReportTable content)
    {
        ReportRow row = content.addRow();
        addBoldText(row, "Active Specific Risk");

        double initialActiveSpecificRisk = calculator_.getInitialHoldingsCalculator().
                getActiveSpecificRisk() / calculator_.getInitialHoldingsCalculator().getReferenceSize();
        double finalActiveSpecificRisk = calculator_.getFinalHoldingsCalculator().
                getActiveSpecificRisk() / calculator_.getFinalHoldingsCalculator().getReferenceSize();

        ReportCell rCell = new ReportCell(initialActiveSpecificRisk, DataTypes.PERCENT);
        row.addCell(rCell);

        rCell = new ReportCell(finalActiveSpecificRisk, DataTypes.PERCENT);
        row.addCell(rCell);

        rCell = new ReportCell(finalActiveSpecificRisk - initialActiveSpecificRisk, DataTypes.PERCENT);
        row.addCell(rCell);

        // Blank separator before the active beta rows.
        content.addRow("");
    }

    /**
     * Active predicted beta is used as returned, with no reference-size division, unlike the total
     * predicted beta row.
     */
    private void addActivePredictedBetaRow(ReportTable content)
    {
        ReportRow row = content.addRow();
        addBoldText(row, "Active Predicted Beta");

        // Both sides come from the holdings calculators, so the initial and final values are
        // produced the same way.
        double initialActivePredictedBeta = calculator_.getInitialHoldingsCalculator().
                getActivePredictedBeta();
        double finalActivePredictedBeta = calculator_.getFinalHoldingsCalculator().
        getActivePredictedBeta();

        ReportCell rCell = new ReportCell(initialActivePredictedBeta, DataTypes.NUMBER);
        row.addCell(rCell);

        rCell = new ReportCell(finalActivePredictedBeta, DataTypes.NUMBER);
        row.addCell(rCell);

        rCell = new ReportCell(finalActivePredictedBeta - initialActivePredictedBeta, DataTypes.NUMBER);
        row.addCell(rCell);
    }

    /**
     * Active return-at-risk ratios, unscaled, shown as percentages; the label embeds the
     * probability level the same way as the total row.
     */
    private void addActiveReturnAtRiskRow(ReportTable content)
    {
        ReportRow row = content.addRow();
        addBoldText(row, "Active Return at Risk (%)  (" + calculator_.getProbabilityLevel() * 100 + "%)");

        double initialActiveReturnAtRiskRatio = calculator_.getInitialHoldingsCalculator().getActiveReturnAtRiskRatio()
        ;
        double finalActiveReturnAtRiskRatio = calculator_.getFinalHoldingsCalculator().getActiveReturnAtRiskRatio()
        ;

        ReportCell rCell = new ReportCell(initialActiveReturnAtRiskRatio, DataTypes.PERCENT);
        row.addCell(rCell);

        rCell = new ReportCell(finalActiveReturnAtRiskRatio, DataTypes.PERCENT);
        row.addCell(rCell);

        rCell = new ReportCell(finalActiveReturnAtRiskRatio - initialActiveReturnAtRiskRatio, DataTypes.PERCENT);
        row.addCell(rCell);
    }

    /**
     * Shows the active figure in currency from calculator-level getters rather than the holdings
     * calculators, labelled "Active Return at Risk" with currency and probability level.
     */
    private void addActiveValueAtRiskRow(ReportTable content)
    {
        ReportRow row = content.addRow();
        // The label carries the currency name and the level times 100, so a level of 0.5 gives
        // "(50.0%)" after the currency part.
        addBoldText(row, "Active Return at Risk (" + LocaleHelper.getCurrencyName() + ")  (" + calculator_.getProbabilityLevel() * 100 + "%)");

        // Read from calculator-level values for both sides, so these figures do not pass through
        // the holdings calculators' return-at-risk getters.
        double initialActiveReturnAtRisk = calculator_.getInitialActiveValueAtRisk();

        double finalActiveReturnAtRisk = calculator_.getFinalActiveValueAtRisk();

        ReportCell rCell = new ReportCell(initialActiveReturnAtRisk, DataTypes.CURRENCY);
        row.addCell(rCell);

        rCell = new ReportCell(finalActiveReturnAtRisk, DataTypes.CURRENCY);
        row.addCell(rCell);

        rCell = new ReportCell(finalActiveReturnAtRisk - initialActiveReturnAtRisk, DataTypes.CURRENCY);
        row.addCell(rCell);
    }

    /**
     * Written only when the probability level is positive; shows the active ratios as numbers with
     * the usual delta.
     */
    private void addActiveCoefficientOfDeterminationRow(ReportTable content)
    {
        ReportRow row = content.addRow();
        addBoldText(row, "Active Coefficient of Determination");

        double initialActiveCoefficientOfDetermination = calculator_.getInitialHoldingsCalculator().
                getActiveCoefficientOfDeterminationRatio();
        double finalActiveCoefficientOfDetermination = calculator_.getFinalHoldingsCalculator().
                getActiveCoefficientOfDeterminationRatio();

        ReportCell rCell = new ReportCell(initialActiveCoefficientOfDetermination, DataTypes.NUMBER);
        row.addCell(rCell);

        rCell = new ReportCell(finalActiveCoefficientOfDetermination, DataTypes.NUMBER);
        row.addCell(rCell);

        rCell = new ReportCell(finalActiveCoefficientOfDetermination - initialActiveCoefficientOfDetermination,
                DataTypes.NUMBER);
        row.addCell(rCell);
    }
    
    /**
     * Active share for each side as a plain number. This is the last risk row, and it adds the
     * blank row that separates risk from portfolio details.
     */
    private void addActiveShareRow(ReportTable content)
    {
        ReportRow row = content.addRow();
        addBoldText(row, "Active Share");

        double initialActiveShare = calculator_.getInitialHoldingsCalculator().getActiveShare();
        double finalActiveShare = calculator_.getFinalHoldingsCalculator().getActiveShare();

        ReportCell rCell = new ReportCell(initialActiveShare, DataTypes.NUMBER);
        row.addCell(rCell);

        rCell = new ReportCell(finalActiveShare, DataTypes.NUMBER);
        row.addCell(rCell);

        rCell = new ReportCell(finalActiveShare - initialActiveShare, DataTypes.NUMBER);
        row.addCell(rCell);

        	// Blank separator before the Portfolio Details title.
        	content.addRow("");
    }
    
    /**
     * Writes counts, long, short and cash values, net value, reference value and the long/short
     * ratio. The short rows appear only when a short position is present.
     */
    private void addPortfolioDetailsSection(ReportTable content)
    {
        ReportRow row = content.addRow();
        addBoldText(row, "Portfolio Details");

        addLongCountRow(content);
        // Short rows are shown if either the account or the final holdings are short, so a
        // long-only start that ends with shorts still shows them with the initial side included.
        if (calculator_.getRebalancing().getAccount().isShort() || calculator_.getRebalancing().getSolution().getFinalHoldings().isShort())
        {
            addShortCountRow(content);
        }
        addLongValueRow(content);
        addLongValueRatioRow(content);
        // The same two-part short test guards the short value rows, so short count and short
        // values always appear or vanish together.
        if (calculator_.getRebalancing().getAccount().isShort() || calculator_.getRebalancing().getSolution().getFinalHoldings().isShort())
        {
            addShortValueRow(content);
            addShortValueRatioRow(content);
        }
        addCashValueRow(content);
        addCashValueRatioRow(content);
        addNetValueRow(content);
        addReferenceValueRow(content);
        addLSRatioRow(content);
    }

    /**
     * Name counts are read into doubles but shown with the INTEGER type. The delta is computed in
     * double before display.
     */
    private void addLongCountRow(ReportTable content)
    {
        ReportRow row = content.addRow();
        addBoldText(row, "Long Count");

        // Counts come from getLongNameCount on each holdings calculator.
        double initialLongCount = calculator_.getInitialHoldingsCalculator().getLongNameCount();
        double finalLongCount = calculator_.getFinalHoldingsCalculator().getLongNameCount();

        // Using INTEGER cells means a count read into a double, such as 12.0, is presented as a
        // whole number.
        ReportCell rCell = new ReportCell(initialLongCount, DataTypes.INTEGER);
        row.addCell(rCell);

        rCell = new ReportCell(finalLongCount, DataTypes.INTEGER);
        row.addCell(rCell);

        // For example, 40 long names initially and 35 finally give a delta of -5.
        rCell = new ReportCell((finalLongCount - initialLongCount), DataTypes.INTEGER);
        row.addCell(rCell);
    }

    private void addShortCountRow(ReportTable content)
    {
        ReportRow row = content.addRow();
        addBoldText(row, "Short Count");

        double initialShortCount = calculator_.getInitialHoldingsCalculator().getShortNameCount();
        double finalShortCount = calculator_.getFinalHoldingsCalculator().getShortNameCount();

        ReportCell rCell = new ReportCell(initialShortCount, DataTypes.INTEGER);
        row.addCell(rCell);

        rCell = new ReportCell(finalShortCount, DataTypes.INTEGER);
        row.addCell(rCell);

        rCell = new ReportCell((finalShortCount - initialShortCount), DataTypes.INTEGER);
        row.addCell(rCell);
    }

    /**
     * Long value in currency for each side; the label adds the locale currency name.
     */
    private void addLongValueRow(ReportTable content)
    {
        ReportRow row = content.addRow();
        addBoldText(row, "Long Value (" + LocaleHelper.getCurrencyName() + ")");

        double initialLongValue = calculator_.getInitialHoldingsCalculator().getLongValue();
        double finalLongValue = calculator_.getFinalHoldingsCalculator().getLongValue();

        ReportCell rCell = new ReportCell(initialLongValue, DataTypes.CURRENCY);
        row.addCell(rCell);

        rCell = new ReportCell(finalLongValue, DataTypes.CURRENCY);
        row.addCell(rCell);

        rCell = new ReportCell(finalLongValue - initialLongValue, DataTypes.CURRENCY);
        row.addCell(rCell);
    }

    /**
     * Long value as a ratio from the holdings calculators, shown as a percentage, with no extra
     * scaling here.
     */
    private void addLongValueRatioRow(ReportTable content)
    {
        ReportRow row = content.addRow();
        addBoldText(row, "Long Value (%)");

        double initialLongValueRatio = calculator_.getInitialHoldingsCalculator().getLongValueRatio();
        double finalLongValueRatio = calculator_.getFinalHoldingsCalculator().getLongValueRatio();

        ReportCell rCell = new ReportCell(initialLongValueRatio, DataTypes.PERCENT);
        row.addCell(rCell);

        rCell = new ReportCell(finalLongValueRatio, DataTypes.PERCENT);
        row.addCell(rCell);

        rCell = new ReportCell(finalLongValueRatio - initialLongValueRatio, DataTypes.PERCENT);
        row.addCell(rCell);
    }

    /**
     * Short value in currency, written only under the short-position test in the section method.
     */
    private void addShortValueRow(ReportTable content)
    {
        ReportRow row = content.addRow();
        addBoldText(row, "Short Value (" + LocaleHelper.getCurrencyName() + ")");

        double initialShortValue = calculator_.getInitialHoldingsCalculator().getShortValue();
        double finalShortValue = calculator_.getFinalHoldingsCalculator().getShortValue();

        ReportCell rCell = new ReportCell(initialShortValue, DataTypes.CURRENCY);
        row.addCell(rCell);

        rCell = new ReportCell(finalShortValue, DataTypes.CURRENCY);
        row.addCell(rCell);

        rCell = new ReportCell(finalShortValue - initialShortValue, DataTypes.CURRENCY);
        row.addCell(rCell);
    }

    private void addShortValueRatioRow(ReportTable content)
    {
        ReportRow row = content.addRow();
        addBoldText(row, "Short Value (%)");

        double initialShortValueRatio = calculator_.getInitialHoldingsCalculator().getShortValueRatio();
        double finalShortValueRatio = calculator_.getFinalHoldingsCalculator().getShortValueRatio();

        ReportCell rCell = new ReportCell(initialShortValueRatio, DataTypes.PERCENT);
        row.addCell(rCell);

        rCell = new ReportCell(finalShortValueRatio, DataTypes.PERCENT);
        row.addCell(rCell);

        rCell = new ReportCell(finalShortValueRatio - initialShortValueRatio, DataTypes.PERCENT);
        row.addCell(rCell);
    }

    /**
     * Cash value in currency; its percentage row follows directly.
     */
    private void addCashValueRow(ReportTable content)
    {
        ReportRow row = content.addRow();
        addBoldText(row, "Cash Value (" + LocaleHelper.getCurrencyName() + ")");

        double initialCashValue = calculator_.getInitialHoldingsCalculator().getCashValue();
        double finalCashValue = calculator_.getFinalHoldingsCalculator().getCashValue();

        ReportCell rCell = new ReportCell(initialCashValue, DataTypes.CURRENCY);
        row.addCell(rCell);

        rCell = new ReportCell(finalCashValue, DataTypes.CURRENCY);
        row.addCell(rCell);

        rCell = new ReportCell(finalCashValue - initialCashValue, DataTypes.CURRENCY);
        row.addCell(rCell);
    }

    private void addCashValueRatioRow(ReportTable content)
    {
        ReportRow row = content.addRow();
        addBoldText(row, "Cash Value (%)");

        double initialCashValueRatio = calculator_.getInitialHoldingsCalculator().getCashValueRatio();
        double finalCashValueRatio = calculator_.getFinalHoldingsCalculator().getCashValueRatio();

        ReportCell rCell = new ReportCell(initialCashValueRatio, DataTypes.PERCENT);
        row.addCell(rCell);

        rCell = new ReportCell(finalCashValueRatio, DataTypes.PERCENT);
        row.addCell(rCell);

        rCell = new ReportCell(finalCashValueRatio - initialCashValueRatio, DataTypes.PERCENT);
        row.addCell(rCell);
    }

    /**
     * Labelled "Net Value" but filled from getTotalValue on each holdings calculator, shown in
     * currency.
     */
    private void addNetValueRow(ReportTable content)
    {
        ReportRow row = content.addRow();
        addBoldText(row, "Net Value");

        double initialTotalValue = calculator_.getInitialHoldingsCalculator().getTotalValue();
        double finalTotalValue = calculator_.getFinalHoldingsCalculator().getTotalValue();

        ReportCell rCell = new ReportCell(initialTotalValue, DataTypes.CURRENCY);
        row.addCell(rCell);

        rCell = new ReportCell(finalTotalValue, DataTypes.CURRENCY);
        row.addCell(rCell);

        rCell = new ReportCell(finalTotalValue - initialTotalValue, DataTypes.CURRENCY);
        row.addCell(rCell);
    }

    /**
     * Shows the reference sizes themselves, the same values that divide most risk figures above,
     * so a reader can check that scaling.
     */
    private void addReferenceValueRow(ReportTable content)
    {
        ReportRow row = content.addRow();
        addBoldText(row, "Reference Value");

        // A different final reference size here explains why the same risk amount can show a
        // different percentage on the final side.
        double initialReferenceValue = calculator_.getInitialHoldingsCalculator().getReferenceSize();
        double finalReferenceValue = calculator_.getFinalHoldingsCalculator().getReferenceSize();

        ReportCell rCell = new ReportCell(initialReferenceValue, DataTypes.CURRENCY);
        row.addCell(rCell);

        rCell = new ReportCell(finalReferenceValue, DataTypes.CURRENCY);
        row.addCell(rCell);

        rCell = new ReportCell(finalReferenceValue - initialReferenceValue, DataTypes.CURRENCY);
        row.addCell(rCell);
    }

    /**
     * Long/short ratio as a plain number; this row closes the portfolio section with a blank row.
     */
    private void addLSRatioRow(ReportTable content)
    {
        ReportRow row = content.addRow();
        addBoldText(row, "L/S Ratio");

        double initialLSRatio = calculator_.getInitialHoldingsCalculator().getLSRatio();
        double finalLSRatio = calculator_.getFinalHoldingsCalculator().getLSRatio();

        ReportCell rCell = new ReportCell(initialLSRatio, DataTypes.NUMBER);
        row.addCell(rCell);

        rCell = new ReportCell(finalLSRatio, DataTypes.NUMBER);
        row.addCell(rCell);

        rCell = new ReportCell(finalLSRatio - initialLSRatio, DataTypes.NUMBER);
        row.addCell(rCell);

        // Blank separator between portfolio details and the tax or trade section.
        content.addRow("");
    }

    /**
     * Written only for taxable accounts; it lists tax liability, unrealized and realized short-
     * and long-term gains and losses, their nets and a total net.
     */
    private void addTaxDetailsSection(ReportTable content)
    {
        ReportRow row = content.addRow();
        addBoldText(row, "Tax Details");

        // The nets come straight from the calculator after their gain and loss rows; this class
        // does not add gains and losses itself.
        addTaxLiabilityRow(content);
        addUnrealizedShortTermGainsRow(content);
        addUnrealizedShortTermLossesRow(content);
        addUnrealizedLongTermGainsRow(content);
        addUnrealizedLongTermLossesRow(content);
        addRealizedShortTermGainsRow(content);
        addRealizedShortTermLossesRow(content);
        addNetRealizedShortTermGLRow(content);
        addRealizedLongTermGainsRow(content);
        addRealizedLongTermLossesRow(content);
        addNetRealizedLongTermGLRow(content);
        addNetTotalRealizedGLRow(content);
    }

    /**
     * Tax liability is shown with the NUMBER type, not CURRENCY, unlike the currency figures in
     * other sections.
     */
    private void addTaxLiabilityRow(ReportTable content)
    {
        ReportRow row = content.addRow();
        addBoldText(row, "Tax Liability");

        double initialTaxLiability = calculator_.getInitialHoldingsCalculator().getTaxLiability();
        double finalTaxLiability = calculator_.getFinalHoldingsCalculator().getTaxLiability();

        // Every tax row uses NUMBER cells, so tax amounts appear without the currency formatting
        // the turnover rows get.
        ReportCell rCell = new ReportCell(initialTaxLiability, DataTypes.NUMBER);
        row.addCell(rCell);

        rCell = new ReportCell(finalTaxLiability, DataTypes.NUMBER);
        row.addCell(rCell);

        rCell = new ReportCell(finalTaxLiability - initialTaxLiability, DataTypes.NUMBER);
        row.addCell(rCell);
    }

    /**
     * Unrealized short-term gains: the initial value comes from the calculator directly, the final
     * value from the final holdings calculator.
     */
    private void addUnrealizedShortTermGainsRow(ReportTable content)
    {
        ReportRow row = content.addRow();
        addBoldText(row, "Unrealized Short-Term Gains");

        // This mixed sourcing is only in this row; the other unrealized and realized rows read
        // both sides from calculator-level getters.
        double initialUnrealizedShortTermGains = calculator_.getInitialUSTGain();
        double finalUnrealizedShortTermGains = calculator_.getFinalHoldingsCalculator().getUSTGain();

        ReportCell rCell = new ReportCell(initialUnrealizedShortTermGains, DataTypes.NUMBER);
        row.addCell(rCell);

        rCell = new ReportCell(finalUnrealizedShortTermGains, DataTypes.NUMBER);
        row.addCell(rCell);

        rCell = new ReportCell(finalUnrealizedShortTermGains - initialUnrealizedShortTermGains, DataTypes.NUMBER);
        row.addCell(rCell);
    }

    /**
     * Unrealized short-term losses, both sides from calculator-level getters.
     */
    private void addUnrealizedShortTermLossesRow(ReportTable content)
    {
        ReportRow row = content.addRow();
        addBoldText(row, "Unrealized Short-Term Losses");

        double initialUnrealizedShortTermLoss = calculator_.getInitialUSTLoss();
        double finalUnrealizedShortTermLoss = calculator_.getFinalUSTLoss();

        ReportCell rCell = new ReportCell(initialUnrealizedShortTermLoss, DataTypes.NUMBER);
        row.addCell(rCell);

        rCell = new ReportCell(finalUnrealizedShortTermLoss, DataTypes.NUMBER);
        row.addCell(rCell);

        rCell = new ReportCell(finalUnrealizedShortTermLoss - initialUnrealizedShortTermLoss, DataTypes.NUMBER);
        row.addCell(rCell);
    }

    private void addUnrealizedLongTermGainsRow(ReportTable content)
    {
        ReportRow row = content.addRow();
        addBoldText(row, "Unrealized Long-Term Gains");

        double initialUnrealizedLongTermGains = calculator_.getInitialULTGain();
        double finalUnrealizedLongTermGains = calculator_.getFinalULTGain();

        ReportCell rCell = new ReportCell(initialUnrealizedLongTermGains, DataTypes.NUMBER);
        row.addCell(rCell);

        rCell = new ReportCell(finalUnrealizedLongTermGains, DataTypes.NUMBER);
        row.addCell(rCell);

        rCell = new ReportCell(finalUnrealizedLongTermGains - initialUnrealizedLongTermGains, DataTypes.NUMBER);
        row.addCell(rCell);
    }

    private void addUnrealizedLongTermLossesRow(ReportTable content)
    {
        ReportRow row = content.addRow();
        addBoldText(row, "Unrealized Long-Term Losses");

        double initialUnrealizedLongTermLoss = calculator_.getInitialULTLoss();
        double finalUnrealizedLongTermLoss = calculator_.getFinalULTLoss();

        ReportCell rCell = new ReportCell(initialUnrealizedLongTermLoss, DataTypes.NUMBER);
        row.addCell(rCell);

        rCell = new ReportCell(finalUnrealizedLongTermLoss, DataTypes.NUMBER);
        row.addCell(rCell);

        rCell = new ReportCell(finalUnrealizedLongTermLoss - initialUnrealizedLongTermLoss, DataTypes.NUMBER);
        row.addCell(rCell);
    }

    /**
     * Realized short-term gains for each side, read from the calculator with the usual delta.
     */
    private void addRealizedShortTermGainsRow(ReportTable content)
    {
        ReportRow row = content.addRow();
        addBoldText(row, "Realized Short-Term Gains");

        double initialRealizedShortTermGain = calculator_.getInitialRSTGain();
        double finalRealizedShortTermGain = calculator_.getFinalRSTGain();

        ReportCell rCell = new ReportCell(initialRealizedShortTermGain, DataTypes.NUMBER);
        row.addCell(rCell);

        rCell = new ReportCell(finalRealizedShortTermGain, DataTypes.NUMBER);
        row.addCell(rCell);

        rCell = new ReportCell(finalRealizedShortTermGain - initialRealizedShortTermGain, DataTypes.NUMBER);
        row.addCell(rCell);
    }

    private void addRealizedShortTermLossesRow(ReportTable content)
    {
        ReportRow row = content.addRow();
        addBoldText(row, "Realized Short-Term Losses");

        double initialRealizedShortTermLoss = calculator_.getInitialRSTLoss();
        double finalRealizedShortTermLoss = calculator_.getFinalRSTLoss();

        ReportCell rCell = new ReportCell(initialRealizedShortTermLoss, DataTypes.NUMBER);
        row.addCell(rCell);

        rCell = new ReportCell(finalRealizedShortTermLoss, DataTypes.NUMBER);
        row.addCell(rCell);

        rCell = new ReportCell(finalRealizedShortTermLoss - initialRealizedShortTermLoss, DataTypes.NUMBER);
        row.addCell(rCell);
    }

    /**
     * Net realized short-term gain or loss as supplied by the calculator; it is not recomputed
     * here from the two rows above.
     */
    private void addNetRealizedShortTermGLRow(ReportTable content)
    {
        ReportRow row = content.addRow();
        addBoldText(row, "Net Realized Short-Term G/L");

        double initialNetRealizedShortTermGL = calculator_.getInitialRSTNet();
        double finalNetRealizedShortTermGL = calculator_.getFinalRSTNet();

        ReportCell rCell = new ReportCell(initialNetRealizedShortTermGL, DataTypes.NUMBER);
        row.addCell(rCell);

        rCell = new ReportCell(finalNetRealizedShortTermGL, DataTypes.NUMBER);
        row.addCell(rCell);

        rCell = new ReportCell(finalNetRealizedShortTermGL - initialNetRealizedShortTermGL, DataTypes.NUMBER);
        row.addCell(rCell);
    }

    private void addRealizedLongTermGainsRow(ReportTable content)
    {
        ReportRow row = content.addRow();
        addBoldText(row, "Realized Long-Term Gains");

        double initialRealizedLongTermGain = calculator_.getInitialRLTGain();
        double finalRealizedLongTermGain = calculator_.getFinalRLTGain();

        ReportCell rCell = new ReportCell(initialRealizedLongTermGain, DataTypes.NUMBER);
        row.addCell(rCell);

        rCell = new ReportCell(finalRealizedLongTermGain, DataTypes.NUMBER);
        row.addCell(rCell);

        rCell = new ReportCell(finalRealizedLongTermGain - initialRealizedLongTermGain, DataTypes.NUMBER);
        row.addCell(rCell);
    }

    private void addRealizedLongTermLossesRow(ReportTable content)
    {
        ReportRow row = content.addRow();
        addBoldText(row, "Realized Long-Term Losses");

        double initialRealizedLongTermLoss = calculator_.getInitialRLTLoss();
        double finalRealizedLongTermLoss = calculator_.getFinalRLTLoss();

        ReportCell rCell = new ReportCell(initialRealizedLongTermLoss, DataTypes.NUMBER);
        row.addCell(rCell);

        rCell = new ReportCell(finalRealizedLongTermLoss, DataTypes.NUMBER);
        row.addCell(rCell);

        rCell = new ReportCell(finalRealizedLongTermLoss - initialRealizedLongTermLoss, DataTypes.NUMBER);
        row.addCell(rCell);
    }

    private void addNetRealizedLongTermGLRow(ReportTable content)
    {
        ReportRow row = content.addRow();
        addBoldText(row, "Net Realized Long-Term G/L");

        double initialNetRealizedLongTermGL = calculator_.getInitialRLTNet();
        double finalNetRealizedLongTermGL = calculator_.getFinalRLTNet();

        ReportCell rCell = new ReportCell(initialNetRealizedLongTermGL, DataTypes.NUMBER);
        row.addCell(rCell);

        rCell = new ReportCell(finalNetRealizedLongTermGL, DataTypes.NUMBER);
        row.addCell(rCell);

        rCell = new ReportCell(finalNetRealizedLongTermGL - initialNetRealizedLongTermGL, DataTypes.NUMBER);
        row.addCell(rCell);
    }

    /**
     * Total net realized figure from the calculator; last tax row, and it adds no blank row after
     * itself.
     */
    private void addNetTotalRealizedGLRow(ReportTable content)
    {
        ReportRow row = content.addRow();
        addBoldText(row, "Net Total Realized G/L");

        double initialNetTotalRealizedGL = calculator_.getInitialRNet();
        double finalNetTotalRealizedGL = calculator_.getFinalRNet();

        ReportCell rCell = new ReportCell(initialNetTotalRealizedGL, DataTypes.NUMBER);
        row.addCell(rCell);

        rCell = new ReportCell(finalNetTotalRealizedGL, DataTypes.NUMBER);
        row.addCell(rCell);

        rCell = new ReportCell(finalNetTotalRealizedGL - initialNetTotalRealizedGL, DataTypes.NUMBER);
        row.addCell(rCell);
    }

    /**
     * Writes buy, sell and total turnover in currency and as percentages, then transaction cost
     * and trade count. The last row adds the closing blank row.
     */
    private void addTradeDetailsSection(ReportTable content)
    {
        ReportRow row = content.addRow();
        addBoldText(row, "Trade Details");

        addBuyTurnoverRow(content);
        addBuyTurnoverRatioRow(content);
        addSellTurnoverRow(content);
        addSellTurnoverRatioRow(content);
        addTurnoverRow(content);
        addTurnoverRatioRow(content);
        addTransactionCostRow(content);
        addTradeCountRow(content);
    }

    /**
     * Buy turnover in currency, with both sides from calculator-level getters; the label includes
     * the currency name.
     */
    private void addBuyTurnoverRow(ReportTable content)
    {
        ReportRow row = content.addRow();
        addBoldText(row, "Buy Turnover (" + LocaleHelper.getCurrencyName() + ")");

        // Both values have an initial and a final side like every other row; the delta is final
        // minus initial.
        double initialTurnover = calculator_.getInitialTurnoverBuy();
        double finalTurnover = calculator_.getFinalTurnoverBuy();

        ReportCell rCell = new ReportCell(initialTurnover, DataTypes.CURRENCY);
        row.addCell(rCell);

        rCell = new ReportCell(finalTurnover, DataTypes.CURRENCY);
        row.addCell(rCell);

        rCell = new ReportCell(finalTurnover - initialTurnover, DataTypes.CURRENCY);
        row.addCell(rCell);
    }

    /**
     * Buy turnover ratio shown as a percentage, taken directly from the calculator.
     */
    private void addBuyTurnoverRatioRow(ReportTable content)
    {
        ReportRow row = content.addRow();
        addBoldText(row, "Buy Turnover (%)");

        double initialTurnoverRatio = calculator_.getInitialTurnoverBuyRatio();
        double finalTurnoverRatio = calculator_.getFinalTurnoverBuyRatio();

        ReportCell rCell = new ReportCell(initialTurnoverRatio, DataTypes.PERCENT);
        row.addCell(rCell);

        rCell = new ReportCell(finalTurnoverRatio, DataTypes.PERCENT);
        row.addCell(rCell);

        rCell = new ReportCell(finalTurnoverRatio - initialTurnoverRatio, DataTypes.PERCENT);
        row.addCell(rCell);
    }

    private void addSellTurnoverRow(ReportTable content)
    {
        ReportRow row = content.addRow();
        addBoldText(row, "Sell Turnover (" + LocaleHelper.getCurrencyName() + ")");

        double initialTurnover = calculator_.getInitialTurnoverSell();
        double finalTurnover = calculator_.getFinalTurnoverSell();

        ReportCell rCell = new ReportCell(initialTurnover, DataTypes.CURRENCY);
        row.addCell(rCell);

        rCell = new ReportCell(finalTurnover, DataTypes.CURRENCY);
        row.addCell(rCell);

        rCell = new ReportCell(finalTurnover - initialTurnover, DataTypes.CURRENCY);
        row.addCell(rCell);
    }

    private void addSellTurnoverRatioRow(ReportTable content)
    {
        ReportRow row = content.addRow();
        addBoldText(row, "Sell Turnover (%)");

        double initialTurnoverRatio = calculator_.getInitialTurnoverSellRatio();
        double finalTurnoverRatio = calculator_.getFinalTurnoverSellRatio();

        ReportCell rCell = new ReportCell(initialTurnoverRatio, DataTypes.PERCENT);
        row.addCell(rCell);

        rCell = new ReportCell(finalTurnoverRatio, DataTypes.PERCENT);
        row.addCell(rCell);

        rCell = new ReportCell(finalTurnoverRatio - initialTurnoverRatio, DataTypes.PERCENT);
        row.addCell(rCell);
    }

    /**
     * Total turnover in currency from the calculator; this class does not check it against the buy
     * and sell rows.
     */
    private void addTurnoverRow(ReportTable content)
    {
        ReportRow row = content.addRow();
        addBoldText(row, "Turnover (" + LocaleHelper.getCurrencyName() + ")");

        double initialTurnover = calculator_.getInitialTurnover();
        double finalTurnover = calculator_.getFinalTurnover();

        ReportCell rCell = new ReportCell(initialTurnover, DataTypes.CURRENCY);
        row.addCell(rCell);

        rCell = new ReportCell(finalTurnover, DataTypes.CURRENCY);
        row.addCell(rCell);

        rCell = new ReportCell(finalTurnover - initialTurnover, DataTypes.CURRENCY);
        row.addCell(rCell);
    }

    private void addTurnoverRatioRow(ReportTable content)
    {
        ReportRow row = content.addRow();
        addBoldText(row, "Turnover (%)");

        double initialTurnoverRatio = calculator_.getInitialTurnoverRatio();
        double finalTurnoverRatio = calculator_.getFinalTurnoverRatio();

        ReportCell rCell = new ReportCell(initialTurnoverRatio, DataTypes.PERCENT);
        row.addCell(rCell);

        rCell = new ReportCell(finalTurnoverRatio, DataTypes.PERCENT);
        row.addCell(rCell);

        rCell = new ReportCell(finalTurnoverRatio - initialTurnoverRatio, DataTypes.PERCENT);
        row.addCell(rCell);
    }

    /**
     * Transaction cost for each side in currency; the label carries no currency name, unlike the
     * turnover rows.
     */
    private void addTransactionCostRow(ReportTable content)
    {
        ReportRow row = content.addRow();
        addBoldText(row, "Transaction Cost");

        double initialCost = calculator_.getInitialCost();
        double finalCost = calculator_.getFinalCost();

        ReportCell rCell = new ReportCell(initialCost, DataTypes.CURRENCY);
        row.addCell(rCell);

        rCell = new ReportCell(finalCost, DataTypes.CURRENCY);
        row.addCell(rCell);

        rCell = new ReportCell(finalCost - initialCost, DataTypes.CURRENCY);
        row.addCell(rCell);
    }

    /**
     * Counts of traded names, shown with the NUMBER type rather than the INTEGER type the long and
     * short counts use.
     */
    private void addTradeCountRow(ReportTable content)
    {
        ReportRow row = content.addRow();
        addBoldText(row, "Trade Count");

        double initialNumTradedNames = calculator_.getInitialNumTradedNames();
        double finalNumTradedNames = calculator_.getFinalNumTradedNames();

        // Because NUMBER is used, a count such as 25.0 is formatted as a general number, not
        // through the INTEGER path.
        ReportCell rCell = new ReportCell(initialNumTradedNames, DataTypes.NUMBER);
        row.addCell(rCell);

        rCell = new ReportCell(finalNumTradedNames, DataTypes.NUMBER);
        row.addCell(rCell);

        rCell = new ReportCell(finalNumTradedNames - initialNumTradedNames, DataTypes.NUMBER);
        row.addCell(rCell);

        // Final blank row of the trade section and so of the data rows; the footer written by
        // createContent follows it.
        content.addRow("");
    }

    /**
     * Builds each row's label cell the same way as the column headings, as a TEXT cell with the
     * same flags added through addHeaderCell with 0. So every label matches the header styling and
     * sits ahead of the value cells added after it.
     */
    private void addBoldText(ReportRow row, String text)
    {
        ReportCell rCell = new ReportCell(text, DataTypes.TEXT, false, true);
        row.addHeaderCell(rCell, 0);
    }

	/**
	 * Answers true without checking anything, so this creator never refuses to produce its
	 * content.
	 */
	@Override
	public boolean shouldCreateContent() {
		return true;
	}
}
