/*
 * Builds the summary table of an account report, with one label column and one value column for
 * each risk model of the account's workspace that is not an InternalRef, or a single value column
 * when there is no such model. The constructor builds one AccountContentCalculator per column, in
 * the workspace's iteration order. createContent then writes a frozen header row, then the Return,
 * Risk and Portfolio Details sections, then Tax Details for taxable accounts, and finally footer
 * content taken from the first calculator. Every row helper adds a bold label and then one cell
 * per calculator in list order. Header and value columns line up only because the constructor and
 * createContent skip InternalRef models the same way.
 */
package com.bravivex.portfolioprecision.job.reports.reportcontentcreators;

import com.bravivex.portfolioprecision.Account;
import com.bravivex.portfolioprecision.AssetMap;
import com.bravivex.portfolioprecision.Group;
import com.bravivex.portfolioprecision.InternalRef;
import com.bravivex.portfolioprecision.RiskModel;
import com.bravivex.portfolioprecision.job.reports.contentcalculator.AccountContentCalculator;
import com.bravivex.utilities.reportformatting.DataTypes;
import com.bravivex.utilities.reportformatting.LocaleHelper;
import com.bravivex.utilities.reportformatting.ReportCell;
import com.bravivex.utilities.reportformatting.ReportRow;
import com.bravivex.utilities.reportformatting.ReportTable;

import java.util.ArrayList;
import java.util.Collection;

public class AccountSummaryReportContentCreator extends ReportInformationContentCreator implements ReportContentCreator {

    /**
     * Its identity starts every column header, and its isTaxable result decides whether the tax
     * section is written.
     */
    private Account account_;
    /**
     * Holds the workspace's risk models, InternalRef ones included. createContent walks this
     * collection a second time to build headers, so a change to it between construction and
     * rendering would misalign the headers with the value columns.
     */
    private Collection<RiskModel> rms_;
    /**
     * Never empty once the constructor returns, because of the fallback there. The element at
     * index 0 supplies the alpha factor, probability level and account checks for optional rows,
     * and it is also the calculator used for the footer.
     */
    private ArrayList<AccountContentCalculator> calculators_;
    /**
     * The first entry labels the label column. The second becomes the only value-column header
     * when no risk model qualifies, which matches the single fallback calculator.
     */
    private static final String[] HEADER = { "Summary Statistic", "Account Summary" };
    /**
     * Returned by getReportName, so every instance reports the same name.
     */
    public static final ReportName REPORT_NAME = new ReportName("Summary", "Summary");

    /**
     * Every calculator gets the same account, beta group, sizes, risk aversion, alpha factor,
     * probability level and asset map; only the risk model differs between them. This is why the
     * label and optional-row logic reads those settings from the first calculator alone.
     */
    public AccountSummaryReportContentCreator(Account account, Group beta, Double initialReferenceSize, Double initialBenchmarSize,
            Double riskAversion, Double alphaFactor, Double probabilityLevel, AssetMap idAssetMap) {
        account_ = account;
        calculators_ = new ArrayList<>();
        // One calculator per non-internal risk model
        rms_ = account_.getWorkspace().getRiskModels();
        // The InternalRef test here must stay the same as the one in createContent. Otherwise the
        // number of header cells would differ from the number of value cells in each row.
        for (RiskModel rm : rms_) {
            if (rm instanceof InternalRef)
                continue;
            // Calculators are appended in iteration order, so column n of every data row belongs
            // to the n-th non-InternalRef model, the same one named by header n.
            calculators_.add(new AccountContentCalculator(account, beta, initialReferenceSize, initialBenchmarSize, riskAversion, alphaFactor, probabilityLevel, rm, idAssetMap));
        }
        // No usable risk model: fall back to a calculator without one
        if (calculators_.size() == 0)
            calculators_.add(new AccountContentCalculator(account, beta, initialReferenceSize, initialBenchmarSize, riskAversion, alphaFactor, probabilityLevel, idAssetMap));
    }

    @Override
    public ReportName getReportName() {
        return REPORT_NAME;
    }

    @Override
    public void createContent(ReportTable content) {
        // Freezes one column and one row, so the labels in column 0 and the header row added next
        // stay in place.
        content.setColFreeze(1);
        content.setRowFreeze(1);
        ReportRow headerRow = content.addRow();
        ReportCell rCell = new ReportCell(HEADER[0], DataTypes.TEXT, false, true);
        headerRow.addHeaderCell(rCell, 0);
        // Stays true when every model is an InternalRef or the workspace has none. For example,
        // with only InternalRef models, no model header is added and "Account Summary" becomes the
        // single value-column header.
        boolean noRm = true;
        for (RiskModel rm : rms_) {
            if (rm instanceof InternalRef)
                continue;
            // Each header joins the account identity and the model identity with a hyphen, so
            // account "A1" with model "M2" gives "A1-M2".
            rCell = new ReportCell(account_.getIdentity() + "-" + rm.getIdentity(), DataTypes.TEXT, false, true);
            headerRow.addHeaderCell(rCell, 0);
            noRm = false;
        }
        if (noRm)
            headerRow.addCell(HEADER[1]);
        addReturnSection(content);
        addRiskSection(content);
        addPortfolioDetailsSection(content);
        // Non-taxable accounts get no tax rows at all, so the footer follows Portfolio Details
        // directly.
        if (account_.isTaxable()) {
            addTaxDetailsSection(content);
        }
        // Index 0 always exists because the constructor falls back to a calculator without a risk
        // model. With several models, the footer reflects only the first one.
        getFooterContent(calculators_.get(0), content);
    }

    /**
     * The title row holds only the bold label and no value cells; the three rows that follow fill
     * the value columns.
     */
    private void addReturnSection(ReportTable content) {
        ReportRow row = content.addRow();
        addBoldText(row, "Return");
        addExpectedReturnRow(content);
        addTransferCoefficientRow(content);
        addPredictedInformationRatioRow(content);
    }

    private void addExpectedReturnRow(ReportTable content) {
        ReportRow row = content.addRow();
        addBoldText(row, "Expected Return");
        for (AccountContentCalculator calculator : calculators_) {
            // The expected return is divided by the reference size to give a fraction that is
            // formatted as a percentage. For example, 5,000 over a reference size of 100,000 gives
            // 0.05.
            double expectedReturn = calculator.getExpReturn() / calculator.getReferenceSize();
            ReportCell rCell = new ReportCell(expectedReturn, DataTypes.PERCENT);
            row.addCell(rCell);
        }
    }

    private void addTransferCoefficientRow(ReportTable content) {
        ReportRow row = content.addRow();
        addBoldText(row, "Transfer Coefficient (Over Universe)");
        for (AccountContentCalculator calculator : calculators_) {
            // Unlike expected return, this figure is shown as the calculator gives it, with no
            // division by the reference size.
            double transferCoefficient = calculator.getTransferCoefficient();
            ReportCell rCell = new ReportCell(transferCoefficient, DataTypes.NUMBER);
            row.addCell(rCell);
        }
    }

    private void addPredictedInformationRatioRow(ReportTable content) {
        ReportRow row = content.addRow();
        addBoldText(row, "Predicted Information Ratio");
        for (AccountContentCalculator calculator : calculators_) {
            double predictedInformationRatio = calculator.getPredictedInformationRatio();
            ReportCell rCell = new ReportCell(predictedInformationRatio, DataTypes.NUMBER);
            row.addCell(rCell);
        }
        // The blank row separates this section from the next; the other spacer rows in
        // addTotalSpecificRiskRow, addCoefficientOfDeterminationRow, addActiveSpecificRiskRow,
        // addActiveShareRow and addLSRatioRow close their groups in the same way.
        content.addRow(new Object[] { "" });
    }

    /**
     * Which rows appear depends on the first calculator's alpha factor and probability level, and
     * blank spacer rows split the section into groups.
     */
    private void addRiskSection(ReportTable content) {
        ReportRow row = content.addRow();
        addBoldText(row, "Risk");
        // cals[0] is the same object as calculators_.get(0). Because every calculator got the same
        // alphaFactor and probabilityLevel arguments, one check decides the optional rows for all
        // columns.
        AccountContentCalculator[] cals = new AccountContentCalculator[calculators_.size()];
        cals = calculators_.toArray(cals);
        addTotalRiskRow(content);
        // A zero or negative alpha factor drops both alpha factor rows, at addActiveRiskWithAlphaFactor as well as here.
        if (cals[0].getAlphaFactor() > 0.0)
            addTotalRiskWithAlphaFactorRow(content);
        addTotalFactorRiskRow(content);
        addTotalSpecificRiskRow(content);
        addHistoricalBetaRow(content);
        addPredictedBetaRow(content);
        addTotalReturnAtRiskRatioRow(content);
        addTotalValueAtRiskRow(content);
        // The probability level controls only the two coefficient-of-determination rows. The
        // return-at-risk and value-at-risk rows are always added and print the level in their
        // labels. For example, a level of 0 removes both determination rows but still labels those
        // rows "0.0%".
        if (cals[0].getProbabilityLevel() > 0.0)
            addCoefficientOfDeterminationRow(content);
        // Benchmark risk is the one risk row here that is divided by the current benchmark size
        // instead of the reference size.
        addBenchmarkRiskRow(content);
        addActiveRiskRow(content);
        if (cals[0].getAlphaFactor() > 0.0)
            addActiveRiskWithAlphaFactor(content);
        addActiveFactorRiskRow(content);
        addActiveSpecificRiskRow(content);
        addActivePredictedBetaRow(content);
        addActiveReturnAtRiskRow(content);
        addActiveValueAtRiskRow(content);
        if (cals[0].getProbabilityLevel() > 0.0)
            addActiveCoefficientOfDeterminationRow(content);
        addActiveShareRow(content);
    }

    private void addTotalRiskRow(ReportTable content) {
        ReportRow row = content.addRow();
        addBoldText(row, "Total Risk");
        for (AccountContentCalculator calculator : calculators_) {
            Double totalRisk = calculator.getTotalRisk() / calculator.getReferenceSize();
            ReportCell rCell = new ReportCell(totalRisk, DataTypes.PERCENT);
            row.addCell(rCell);
        }
    }

    /**
     * The label shows the first calculator's alpha factor as Java's string form of that value. For
     * example, a factor of 1.5 gives "Total Risk with Alpha Factor (1.5)".
     */
    private void addTotalRiskWithAlphaFactorRow(ReportTable content) {
        ReportRow row = content.addRow();
        int i = 0;
        for (AccountContentCalculator calculator : calculators_) {
            // the row label is added only once, on the first iteration
            if (i == 0) {
                addBoldText(row, "Total Risk with Alpha Factor (" + calculator.getAlphaFactor() + ")");
                i++;
            }
            // Like the other risk rows, the alpha-factor total risk is divided by the reference
            // size and shown as a percentage.
            double totalRiskWithAlphaFactor = calculator.getAlphaFactorTotalRisk() / calculator.getReferenceSize();
            ReportCell rCell = new ReportCell(totalRiskWithAlphaFactor, DataTypes.PERCENT);
            row.addCell(rCell);

        }
    }

    private void addTotalFactorRiskRow(ReportTable content) {
        ReportRow row = content.addRow();
        addBoldText(row, "Total Factor Risk");
        for (AccountContentCalculator calculator : calculators_) {
            // Factor risk and specific risk are divided by the reference size in the same way as
            // total risk, so all three are percentages on the same base.
            double totalFactorRisk = calculator.getFactorRisk() / calculator.getReferenceSize();
            ReportCell rCell = new ReportCell(totalFactorRisk, DataTypes.PERCENT);
            row.addCell(rCell);
        }
    }

    private void addTotalSpecificRiskRow(ReportTable content) {
        ReportRow row = content.addRow();
        addBoldText(row, "Total Specific Risk");
        for (AccountContentCalculator calculator : calculators_) {
            double totalSpecificRisk = calculator.getSpecificRisk() / calculator.getReferenceSize();
            ReportCell rCell = new ReportCell(totalSpecificRisk, DataTypes.PERCENT);
            row.addCell(rCell);
        }
        content.addRow(new Object[] { "" });
    }

    private void addHistoricalBetaRow(ReportTable content) {
        ReportRow row = content.addRow();
        addBoldText(row, "Historical Beta (from risk model)");
        for (AccountContentCalculator calculator : calculators_) {
            // The historical beta is divided by the reference size but formatted as a plain
            // number, not as a percentage. For example, 80,000 over 100,000 shows 0.8.
            double historicalBeta = calculator.getHistoricalBeta() / calculator.getReferenceSize();
            ReportCell rCell = new ReportCell(historicalBeta, DataTypes.NUMBER);
            row.addCell(rCell);
        }
    }

    private void addPredictedBetaRow(ReportTable content) {
        ReportRow row = content.addRow();
        addBoldText(row, "Predicted Beta (from model/benchmark)");
        for (AccountContentCalculator calculator : calculators_) {
            // The implied beta gets the same division by the reference size as the historical beta
            // above it.
            double predictedBeta = calculator.getImpliedBeta() / calculator.getReferenceSize();
            ReportCell rCell = new ReportCell(predictedBeta, DataTypes.NUMBER);
            row.addCell(rCell);
        }
    }

    private void addTotalReturnAtRiskRatioRow(ReportTable content) {
        ReportRow row = content.addRow();
        int i = 0;
        for (AccountContentCalculator calculator : calculators_) {
            // the row label is added only once, on the first iteration
            if (i == 0) {
                // The probability level is multiplied by 100 for the label, so 0.95 gives "Total
                // Return at Risk (%) (95.0%)". The double value is printed as is.
                addBoldText(row, "Total Return at Risk (%) (" + calculator.getProbabilityLevel() * 100 + "%)");
                i++;
            }
            // The calculator already supplies this value as a ratio, so it is not divided by the
            // reference size.
            double totalReturnAtRiskRatio = calculator.getReturnAtRiskRatio();
            ReportCell rCell = new ReportCell(totalReturnAtRiskRatio, DataTypes.PERCENT);
            row.addCell(rCell);
        }
    }

    private void addTotalValueAtRiskRow(ReportTable content) {
        ReportRow row = content.addRow();
        int i = 0;
        for (AccountContentCalculator calculator : calculators_) {
            // the row label is added only once, on the first iteration
            if (i == 0) {
                // The label combines the locale's currency name with the probability level, which
                // is printed the same way as in the row above.
                addBoldText(row, "Total Value at Risk (" + LocaleHelper.getCurrencyName() + ") (" + calculator.getProbabilityLevel() * 100 + "%)");
                i++;
            }
            // This is an absolute amount, so it is formatted as currency with no scaling.
            Double totalReturnAtRisk = calculator.getReturnAtRisk();
            ReportCell rCell = new ReportCell(totalReturnAtRisk, DataTypes.CURRENCY);
            row.addCell(rCell);
        }
    }

    private void addCoefficientOfDeterminationRow(ReportTable content) {
        ReportRow row = content.addRow();
        addBoldText(row, "Coefficient of Determination");
        for (AccountContentCalculator calculator : calculators_) {
            // Like the other ratio rows, this value is shown unscaled. Its blank row closes the
            // total-risk group before the benchmark and active rows begin.
            double coefficientOfDetermination = calculator.getCoefficientOfDeterminationRatio();
            ReportCell rCell = new ReportCell(coefficientOfDetermination, DataTypes.NUMBER);
            row.addCell(rCell);
        }
        content.addRow(new Object[] { "" });
    }

    private void addBenchmarkRiskRow(ReportTable content) {
        ReportRow row = content.addRow();
        addBoldText(row, "Benchmark Risk");
        for (AccountContentCalculator calculator : calculators_) {
            // Dividing by the current benchmark size expresses benchmark risk relative to the
            // benchmark rather than to the account's reference size.
            double benchmarkRisk = calculator.getBenchmarkRisk() / calculator.getCurrentBenchmarkSize();
            ReportCell rCell = new ReportCell(benchmarkRisk, DataTypes.PERCENT);
            row.addCell(rCell);
        }
    }

    private void addActiveRiskRow(ReportTable content) {
        ReportRow row = content.addRow();
        addBoldText(row, "Active Risk");
        for (AccountContentCalculator calculator : calculators_) {
            // Active total risk, and the active factor and active specific risk rows below, are
            // divided by the reference size and shown as percentages.
            double activeRisk = calculator.getActiveTotalRisk() / calculator.getReferenceSize();
            ReportCell rCell = new ReportCell(activeRisk, DataTypes.PERCENT);
            row.addCell(rCell);
        }
    }

    private void addActiveRiskWithAlphaFactor(ReportTable content) {
        ReportRow row = content.addRow();
        int i = 0;
        for (AccountContentCalculator calculator : calculators_) {
            // the row label is added only once, on the first iteration
            if (i == 0) {
                // This row is added only when the alpha factor is positive. The factor in its
                // label comes from the first calculator, the same as the total-risk variant.
                addBoldText(row, "Active Risk with Alpha Factor (" + calculator.getAlphaFactor() + ")");
                i++;
            }
            double activeRiskWithAlphaFactor = calculator.getAlphaFactorActiveTotalRisk() / calculator.getReferenceSize();
            ReportCell rCell = new ReportCell(activeRiskWithAlphaFactor, DataTypes.PERCENT);
            row.addCell(rCell);
        }
    }

    private void addActiveFactorRiskRow(ReportTable content) {
        ReportRow row = content.addRow();
        addBoldText(row, "Active Factor Risk");
        for (AccountContentCalculator calculator : calculators_) {
            double activeFactorRisk = calculator.getActiveFactorRisk() / calculator.getReferenceSize();
            ReportCell rCell = new ReportCell(activeFactorRisk, DataTypes.PERCENT);
            row.addCell(rCell);
        }
    }

    private void addActiveSpecificRiskRow(ReportTable content) {
        ReportRow row = content.addRow();
        addBoldText(row, "Active Specific Risk");
        for (AccountContentCalculator calculator : calculators_) {
            double activeSpecificRisk = calculator.getActiveSpecificRisk() / calculator.getReferenceSize();
            ReportCell rCell = new ReportCell(activeSpecificRisk, DataTypes.PERCENT);
            row.addCell(rCell);
        }
        content.addRow(new Object[] { "" });
    }

    private void addActivePredictedBetaRow(ReportTable content) {
        ReportRow row = content.addRow();
        addBoldText(row, "Active Predicted Beta");
        for (AccountContentCalculator calculator : calculators_) {
            // Unlike the predicted beta row, the active predicted beta is not divided by the
            // reference size.
            double activePredictedBeta = calculator.getActivePredictedBeta();
            ReportCell rCell = new ReportCell(activePredictedBeta, DataTypes.NUMBER);
            row.addCell(rCell);
        }
    }

    private void addActiveReturnAtRiskRow(ReportTable content) {
        ReportRow row = content.addRow();
        int i = 0;
        for (AccountContentCalculator calculator : calculators_) {
            // the row label is added only once, on the first iteration
            if (i == 0) {
                // Like the total return-at-risk label, this label prints the probability level
                // times 100, and the value is a ratio used unscaled.
                addBoldText(row, "Active Return at Risk (%) (" + calculator.getProbabilityLevel() * 100 + "%)");
                i++;
            }
            double activeReturnAtRiskratio = calculator.getActiveReturnAtRiskRatio();
            ReportCell rCell = new ReportCell(activeReturnAtRiskratio, DataTypes.PERCENT);
            row.addCell(rCell);
        }
    }

    private void addActiveValueAtRiskRow(ReportTable content) {
        ReportRow row = content.addRow();
        int i = 0;
        for (AccountContentCalculator calculator : calculators_) {
            // the row label is added only once, on the first iteration
            if (i == 0) {
                // The label names the locale's currency, and the cell shows the active value at
                // risk as a currency amount.
                addBoldText(row, "Active Return at Risk (" + LocaleHelper.getCurrencyName() + ") (" + calculator.getProbabilityLevel() * 100 + "%)");
                i++;
            }
            double activeReturnAtRisk = calculator.getActiveValueAtRisk();
            ReportCell rCell = new ReportCell(activeReturnAtRisk, DataTypes.CURRENCY);
            row.addCell(rCell);
        }
    }

    private void addActiveCoefficientOfDeterminationRow(ReportTable content) {
        ReportRow row = content.addRow();
        addBoldText(row, "Active Coefficient of Determination");
        for (AccountContentCalculator calculator : calculators_) {
            double activeCoefficientOfDetermination = calculator.getActiveCoefficientOfDeterminationRatio();
            ReportCell rCell = new ReportCell(activeCoefficientOfDetermination, DataTypes.NUMBER);
            row.addCell(rCell);
        }
    }

    private void addActiveShareRow(ReportTable content) {
        ReportRow row = content.addRow();
        addBoldText(row, "Active Share");
        for (AccountContentCalculator calculator : calculators_) {
            // Active share is shown unscaled. Its blank row ends the whole risk section.
            double activeShare = calculator.getActiveShare();
            ReportCell rCell = new ReportCell(activeShare, DataTypes.NUMBER);
            row.addCell(rCell);
        }
        content.addRow(new Object[] { "" });
    }

    /**
     * Short count, short value and short value ratio rows appear only when the first calculator's
     * account reports isShort. Every calculator was built with the same account, so this one check
     * covers all columns.
     */
    private void addPortfolioDetailsSection(ReportTable content) {
        ReportRow row = content.addRow();
        addBoldText(row, "Portfolio Details");
        addLongCountRow(content);
        AccountContentCalculator[] cals = new AccountContentCalculator[calculators_.size()];
        cals = calculators_.toArray(cals);
        if (cals[0].getAccount().isShort())
            addShortCountRow(content);
        addLongValueRow(content);
        addLongValueRatioRow(content);
        if (cals[0].getAccount().isShort()) {
            addShortValueRow(content);
            addShortValueRatioRow(content);
        }
        addCashValueRow(content);
        addCashValueRatioRow(content);
        addNetValueRow(content);
        addReferenceValueRow(content);
        addLSRatioRow(content);
    }

    private void addLongCountRow(ReportTable content) {
        ReportRow row = content.addRow();
        addBoldText(row, "Long Count");
        for (AccountContentCalculator calculator : calculators_) {
            // The count is held as a double but formatted as an integer cell.
            double longCount = calculator.getLongNameCount();
            ReportCell rCell = new ReportCell(longCount, DataTypes.INTEGER);
            row.addCell(rCell);
        }
    }

    private void addShortCountRow(ReportTable content) {
        ReportRow row = content.addRow();
        addBoldText(row, "Short Count");
        for (AccountContentCalculator calculator : calculators_) {
            double shortCount = calculator.getShortNameCount();
            ReportCell rCell = new ReportCell(shortCount, DataTypes.INTEGER);
            row.addCell(rCell);
        }

    }

    private void addLongValueRow(ReportTable content) {
        ReportRow row = content.addRow();
        addBoldText(row, "Long Value (" + LocaleHelper.getCurrencyName() + ")");
        for (AccountContentCalculator calculator : calculators_) {
            // Long, short and cash amounts are shown as currency, and each is followed by a ratio
            // row that the calculator supplies already computed.
            double longValue = calculator.getLongValue();
            ReportCell rCell = new ReportCell(longValue, DataTypes.CURRENCY);
            row.addCell(rCell);
        }
    }

    private void addLongValueRatioRow(ReportTable content) {
        ReportRow row = content.addRow();
        addBoldText(row, "Long Value (%)");
        for (AccountContentCalculator calculator : calculators_) {
            double longValueRatio = calculator.getLongValueRatio();
            ReportCell rCell = new ReportCell(longValueRatio, DataTypes.PERCENT);
            row.addCell(rCell);
        }
    }

    private void addShortValueRow(ReportTable content) {
        ReportRow row = content.addRow();
        addBoldText(row, "Short Value (" + LocaleHelper.getCurrencyName() + ")");
        for (AccountContentCalculator calculator : calculators_) {
            double shortValue = calculator.getShortValue();
            ReportCell rCell = new ReportCell(shortValue, DataTypes.CURRENCY);
            row.addCell(rCell);
        }
    }

    private void addShortValueRatioRow(ReportTable content) {
        ReportRow row = content.addRow();
        addBoldText(row, "Short Value (%)");
        for (AccountContentCalculator calculator : calculators_) {
            double shortValueRatio = calculator.getShortValueRatio();
            ReportCell rCell = new ReportCell(shortValueRatio, DataTypes.PERCENT);
            row.addCell(rCell);
        }
    }

    private void addCashValueRow(ReportTable content) {
        ReportRow row = content.addRow();
        addBoldText(row, "Cash Value (" + LocaleHelper.getCurrencyName() + ")");
        for (AccountContentCalculator calculator : calculators_) {
            double cashValue = calculator.getCashValue();
            ReportCell rCell = new ReportCell(cashValue, DataTypes.CURRENCY);
            row.addCell(rCell);
        }
    }

    private void addCashValueRatioRow(ReportTable content) {
        ReportRow row = content.addRow();
        addBoldText(row, "Cash Value (%)");
        for (AccountContentCalculator calculator : calculators_) {
            double cashValueRatio = calculator.getCashValueRatio();
            ReportCell rCell = new ReportCell(cashValueRatio, DataTypes.PERCENT);
            row.addCell(rCell);
        }
    }

    private void addNetValueRow(ReportTable content) {
        ReportRow row = content.addRow();
        addBoldText(row, "Net Value");
        for (AccountContentCalculator calculator : calculators_) {
            // The "Net Value" row shows the calculator's total value.
            double totalValue = calculator.getTotalValue();
            ReportCell rCell = new ReportCell(totalValue, DataTypes.CURRENCY);
            row.addCell(rCell);
        }
    }

    private void addReferenceValueRow(ReportTable content) {
        ReportRow row = content.addRow();
        addBoldText(row, "Reference Value");
        for (AccountContentCalculator calculator : calculators_) {
            // This is the divisor used by the percentage rows above, so a reader can recover
            // amounts from them. For example, 5% of a reference value of 100,000 is 5,000.
            double referenceValue = calculator.getReferenceSize();
            ReportCell rCell = new ReportCell(referenceValue, DataTypes.CURRENCY);
            row.addCell(rCell);
        }
    }

    private void addLSRatioRow(ReportTable content) {
        ReportRow row = content.addRow();
        addBoldText(row, "L/S Ratio");
        for (AccountContentCalculator calculator : calculators_) {
            // The L/S ratio is shown unscaled, and its blank row ends Portfolio Details.
            double lsRatio = calculator.getLSRatio();
            ReportCell rCell = new ReportCell(lsRatio, DataTypes.NUMBER);
            row.addCell(rCell);
        }
        content.addRow(new Object[] { "" });
    }

    /**
     * The section writes twelve rows in a fixed order: liability, then four unrealized figures,
     * then realized short-term gain, loss and net, then realized long-term gain, loss and net,
     * then the total net. It has no closing blank row, so the footer follows directly.
     */
    private void addTaxDetailsSection(ReportTable content) {
        ReportRow row = content.addRow();
        addBoldText(row, "Tax Details");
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

    private void addTaxLiabilityRow(ReportTable content) {
        ReportRow row = content.addRow();
        addBoldText(row, "Tax Liability");
        for (AccountContentCalculator calculator : calculators_) {
            double taxLiability = calculator.getTaxLiability();
            // Tax figures are formatted as plain numbers rather than currency, and they are taken
            // from the calculator unscaled.
            ReportCell rCell = new ReportCell(taxLiability, DataTypes.NUMBER);
            row.addCell(rCell);
        }
    }

    private void addUnrealizedShortTermGainsRow(ReportTable content) {
        ReportRow row = content.addRow();
        addBoldText(row, "Unrealized Short-Term Gains");
        for (AccountContentCalculator calculator : calculators_) {
            double unrealizedShortTermGains = calculator.getUSTGain();
            ReportCell rCell = new ReportCell(unrealizedShortTermGains, DataTypes.NUMBER);
            row.addCell(rCell);
        }
    }

    private void addUnrealizedShortTermLossesRow(ReportTable content) {
        ReportRow row = content.addRow();
        addBoldText(row, "Unrealized Short-Term Losses");
        for (AccountContentCalculator calculator : calculators_) {
            double unrealizedShortTermLoss = calculator.getUSTLoss();
            ReportCell rCell = new ReportCell(unrealizedShortTermLoss, DataTypes.NUMBER);
            row.addCell(rCell);
        }
    }

    private void addUnrealizedLongTermGainsRow(ReportTable content) {
        ReportRow row = content.addRow();
        addBoldText(row, "Unrealized Long-Term Gains");
        for (AccountContentCalculator calculator : calculators_) {
            double unrealizedLongTermGains = calculator.getULTGain();
            ReportCell rCell = new ReportCell(unrealizedLongTermGains, DataTypes.NUMBER);
            row.addCell(rCell);
        }
    }

    private void addUnrealizedLongTermLossesRow(ReportTable content) {
        ReportRow row = content.addRow();
        addBoldText(row, "Unrealized Long-Term Losses");
        for (AccountContentCalculator calculator : calculators_) {
            double unrealizedLongTermLoss = calculator.getULTLoss();
            ReportCell rCell = new ReportCell(unrealizedLongTermLoss, DataTypes.NUMBER);
            row.addCell(rCell);
        }
    }

    private void addRealizedShortTermGainsRow(ReportTable content) {
        ReportRow row = content.addRow();
        addBoldText(row, "Realized Short-Term Gains");
        for (AccountContentCalculator calculator : calculators_) {
            double realizedShortTermGain = calculator.getRSTGain();
            ReportCell rCell = new ReportCell(realizedShortTermGain, DataTypes.NUMBER);
            row.addCell(rCell);
        }
    }

    private void addRealizedShortTermLossesRow(ReportTable content) {
        ReportRow row = content.addRow();
        addBoldText(row, "Realized Short-Term Losses");
        for (AccountContentCalculator calculator : calculators_) {
            double realizedShortTermLoss = calculator.getRSTLoss();
            ReportCell rCell = new ReportCell(realizedShortTermLoss, DataTypes.NUMBER);
            row.addCell(rCell);
        }

    }

    private void addNetRealizedShortTermGLRow(ReportTable content) {
        ReportRow row = content.addRow();
        addBoldText(row, "Net Realized Short-Term G/L");
        for (AccountContentCalculator calculator : calculators_) {
            // Net figures come directly from the calculator and are not computed here from the
            // gain and loss rows.
            double netRealizedShortTermGL = calculator.getRSTNet();
            ReportCell rCell = new ReportCell(netRealizedShortTermGL, DataTypes.NUMBER);
            row.addCell(rCell);
        }
    }

    private void addRealizedLongTermGainsRow(ReportTable content) {
        ReportRow row = content.addRow();
        addBoldText(row, "Realized Long-Term Gains");
        for (AccountContentCalculator calculator : calculators_) {
            double realizedLongTermGain = calculator.getRLTGain();
            ReportCell rCell = new ReportCell(realizedLongTermGain, DataTypes.NUMBER);
            row.addCell(rCell);
        }
    }

    private void addRealizedLongTermLossesRow(ReportTable content) {
        ReportRow row = content.addRow();
        addBoldText(row, "Realized Long-Term Losses");
        for (AccountContentCalculator calculator : calculators_) {
            double realizedLongTermLoss = calculator.getRLTLoss();
            ReportCell rCell = new ReportCell(realizedLongTermLoss, DataTypes.NUMBER);
            row.addCell(rCell);
        }
    }

    private void addNetRealizedLongTermGLRow(ReportTable content) {
        ReportRow row = content.addRow();
        addBoldText(row, "Net Realized Long-Term G/L");
        for (AccountContentCalculator calculator : calculators_) {
            double netRealizedLongTermGL = calculator.getRLTNet();
            ReportCell rCell = new ReportCell(netRealizedLongTermGL, DataTypes.NUMBER);
            row.addCell(rCell);
        }
    }

    private void addNetTotalRealizedGLRow(ReportTable content) {
        ReportRow row = content.addRow();
        addBoldText(row, "Net Total Realized G/L");
        for (AccountContentCalculator calculator : calculators_) {
            double netTotalRealizedGL = calculator.getRNet();
            ReportCell rCell = new ReportCell(netTotalRealizedGL, DataTypes.NUMBER);
            row.addCell(rCell);
        }
    }

    /**
     * Puts the label in column 0 using the same cell style as the header row. Each data row calls
     * this before adding value cells, which keeps the labels in the frozen first column.
     */
    private void addBoldText(ReportRow row, String text) {
        ReportCell rCell = new ReportCell(text, DataTypes.TEXT, false, true);
        row.addHeaderCell(rCell, 0);
    }

    @Override
    public boolean shouldCreateContent() {
        return true;
    }

}
