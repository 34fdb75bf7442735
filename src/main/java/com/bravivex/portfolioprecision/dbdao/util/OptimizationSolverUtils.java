/*
 * Turns the result of a portfolio rebalancing into flat report objects for a data layer: analytics
 * rows comparing initial and final holdings, objective term rows, constraint rows, an
 * infeasibility cause pair, and string settings entries. Each public static method stands alone
 * and takes the rebalancing and its solution directly, so no state is shared between calls and
 * they can be invoked in any order. Most numeric rows follow one pattern: an initial value, a
 * final value and their difference. Many monetary measures are divided by a reference size so they
 * read as fractions of the portfolio. The analytics and objective builders return null when their
 * inputs do not allow a report, while the constraint builder always returns a set.
 */
package com.bravivex.portfolioprecision.dbdao.util;

import com.axioma.datalayer.ro.optimization.ConstraintOutputRO;
import com.axioma.datalayer.ro.optimization.InfeasibilityCauseRO;
import com.axioma.datalayer.ro.optimization.InfeasibilityRO;
import com.axioma.datalayer.ro.optimization.ObjectiveOutputRO;
import com.axioma.datalayer.ro.optimization.TradeAnalyticsInputRO;
import com.axioma.datalayer.ro.optimization.TradeAnalyticsSummaryRO;
import com.axioma.datalayer.ro.optimization.collection.ConstraintOutputROSet;
import com.axioma.datalayer.ro.optimization.collection.ObjectiveOutputROSet;
import com.axioma.datalayer.ro.optimization.collection.TradeAnalyticsSummaryROSet;
import com.bravivex.portfolioprecision.Group;
import com.bravivex.portfolioprecision.Unit;
import com.bravivex.portfolioprecision.Workspace;
import com.bravivex.portfolioprecision.job.reports.contentcalculator.InitialVsFinalSummaryContentCalculator;
import com.bravivex.portfolioprecision.modelutils.strategy.GenericConstraintOutputRO;
import com.bravivex.portfolioprecision.modelutils.strategy.SolverUtils;
import com.bravivex.portfolioprecision.optimization.InfeasibilityExplanation;
import com.bravivex.portfolioprecision.optimization.ObjectiveTerm;
import com.bravivex.portfolioprecision.optimization.ObjectiveTermValue;
import com.bravivex.portfolioprecision.optimization.Rebalancing;
import com.bravivex.portfolioprecision.optimization.RebalancingBase;
import com.bravivex.portfolioprecision.optimization.RebalancingSolution;
import com.bravivex.utilities.reportformatting.LocaleHelper;

import java.util.Collection;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

/**
 * Holds only static methods and no fields, so every call works solely on its arguments and the
 * objects reachable from them.
 */
public class OptimizationSolverUtils {

	/**
	 * Returns null unless reb and sol are both non-null and the solution status is SolutionFound
	 * or RelaxedSolutionFound. Otherwise the set gets one row per measure, each carrying a label,
	 * the initial value, the final value and final minus initial. All measures are read from one
	 * InitialVsFinalSummaryContentCalculator built here, so initial and final numbers share the
	 * risk aversion, alpha factor and probability level taken from options. Alpha factor rows,
	 * coefficient of determination rows, short-side rows and tax rows are added only under their
	 * own conditions.
	 */
	public static TradeAnalyticsSummaryROSet populateTradeAnalyticsSummary(Rebalancing reb, RebalancingSolution sol, TradeAnalyticsInputRO options) {
		TradeAnalyticsSummaryROSet taRoSet = null;
		// sol is checked for null before its status is read, so short-circuit evaluation keeps the
		// two status calls from running on a null solution.
		if ((reb != null) && (sol != null) && (sol.getRebalancingStatus().equals(RebalancingBase.Status.SolutionFound) || 
				sol.getRebalancingStatus().equals(RebalancingBase.Status.RelaxedSolutionFound))) {
			taRoSet = new TradeAnalyticsSummaryROSet();
			
			// Betas and benchmark are passed straight into the calculator. The benchmark is
			// dereferenced below whether or not the account has a specific benchmark, so a
			// rebalancing reaching this point needs a benchmark group.
			Group betas = reb.getBetaGroup();
			Group benchmark = reb.getBenchmark();
			double initialRefValue = reb.getAccount().getReferenceSize();
			
			// The benchmark's total size depends on how its composition is expressed. A currency
			// composition is summed directly, a share composition is valued with the rebalancing's
			// price group, and a percent composition counts as 100. Any other unit leaves the
			// total at 0.0.
			double bmTotalValue = 0.0;
			if (benchmark.getUnit() == Unit.CURRENCY) {
				bmTotalValue = benchmark.getCompositionSum();
			} else if (benchmark.getUnit() == Unit.SHARES) {
				bmTotalValue = benchmark.getAsHoldings().getTotalValue(reb.getPriceGroup());
			} else if (benchmark.getUnit() == Unit.PERCENT) {
				bmTotalValue = 100;
			}
			// Only an account with its own benchmark uses the benchmark total; otherwise the
			// benchmark is sized like the account. For example, a percent benchmark gives 100 when
			// hasSpecificBenchmark is true. With it false and a reference size of 1,000,000, the
			// benchmark size becomes 1,000,000.
			double initialBenchmarkSize = reb.getAccount().hasSpecificBenchmark() ? bmTotalValue : initialRefValue;
			
			// options is dereferenced here, so it must be non-null whenever the status check
			// passes. Risk aversion, alpha factor and probability level fixed at this point drive
			// every measure and label below.
			InitialVsFinalSummaryContentCalculator calculator = new InitialVsFinalSummaryContentCalculator(reb, betas, 
					initialRefValue, initialBenchmarkSize, options.getRiskAversion(), options.getAlphaFactor(), 
					options.getProbabilityLevel(), null);
			
			// expected return as % of reference size
			double initialExpectedReturn = calculator.getInitialExpectedReturnRatio();
			// Expected return values come from the calculator already as ratios, so unlike the
			// risk rows below they are not divided again here.
			double finalExpectedReturn = calculator.getFinalExpectedReturnRatio();
			TradeAnalyticsSummaryRO expectedReturn = new TradeAnalyticsSummaryRO("Expected Return", initialExpectedReturn,
					finalExpectedReturn, finalExpectedReturn - initialExpectedReturn);
			taRoSet.add(expectedReturn);

			// The initial transfer coefficient comes from the calculator itself, while the final
			// one comes from its final-holdings calculator.
			double initialTransferCoefficient = calculator.getInitialTransferCoefficient();
			double finalTransferCoefficient = calculator.getFinalHoldingsCalculator().getTransferCoefficient();
			TradeAnalyticsSummaryRO transferCoefficient = new TradeAnalyticsSummaryRO("Transfer Coefficient (Over Local Universe)",
					initialTransferCoefficient, finalTransferCoefficient, finalTransferCoefficient - initialTransferCoefficient);
			taRoSet.add(transferCoefficient);
		
			double initialPredictedInformationRatio = calculator.getInitialHoldingsCalculator().getPredictedInformationRatio();
			double finalPredictedInformationRatio = calculator.getFinalHoldingsCalculator().getPredictedInformationRatio();
			TradeAnalyticsSummaryRO infoRatio = new TradeAnalyticsSummaryRO("Predicted Information Ratio",
					initialPredictedInformationRatio, finalPredictedInformationRatio, finalPredictedInformationRatio - initialPredictedInformationRatio);
			taRoSet.add(infoRatio);
			
			// total risk as % of reference size
			double initialTotalRisk = calculator.getInitialHoldingsCalculator().getTotalRisk() / calculator.getInitialHoldingsCalculator().getReferenceSize();
			double finalTotalRisk = calculator.getFinalHoldingsCalculator().getTotalRisk() / calculator.getFinalHoldingsCalculator().getReferenceSize();
			TradeAnalyticsSummaryRO totalRisk = new TradeAnalyticsSummaryRO("Total Risk", initialTotalRisk,
					finalTotalRisk, finalTotalRisk - initialTotalRisk);
			taRoSet.add(totalRisk);
			
			// The alpha-factor variant of total risk is shown only for a positive alpha factor.
			// The factor is appended to the label through double string conversion, so 0.5 reads
			// as "(0.5)".
			if (calculator.getAlphaFactor() > 0) {
				double initialTotalRiskWithAlphaFactor = calculator.getInitialHoldingsCalculator().getAlphaFactorTotalRisk() / calculator.getInitialHoldingsCalculator().getReferenceSize();
				double finalTotalRiskWithAlphaFactor = calculator.getFinalHoldingsCalculator().getAlphaFactorTotalRisk() / calculator.getFinalHoldingsCalculator().getReferenceSize();
				TradeAnalyticsSummaryRO riskWithAlphaFactor = new TradeAnalyticsSummaryRO("Total Risk with Alpha Factor ("
						+ calculator.getAlphaFactor() + ")", initialTotalRiskWithAlphaFactor,
						finalTotalRiskWithAlphaFactor, finalTotalRiskWithAlphaFactor - initialTotalRiskWithAlphaFactor);
				taRoSet.add(riskWithAlphaFactor);
			}
			// Factor and specific risk use the same per-side normalisation by reference size as
			// total risk.
			double initialTotalFactorRisk = calculator.getInitialHoldingsCalculator().getFactorRisk() / calculator.getInitialHoldingsCalculator().getReferenceSize();
			double finalTotalFactorRisk = calculator.getFinalHoldingsCalculator().getFactorRisk() / calculator.getFinalHoldingsCalculator().getReferenceSize();
			TradeAnalyticsSummaryRO totalFactorRisk = new TradeAnalyticsSummaryRO("Total Factor Risk",
					initialTotalFactorRisk, finalTotalFactorRisk, finalTotalFactorRisk - initialTotalFactorRisk);
			taRoSet.add(totalFactorRisk);
			
			double initialTotalSpecificRisk = calculator.getInitialHoldingsCalculator().getSpecificRisk() / calculator.getInitialHoldingsCalculator().getReferenceSize();
			double finalTotalSpecificRisk = calculator.getFinalHoldingsCalculator().getSpecificRisk() / calculator.getFinalHoldingsCalculator().getReferenceSize();
			TradeAnalyticsSummaryRO totalSpecificRisk = new TradeAnalyticsSummaryRO("Total Specific Risk",
					initialTotalSpecificRisk, finalTotalSpecificRisk, finalTotalSpecificRisk - initialTotalSpecificRisk);
			taRoSet.add(totalSpecificRisk);
			
			// Both beta rows are divided by reference size like the risk rows. The active
			// predicted beta further down is used as returned, without division.
			double initialHistoricalBeta = calculator.getInitialHoldingsCalculator().getHistoricalBeta() / calculator.getInitialHoldingsCalculator().getReferenceSize();
			double finalHistoricalBeta = calculator.getFinalHoldingsCalculator().getHistoricalBeta() / calculator.getFinalHoldingsCalculator().getReferenceSize();
			TradeAnalyticsSummaryRO historicalBeta = new TradeAnalyticsSummaryRO("Historical Beta (from risk model)",
					initialHistoricalBeta, finalHistoricalBeta, finalHistoricalBeta - initialHistoricalBeta);
			taRoSet.add(historicalBeta);
			
			double initialPredictedBeta = calculator.getInitialHoldingsCalculator().getImpliedBeta() / calculator.getInitialHoldingsCalculator().getReferenceSize();
			double finalPredictedBeta = calculator.getFinalHoldingsCalculator().getImpliedBeta() / calculator.getFinalHoldingsCalculator().getReferenceSize();
			TradeAnalyticsSummaryRO predictedBeta = new TradeAnalyticsSummaryRO("Predicted Beta (from model/benchmark)",
					initialPredictedBeta, finalPredictedBeta, finalPredictedBeta - initialPredictedBeta);
			taRoSet.add(predictedBeta);
			
			double initialTotalReturnAtRiskRatio = calculator.getInitialHoldingsCalculator().getReturnAtRiskRatio();
			double finalTotalReturnAtRiskRatio = calculator.getFinalHoldingsCalculator().getReturnAtRiskRatio();
			// The probability level is multiplied by 100 for the label only. A level of 0.5
			// produces "(50.0%)" because a double is concatenated. The row values themselves are
			// the ratios from the holdings calculators.
			TradeAnalyticsSummaryRO returnAtRiskPercent = new TradeAnalyticsSummaryRO("Total Return at Risk (%) ("
					+ calculator.getProbabilityLevel()*100 + "%)", initialTotalReturnAtRiskRatio,
					finalTotalReturnAtRiskRatio, finalTotalReturnAtRiskRatio - initialTotalReturnAtRiskRatio);
			taRoSet.add(returnAtRiskPercent);
			
			// This row carries the return at risk in currency without normalisation, with the
			// locale's currency name placed in the label.
			double initialTotalReturnAtRisk = calculator.getInitialHoldingsCalculator().getReturnAtRisk();
			double finalTotalReturnAtRisk = calculator.getFinalHoldingsCalculator().getReturnAtRisk();
			TradeAnalyticsSummaryRO valueAtRisk = new TradeAnalyticsSummaryRO("Total Value at Risk ("
					+ LocaleHelper.getCurrencyName() + ") ("+ calculator.getProbabilityLevel()*100 +"%)", initialTotalReturnAtRisk,
					finalTotalReturnAtRisk, finalTotalReturnAtRisk - initialTotalReturnAtRisk);
			taRoSet.add(valueAtRisk);
			
			// The coefficient of determination rows appear only when the probability level is
			// above zero. The same test guards the active version later.
			if (calculator.getProbabilityLevel() > 0.0) {
				double initialCoefficientOfDetermination = calculator.getInitialHoldingsCalculator().getCoefficientOfDeterminationRatio();
				double finalCoefficientOfDetermination = calculator.getFinalHoldingsCalculator().getCoefficientOfDeterminationRatio();
				TradeAnalyticsSummaryRO coeffOfDetermination = new TradeAnalyticsSummaryRO(
						"Coefficient of Determination", initialCoefficientOfDetermination,
						 finalCoefficientOfDetermination,  finalCoefficientOfDetermination - initialCoefficientOfDetermination);
				taRoSet.add(coeffOfDetermination);
			}
			// Benchmark risk is divided by each side's current benchmark size instead of the
			// reference size, so it is expressed relative to the benchmark rather than the
			// account.
			double initialBenchmarkRisk = calculator.getInitialHoldingsCalculator().getBenchmarkRisk() / calculator.getInitialHoldingsCalculator().getCurrentBenchmarkSize();
			double finalBenchmarkRisk = calculator.getFinalHoldingsCalculator().getBenchmarkRisk() / calculator.getFinalHoldingsCalculator().getCurrentBenchmarkSize();
			TradeAnalyticsSummaryRO benchmarkRisk = new TradeAnalyticsSummaryRO("Benchmark Risk",
					initialBenchmarkRisk, finalBenchmarkRisk, finalBenchmarkRisk - initialBenchmarkRisk);
			taRoSet.add(benchmarkRisk);
		
			// Active risk rows mirror the total risk rows above. They are divided by each side's
			// reference size, with an extra alpha-factor row only when the alpha factor is
			// positive.
			double initialActiveRisk = calculator.getInitialHoldingsCalculator().getActiveTotalRisk() / calculator.getInitialHoldingsCalculator().getReferenceSize();
			double finalActiveRisk = calculator.getFinalHoldingsCalculator().getActiveTotalRisk() / calculator.getFinalHoldingsCalculator().getReferenceSize();
			TradeAnalyticsSummaryRO activeRisk = new TradeAnalyticsSummaryRO("Active Risk", initialActiveRisk,
					finalActiveRisk, finalActiveRisk - initialActiveRisk);
			taRoSet.add(activeRisk);
			if (calculator.getAlphaFactor() > 0) {
				double initialActiveRiskWithAlphaFactor = calculator.getInitialHoldingsCalculator().getAlphaFactorActiveTotalRisk()/ calculator.getInitialHoldingsCalculator().getReferenceSize();
				double finalActiveRiskWithAlphaFactor = calculator.getFinalHoldingsCalculator().getAlphaFactorActiveTotalRisk()/ calculator.getFinalHoldingsCalculator().getReferenceSize();
				TradeAnalyticsSummaryRO activeRiskAlphaFactor = new TradeAnalyticsSummaryRO(
						"Active Risk with Alpha Factor (" + calculator.getAlphaFactor() + ")",
						initialActiveRiskWithAlphaFactor, finalActiveRiskWithAlphaFactor,
						finalActiveRiskWithAlphaFactor - initialActiveRiskWithAlphaFactor);
				taRoSet.add(activeRiskAlphaFactor);
			}
			double initialActiveFactorRisk = calculator.getInitialHoldingsCalculator().getActiveFactorRisk() / calculator.getInitialHoldingsCalculator().getReferenceSize();
			double finalActiveFactorRisk = calculator.getFinalHoldingsCalculator().getActiveFactorRisk() / calculator.getFinalHoldingsCalculator().getReferenceSize();
			TradeAnalyticsSummaryRO activeFactorRisk = new TradeAnalyticsSummaryRO("Active Factor Risk",
					initialActiveFactorRisk, finalActiveFactorRisk, finalActiveFactorRisk - initialActiveFactorRisk);
			taRoSet.add(activeFactorRisk);
			double initialActiveSpecificRisk = calculator.getInitialHoldingsCalculator().getActiveSpecificRisk() / calculator.getInitialHoldingsCalculator().getReferenceSize();
			double finalActiveSpecificRisk = calculator.getFinalHoldingsCalculator().getActiveSpecificRisk() / calculator.getFinalHoldingsCalculator().getReferenceSize();
			TradeAnalyticsSummaryRO activeSpecificRisk = new TradeAnalyticsSummaryRO("Active Specific Risk",
					initialActiveSpecificRisk, finalActiveSpecificRisk, finalActiveSpecificRisk - initialActiveSpecificRisk);
			taRoSet.add(activeSpecificRisk);
			// Active predicted beta and the active return at risk ratio are used as returned,
			// without division.
			double initialActivePredictedBeta = calculator.getInitialHoldingsCalculator().getActivePredictedBeta();
			double finalActivePredictedBeta = calculator.getFinalHoldingsCalculator().getActivePredictedBeta();
			TradeAnalyticsSummaryRO activePredicatedBeta = new TradeAnalyticsSummaryRO("Active Predicted Beta",
					initialActivePredictedBeta, finalActivePredictedBeta, finalActivePredictedBeta - initialActivePredictedBeta);
			taRoSet.add(activePredicatedBeta);
			double initialActiveReturnAtRiskRatio = calculator.getInitialHoldingsCalculator().getActiveReturnAtRiskRatio();
			double finalActiveReturnAtRiskRatio = calculator.getFinalHoldingsCalculator().getActiveReturnAtRiskRatio();
			TradeAnalyticsSummaryRO activeReturnAtRiskPercent = new TradeAnalyticsSummaryRO("Active Return at Risk (%) "
					+ " (" + calculator.getProbabilityLevel()*100 + "%)", initialActiveReturnAtRiskRatio,
					finalActiveReturnAtRiskRatio, finalActiveReturnAtRiskRatio - initialActiveReturnAtRiskRatio);
			taRoSet.add(activeReturnAtRiskPercent);
			// The currency active value at risk comes from the calculator itself rather than from
			// the holdings calculators used by the ratio row above.
			double initialActiveReturnAtRisk = calculator.getInitialActiveValueAtRisk();
			double finalActiveReturnAtRisk = calculator.getFinalActiveValueAtRisk();
			TradeAnalyticsSummaryRO activeReturnAtRisk = new TradeAnalyticsSummaryRO("Active Return at Risk ("
					+ LocaleHelper.getCurrencyName() + ") " + " (" + calculator.getProbabilityLevel()*100 + "%)",
					initialActiveReturnAtRisk, finalActiveReturnAtRisk, finalActiveReturnAtRisk - initialActiveReturnAtRisk);
			taRoSet.add(activeReturnAtRisk);
			// Both values are fetched before the probability check, but the row is added only when
			// the level is positive.
			double initialActiveCoefficientOfDetermination = calculator.getInitialHoldingsCalculator().getActiveCoefficientOfDeterminationRatio();
			double finalActiveCoefficientOfDetermination = calculator.getFinalHoldingsCalculator().getActiveCoefficientOfDeterminationRatio();
			if (calculator.getProbabilityLevel() > 0.0) {
				TradeAnalyticsSummaryRO activeCoeffOfDetermination = new TradeAnalyticsSummaryRO(
						"Active Coefficient of Determination", initialActiveCoefficientOfDetermination,
						finalActiveCoefficientOfDetermination, finalActiveCoefficientOfDetermination - initialActiveCoefficientOfDetermination);
				taRoSet.add(activeCoeffOfDetermination);
			}
			// Active share, like the counts below, is used as returned by each holdings
			// calculator.
			double initialActiveShare = calculator.getInitialHoldingsCalculator().getActiveShare();
			double finalActiveShare = calculator.getFinalHoldingsCalculator().getActiveShare();
			TradeAnalyticsSummaryRO activeShare = new TradeAnalyticsSummaryRO("Active Share", initialActiveShare, 
					finalActiveShare, finalActiveShare - initialActiveShare);
			taRoSet.add(activeShare);
			// Name counts are held as doubles so they fit the same row type, and the change is the
			// difference in counts. For example, 40 names before and 45 after give 5.0.
			double initialLongCount = calculator.getInitialHoldingsCalculator().getLongNameCount();
			double finalLongCount = calculator.getFinalHoldingsCalculator().getLongNameCount();
			TradeAnalyticsSummaryRO longCount = new TradeAnalyticsSummaryRO("Long Count", initialLongCount,
						finalLongCount, finalLongCount - initialLongCount);
			taRoSet.add(longCount);
			// The short count, short value and short value ratio rows are each guarded by the same
			// test: the account allows shorts or the final holdings contain shorts. A long-only
			// account whose final holdings stay long therefore gets only the long rows.
			if(calculator.getRebalancing().getAccount().isShort() || calculator.getRebalancing().getSolution().getFinalHoldings().isShort()){
				double initialShortCount = calculator.getInitialHoldingsCalculator().getShortNameCount();
				double finalShortCount = calculator.getFinalHoldingsCalculator().getShortNameCount();
				TradeAnalyticsSummaryRO shortCount = new TradeAnalyticsSummaryRO("Short Count", initialShortCount,
						finalShortCount, finalShortCount - initialShortCount);
				taRoSet.add(shortCount);
			}
			// Long value is given both in currency and as a ratio. The ratio comes from the
			// holdings calculator rather than from dividing here.
			double initialLongValue = calculator.getInitialHoldingsCalculator().getLongValue();
			double finalLongValue = calculator.getFinalHoldingsCalculator().getLongValue();
			TradeAnalyticsSummaryRO longValue = new TradeAnalyticsSummaryRO("Long Value ("
					+ LocaleHelper.getCurrencyName() + ")", initialLongValue, finalLongValue, finalLongValue - initialLongValue);
			taRoSet.add(longValue);
			double initialLongValueRatio = calculator.getInitialHoldingsCalculator().getLongValueRatio();
			double finalLongValueRatio = calculator.getFinalHoldingsCalculator().getLongValueRatio();
			TradeAnalyticsSummaryRO longValueRatio = new TradeAnalyticsSummaryRO("Long Value (%)",
					initialLongValueRatio, finalLongValueRatio, finalLongValueRatio - initialLongValueRatio);
			taRoSet.add(longValueRatio);
			if (calculator.getRebalancing().getAccount().isShort()
					|| calculator.getRebalancing().getSolution().getFinalHoldings().isShort()) {
				double initialShortValue = calculator.getInitialHoldingsCalculator().getShortValue();
				double finalShortValue = calculator.getFinalHoldingsCalculator().getShortValue();
				TradeAnalyticsSummaryRO shortValue = new TradeAnalyticsSummaryRO("Short Value ("
						+ LocaleHelper.getCurrencyName() + ")", initialShortValue, finalShortValue, finalShortValue - initialShortValue);
				taRoSet.add(shortValue);
			}
			if (calculator.getRebalancing().getAccount().isShort()
					|| calculator.getRebalancing().getSolution().getFinalHoldings().isShort()) {
				double initialShortValueRatio = calculator.getInitialHoldingsCalculator().getShortValueRatio();
				double finalShortValueRatio = calculator.getFinalHoldingsCalculator().getShortValueRatio();
				TradeAnalyticsSummaryRO shortValueRatio = new TradeAnalyticsSummaryRO("Short Value (%)",
						initialShortValueRatio, finalShortValueRatio, finalShortValueRatio - initialShortValueRatio);
				taRoSet.add(shortValueRatio);
			}
			// Cash, net value and reference value rows are in absolute terms. The reference value
			// row shows how the normalising size itself moved between initial and final holdings.
			double initialCashValue = calculator.getInitialHoldingsCalculator().getCashValue();
			double finalCashValue = calculator.getFinalHoldingsCalculator().getCashValue();
			TradeAnalyticsSummaryRO cashValue = new TradeAnalyticsSummaryRO("Cash Value ("
					+ LocaleHelper.getCurrencyName() + ")", initialCashValue, finalCashValue, finalCashValue - initialCashValue);
			taRoSet.add(cashValue);
			double initialCashValueRatio = calculator.getInitialHoldingsCalculator().getCashValueRatio();
			double finalCashValueRatio = calculator.getFinalHoldingsCalculator().getCashValueRatio();
			TradeAnalyticsSummaryRO cashValueRatio = new TradeAnalyticsSummaryRO("Cash Value (%)",
					initialCashValueRatio, finalCashValueRatio, finalCashValueRatio - initialCashValueRatio);
			taRoSet.add(cashValueRatio);
			double initialTotalValue = calculator.getInitialHoldingsCalculator().getTotalValue();
			double finalTotalValue = calculator.getFinalHoldingsCalculator().getTotalValue();
			TradeAnalyticsSummaryRO netValue = new TradeAnalyticsSummaryRO("Net Value", initialTotalValue,
					finalTotalValue, finalTotalValue - initialTotalValue);
			taRoSet.add(netValue);
			double initialReferenceValue = calculator.getInitialHoldingsCalculator().getReferenceSize();
			double finalReferenceValue = calculator.getFinalHoldingsCalculator().getReferenceSize();
			TradeAnalyticsSummaryRO refValue = new TradeAnalyticsSummaryRO("Reference Value", initialReferenceValue,
					finalReferenceValue, finalReferenceValue - initialReferenceValue);
			taRoSet.add(refValue);
			// The L/S ratio is taken as returned by each holdings calculator.
			double initialLSRatio = calculator.getInitialHoldingsCalculator().getLSRatio();
			double finalLSRatio = calculator.getFinalHoldingsCalculator().getLSRatio();
			TradeAnalyticsSummaryRO lsRatio = new TradeAnalyticsSummaryRO ("L/S Ratio", initialLSRatio, 
					finalLSRatio, finalLSRatio - initialLSRatio);
			taRoSet.add(lsRatio);
			// Tax rows are built only for taxable accounts. Most come from calculator-level
			// getters. The exceptions are both tax liability values and the final unrealized
			// short-term gains, which come from the holdings calculators.
			if (reb.getAccount().isTaxable()) {
				double initialTaxLiability = calculator.getInitialHoldingsCalculator().getTaxLiability();
				double finalTaxLiability = calculator.getFinalHoldingsCalculator().getTaxLiability();
				TradeAnalyticsSummaryRO taxLiability = new TradeAnalyticsSummaryRO("Tax Liability", initialTaxLiability,
						finalTaxLiability, finalTaxLiability - initialTaxLiability);
				taRoSet.add(taxLiability);
				double initialUnrealizedShortTermGains = calculator.getInitialUSTGain();
				double finalUnrealizedShortTermGains = calculator.getFinalHoldingsCalculator().getUSTGain();
				TradeAnalyticsSummaryRO unrealizedShortTermGains = new TradeAnalyticsSummaryRO("Unrealized Short-Term Gains",
						initialUnrealizedShortTermGains, finalUnrealizedShortTermGains, finalUnrealizedShortTermGains - initialUnrealizedShortTermGains);
				taRoSet.add(unrealizedShortTermGains);
				double initialUnrealizedShortTermLoss = calculator.getInitialUSTLoss();
				double finalUnrealizedShortTermLoss = calculator.getFinalUSTLoss();
				TradeAnalyticsSummaryRO unrealizedShortTermLoss = new TradeAnalyticsSummaryRO("Unrealized Short-Term Losses",
						initialUnrealizedShortTermLoss, finalUnrealizedShortTermLoss, finalUnrealizedShortTermLoss - initialUnrealizedShortTermLoss);
				taRoSet.add(unrealizedShortTermLoss);
				double initialUnrealizedLongTermGains = calculator.getInitialULTGain();
				double finalUnrealizedLongTermGains = calculator.getFinalULTGain();
				TradeAnalyticsSummaryRO unrealizedLongTermGains = new TradeAnalyticsSummaryRO("Unrealized Long-Term Gains",
						initialUnrealizedLongTermGains, finalUnrealizedLongTermGains, finalUnrealizedLongTermGains - initialUnrealizedLongTermGains);
				taRoSet.add(unrealizedLongTermGains);
				double initialUnrealizedLongTermLoss = calculator.getInitialULTLoss();
				double finalUnrealizedLongTermLoss = calculator.getFinalULTLoss();
				TradeAnalyticsSummaryRO unrealizedLongTermLoss = new TradeAnalyticsSummaryRO("Unrealized Long-Term Losses",
						initialUnrealizedLongTermLoss, finalUnrealizedLongTermLoss, finalUnrealizedLongTermLoss - initialUnrealizedLongTermLoss);
				taRoSet.add(unrealizedLongTermLoss);
				double initialRealizedShortTermGain = calculator.getInitialRSTGain();
				double finalRealizedShortTermGain = calculator.getFinalRSTGain();
				TradeAnalyticsSummaryRO realizedShortTermGains = new TradeAnalyticsSummaryRO("Realized Short-Term Gains",
						initialRealizedShortTermGain, finalRealizedShortTermGain, finalRealizedShortTermGain - initialRealizedShortTermGain);
				taRoSet.add(realizedShortTermGains);
				double initialRealizedShortTermLoss = calculator.getInitialRSTLoss();
				double finalRealizedShortTermLoss = calculator.getFinalRSTLoss();
				TradeAnalyticsSummaryRO realizedShortTermLoss = new TradeAnalyticsSummaryRO("Realized Short-Term Losses",
						initialRealizedShortTermLoss, finalRealizedShortTermLoss, finalRealizedShortTermLoss - initialRealizedShortTermLoss);
				taRoSet.add(realizedShortTermLoss);
				// Net realized rows are read from the calculator rather than summed here from the
				// gain and loss rows.
				double initialNetRealizedShortTermGL = calculator.getInitialRSTNet();
				double finalNetRealizedShortTermGL = calculator.getFinalRSTNet();
				TradeAnalyticsSummaryRO netShortTermGL = new TradeAnalyticsSummaryRO("Net Realized Short-Term G/L",
						initialNetRealizedShortTermGL, finalNetRealizedShortTermGL, finalNetRealizedShortTermGL - initialNetRealizedShortTermGL);
				taRoSet.add(netShortTermGL);
				double initialRealizedLongTermGain = calculator.getInitialRLTGain();
				double finalRealizedLongTermGain = calculator.getFinalRLTGain();
				TradeAnalyticsSummaryRO realizedLongTermGains = new TradeAnalyticsSummaryRO("Realized Long-Term Gains",
						initialRealizedLongTermGain, finalRealizedLongTermGain, finalRealizedLongTermGain - initialRealizedLongTermGain);
				taRoSet.add(realizedLongTermGains);
				double initialRealizedLongTermLoss = calculator.getInitialRLTLoss();
				double finalRealizedLongTermLoss = calculator.getFinalRLTLoss();
				TradeAnalyticsSummaryRO realizedLongTermLoss = new TradeAnalyticsSummaryRO("Realized Long-Term Losses",
						initialRealizedLongTermLoss, finalRealizedLongTermLoss, finalRealizedLongTermLoss - initialRealizedLongTermLoss);
				taRoSet.add(realizedLongTermLoss);
				double initialNetRealizedLongTermGL = calculator.getInitialRLTNet();
				double finalNetRealizedLongTermGL = calculator.getFinalRLTNet();
				TradeAnalyticsSummaryRO netRealizedLongGL = new TradeAnalyticsSummaryRO("Net Realized Long-Term G/L",
						initialNetRealizedLongTermGL, finalNetRealizedLongTermGL, finalNetRealizedLongTermGL - initialNetRealizedLongTermGL);
				taRoSet.add(netRealizedLongGL);
				double initialNetTotalRealizedGL = calculator.getInitialRNet();
				double finalNetTotalRealizedGL = calculator.getFinalRNet();
				TradeAnalyticsSummaryRO netTotalRealizedGL = new TradeAnalyticsSummaryRO("Net Total Realized G/L",
						initialNetTotalRealizedGL, finalNetTotalRealizedGL, finalNetTotalRealizedGL - initialNetTotalRealizedGL);
				taRoSet.add(netTotalRealizedGL);
			}
			// Turnover is reported for buys, sells and the total, each twice. One row is in
			// currency with the currency name in the label, and one is a percentage ratio.
			double initialTurnover = calculator.getInitialTurnoverBuy();
			double finalTurnover = calculator.getFinalTurnoverBuy();
			TradeAnalyticsSummaryRO buyTurnover=new TradeAnalyticsSummaryRO("Buy Turnover (" 
					+ LocaleHelper.getCurrencyName()+")", initialTurnover, finalTurnover,finalTurnover-initialTurnover);
			taRoSet.add(buyTurnover);
			double initialTurnoverRatio = calculator.getInitialTurnoverBuyRatio();
			double finalTurnoverRatio = calculator.getFinalTurnoverBuyRatio();
			TradeAnalyticsSummaryRO buyTurnoverRatio=new TradeAnalyticsSummaryRO("Buy Turnover (%)", initialTurnoverRatio,
					finalTurnoverRatio, finalTurnoverRatio - initialTurnoverRatio);
			taRoSet.add(buyTurnoverRatio);
			double initialSellTurnover = calculator.getInitialTurnoverSell();
			double finalSellTurnover = calculator.getFinalTurnoverSell();
			TradeAnalyticsSummaryRO sellTurnover=new TradeAnalyticsSummaryRO("Sell Turnover (" + LocaleHelper.getCurrencyName() + ")", 
					initialSellTurnover, finalSellTurnover, finalSellTurnover - initialSellTurnover);
			taRoSet.add(sellTurnover);
			double initialSellTurnoverRatio = calculator.getInitialTurnoverSellRatio();
			double finalSellTurnoverRatio = calculator.getFinalTurnoverSellRatio();
			TradeAnalyticsSummaryRO sellTurnoverRatio=new TradeAnalyticsSummaryRO("Sell Turnover (%)", initialSellTurnoverRatio,
					finalSellTurnoverRatio, finalSellTurnoverRatio - initialSellTurnoverRatio);
			taRoSet.add(sellTurnoverRatio);
			double initialTotalTurnover = calculator.getInitialTurnover();
			double finalTotalTurnover = calculator.getFinalTurnover();
			TradeAnalyticsSummaryRO turnover = new TradeAnalyticsSummaryRO(
					"Turnover (" +  LocaleHelper.getCurrencyName() + ")", initialTotalTurnover, finalTotalTurnover,
					finalTotalTurnover - initialTotalTurnover);
			taRoSet.add(turnover);
			double initialTotalTurnoverRatio = calculator.getInitialTurnoverRatio();
			double finalTotalTurnoverRatio = calculator.getFinalTurnoverRatio();
			TradeAnalyticsSummaryRO turnoverRatio = new TradeAnalyticsSummaryRO("Turnover (%)", initialTotalTurnoverRatio,
					finalTotalTurnoverRatio, finalTotalTurnoverRatio - initialTotalTurnoverRatio);
			taRoSet.add(turnoverRatio);
			// Transaction cost is taken as returned, with no normalisation.
			double initialCost = calculator.getInitialCost();
			double finalCost = calculator.getFinalCost();
			TradeAnalyticsSummaryRO tCost = new TradeAnalyticsSummaryRO("Transaction Cost", initialCost, finalCost,
					finalCost - initialCost);
			taRoSet.add(tCost);
			// number of traded names
			double initialNumTradedNames = calculator.getInitialNumTradedNames();
			double finalNumTradedNames = calculator.getFinalNumTradedNames();
			TradeAnalyticsSummaryRO tradeCount = new TradeAnalyticsSummaryRO("Trade Count", initialNumTradedNames,
					finalNumTradedNames, finalNumTradedNames - initialNumTradedNames);
			taRoSet.add(tradeCount);
		}
		// Null here means no report was possible, either because an input was missing or the
		// status was not one of the two solution states, so callers must handle it.
		return taRoSet;
	}
	
	/**
	 * Returns null when reb is null or its strategy has no active objective. Otherwise it builds
	 * one row per objective term plus summary totals. sol is dereferenced as soon as a term is
	 * looked up and again for the totals, so it must be non-null in that case.
	 */
	public static ObjectiveOutputROSet populateOutputObjectives(Rebalancing reb, RebalancingSolution sol) {
		ObjectiveOutputROSet objRoSet = null;
		if (reb != null && reb.getStrategy().getActiveObjective() != null) {
			objRoSet = new ObjectiveOutputROSet();
			// Final values are normalised by the rebalancing's reference size and initial values
			// by the account's reference size, matching the side each value describes.
			double finalRefValue = reb.getReferenceSize();
			double initialRefValue = reb.getAccount().getReferenceSize();
			Collection<ObjectiveTerm> objTerms = reb.getStrategy().getActiveObjective().getObjectiveTerms();
			for (ObjectiveTerm ot : objTerms) {
				ObjectiveTermValue ov = sol.getObjectiveTermValue(ot);
				// Terms with no computed value in this solution are skipped silently, so the
				// result can hold fewer term rows than the objective defines.
				if (ov == null) {
					continue;
				}
				// For example, an initial term value of 2,000 against an account reference size of
				// 1,000,000 gives 0.002. A final value of 1,500 against a rebalancing reference
				// size of 1,000,000 gives 0.0015, and the change is -0.0005. The term's weight
				// passes through unchanged.
				double initialValue = ov.getInitialValue() / initialRefValue;
				double finalValue = ov.getFinalValue() / finalRefValue;
				ObjectiveOutputRO objRo = new ObjectiveOutputRO(ot.getIdentity(), initialValue, finalValue,
						finalValue - initialValue, ov.getWeight());
				objRoSet.add(objRo);
			}
			
			// The total rows carry a null weight because they cover the objective as a whole
			// rather than one term.
			double initTotalWOPenalty = sol.getInitialObjectiveValue() / initialRefValue;
			double finalTotalWOPenalty = sol.getFinalObjectiveValue() / finalRefValue;
			ObjectiveOutputRO totalWOPenalty = new ObjectiveOutputRO("Total (excluding penalties)", initTotalWOPenalty, finalTotalWOPenalty, finalTotalWOPenalty - initTotalWOPenalty, null);
			objRoSet.add(totalWOPenalty);
			// Only a final value exists for the penalty-inclusive total, so its initial value and
			// change are left null.
			double finalTotalIncPenalty = sol.getFinalObjectiveValueIncludingPenalty() / finalRefValue;
			ObjectiveOutputRO totalIncPenalty = new ObjectiveOutputRO("Total (including penalties)", null, finalTotalIncPenalty, null, null);
			objRoSet.add(totalIncPenalty);			
			// The theoretical best bound row is added only when the solution reports one. It is
			// normalised with the final reference size like the other final values.
			if (sol.hasBestObjectiveBound()) {
				ObjectiveOutputRO bestBound = new ObjectiveOutputRO("Theoretical Best Bound", null, sol.getBestObjectiveBound() / finalRefValue, null, null);
				objRoSet.add(bestBound);			
			}
		}
		return objRoSet;
	}
	
	/**
	 * Returns a new set, which is empty when SolverUtils yields no constraints. useMap is handed
	 * to SolverUtils unchanged. Each generic constraint is copied field by field into the
	 * data-layer type in this order: name, type, unit, initial, final, applied min, applied max,
	 * violation and hard violation.
	 */
	public static ConstraintOutputROSet populateOuputConstraints(Rebalancing reb,
			RebalancingSolution sol, String useMap) {
		ConstraintOutputROSet result = new ConstraintOutputROSet();
		
		// All constraint evaluation happens in SolverUtils; this method only converts its output.
		Set<GenericConstraintOutputRO> outputConstraints = SolverUtils.populateOutputConstraints(reb, sol, useMap);
		
		for (GenericConstraintOutputRO ro : outputConstraints) {
			ConstraintOutputRO constraint = new ConstraintOutputRO(ro.getName(), ro.getType(), ro.getUnit(), ro.getInitialValue(), ro.getFinalValue(), ro.getAppliedMin(), ro.getAppliedMax(), ro.getViolation(), ro.getHardViolation());
			
			// Selection data is optional. When present it is converted into its own set and
			// attached. Only one level is copied, because the nested entries are converted without
			// their own selection data.
			Set<GenericConstraintOutputRO> selectionData = ro.getSelectionData();
			if (selectionData != null) {
				ConstraintOutputROSet selectionDataRoSet = new ConstraintOutputROSet();
				for (GenericConstraintOutputRO sdRo : selectionData) {
					selectionDataRoSet.add(new ConstraintOutputRO(sdRo.getName(), sdRo.getType(), sdRo.getUnit(), sdRo.getInitialValue(), sdRo.getFinalValue(), sdRo.getAppliedMin(), sdRo.getAppliedMax(), sdRo.getViolation(), sdRo.getHardViolation()));
				}
				constraint.setSelectionData(selectionDataRoSet);
			}
			
			result.add(constraint);
		}
		
		return result;
	}
	
	/**
	 * Returns null when the solution has no infeasibility cause at all, or when neither cause
	 * converts to a data-layer object. Otherwise both converted causes go into one result, and one
	 * of them may be null. reb and sol are dereferenced first, so neither may be null.
	 */
	public static InfeasibilityCauseRO populateInfeasibility(Rebalancing reb, RebalancingSolution sol, String useMap) {		
		Workspace ws = reb.getWorkspace();
		InfeasibilityExplanation cause1 = sol.getInfeasibilityCause1();
		InfeasibilityExplanation cause2 = sol.getInfeasibilityCause2();
		
		if(cause1==null && cause2 == null){
			return null;
		}
		// One converter is created for each call and used for both causes.
		InfeasibilityCauseConverter icConverter = new InfeasibilityCauseConverter();
		InfeasibilityTreeNode causeNode1 = icConverter.convertCause(cause1);
		InfeasibilityTreeNode causeNode2 = icConverter.convertCause(cause2);
		// The workspace and useMap are passed on so each tree node can be turned into an
		// InfeasibilityRO. The second cause is converted even when the first yields nothing.
		InfeasibilityRO causeRo1 = InfeasibilityTreeNode.getInfeasibilityRo(causeNode1, ws, useMap);
		InfeasibilityRO causeRo2 = InfeasibilityTreeNode.getInfeasibilityRo(causeNode2, ws, useMap);
		
		// A cause that exists but converts to null counts as absent here.
		if(causeRo1 == null && causeRo2 == null){
			return null;
		}
		
		InfeasibilityCauseRO causeRo = new InfeasibilityCauseRO(causeRo1,causeRo2);
		return causeRo;
	}
	
	/**
	 * Stores value in map under key as a string when its type is one of those handled. Otherwise
	 * the map is left untouched, including when value is null, since instanceof is false for null.
	 * Doubles, integers and booleans use toString, so 0.25 becomes "0.25", 3 becomes "3" and true
	 * becomes "true". A put replaces any earlier entry under the same key.
	 */
	public static void populateOptimizationTaskSettings(Map<String, Object> map, Object value,
			String key) {
		if (value instanceof Double) {
			Double doubleValue = (Double) value;
			if (doubleValue != null) {
				map.put(key, doubleValue.toString());
			}
		} else if (value instanceof Integer) {
			Integer intValue = (Integer) value;
			if (intValue != null) {
				map.put(key, intValue.toString());
			}
		} else if (value instanceof String) {
			String strValue = (String) value;
			// Blank strings, including whitespace-only ones, are skipped, so they never replace an
			// existing entry under key.
			if (StringUtils.isNotBlank(strValue)) {
				map.put(key, strValue);
			}
		} else if (value instanceof Boolean) {
			Boolean booleanValue = (Boolean) value;
			if (booleanValue != null) {
				map.put(key, booleanValue.toString());
			}
		} else if (value instanceof Map) {
			Map<String, String> mapValue = (Map<String, String>) value;
			if (mapValue != null) {
				map.put(key, mapValue.get("url"));
			}
		}
	}
}
