package com.bravivex.portfolioprecision.modelutils.strategy;

import com.google.common.collect.Lists;

import java.util.List;

/**
 * Utility Class containing the objects enum of all constraintInterface types defined in PP Toolkit.
 */
public enum ConstraintType {
	/**
	 * Defines the minimum and maximum allowed holdings at the end of trading. I.e., The holdings of the assets,
	 * currencies, names, and groups in the final portfolio must be within a certain range.
	 */
	LIMIT_HOLDING("LIMIT_HOLDING", "LimitHoldingConstraint"),
	/**
	 * Defines the minimum and maximum allowed holdings at the end of trading for long positions. I.e., The holdings of
	 * the assets, currencies, names, and groups in the final portfolio must be within a certain range when the value of
	 * the position is positive (long position)
	 */
	LIMIT_LONG_HOLDING("LIMIT_LONG_HOLDING", "LimitLongHoldingConstraint"),
	/**
	 * Defines the minimum and maximum allowed holdings at the end of trading for short positions. I.e., The holdings of
	 * the assets, currencies, names, and groups in the final portfolio must be within a certain range when the value of
	 * the position is negative (short position)
	 */
	LIMIT_SHORT_HOLDING("LIMIT_SHORT_HOLDING", "LimitShortHoldingConstraint"),
	/**
	 * Defines the minimum and maximum allowed absolute holdings at the end of trading. I.e., The holdings of the
	 * assets, currencies, names, and groups in the final portfolio must be within a certain range. this limit differs
	 * with {@link #LIMIT_HOLDING} as it uses absolute values when evaluating the limit.
	 */
	LIMIT_ABSOLUTE_HOLDING("LIMIT_ABSOLUTE_HOLDING", "LimitAbsoluteHoldingConstraint"),
	/**
	 * Defines the minimum and maximum allowed exposures at the end of trading. I.e., The exposures of the assets,
	 * currencies, names, and groups in the final portfolio must be within a certain range.
	 */
	LIMIT_EXPOSURE("LIMIT_EXPOSURE", "LimitExposureConstraint"),
	/**
	 * Defines the minimum and maximum allowed exposures at the end of trading for long positions. I.e., The exposures
	 * of the assets, currencies, names, and groups in the final portfolio must be within a certain range when the value
	 * of the position is positive (long position)
	 */
	LIMIT_LONG_EXPOSURE("LIMIT_LONG_EXPOSURE", "LimitLongExposureConstraint"),
	/**
	 * Defines the minimum and maximum allowed exposures at the end of trading for short positions. I.e., The exposures
	 * of the assets, currencies, names, and groups in the final portfolio must be within a certain range when the value
	 * of the position is negative (short position)
	 */
	LIMIT_SHORT_EXPOSURE("LIMIT_SHORT_EXPOSURE", "LimitShortExposureConstraint"),
	/**
	 * Defines the minimum and maximum allowed absolute exposures at the end of trading. I.e., The exposures of the
	 * assets, currencies, names, and groups in the final portfolio must be within a certain range. this limit differs
	 * with {@link #LIMIT_EXPOSURE} as it uses absolute values when evaluating the limit.
	 */
	LIMIT_ABSOLUTE_EXPOSURE("LIMIT_ABSOLUTE_EXPOSURE", "LimitAbsoluteExposureConstraint"),

	/**
	 * Several constants share a line, but each keeps its own place in declaration order.
	 */
	LIMIT_BUY("LIMIT_BUY", "LimitBuyConstraint"), LIMIT_SELL("LIMIT_SELL", "LimitSellConstraint"), LIMIT_SHORTSELL(
			"LIMIT_SHORTSELL", "LimitShortSellConstraint"),

	/**
	 * Defines the minimum and maximum allowed holdings of names in the final portfolio. I.e., The sum of the holdings
	 * of all the names of assets, currencies, names, and/or groups in the final portfolio must be within a certain
	 * range.
	 */
	LIMIT_NAMES("LIMIT_NAMES", "LimitNamesConstraint"),
	LIMIT_LONG_NAMES("LIMIT_LONG_NAMES", "LimitLongNamesConstraint"),
	LIMIT_LONG_SHORT_RATIO("LIMIT_LONG_SHORT_RATIO", "LimitLongShortRatioConstraint"),
	LIMIT_SHORT_NAMES("LIMIT_SHORT_NAMES", "LimitShortNamesConstraint"),
	LIMIT_NUM_BUY_TRADES("LIMIT_NUM_BUY_TRADES", "LimitNumBuyTradesConstraint"),
	LIMIT_NUM_SELL_TRADES("LIMIT_NUM_SELL_TRADES", "LimitNumSellTradesConstraint"),

	/**
	 * Defines the minimum and maximum allowed trade sizes.
	 */
	LIMIT_TRADE("LIMIT_TRADE", "LimitTradeConstraint"), LIMIT_TURNOVER("LIMIT_TURNOVER", "LimitTurnoverConstraint"),
	LIMIT_TRANSACTION_COST("LIMIT_TRANSACTION_COST", "LimitTransactionCostConstraint"),
	LIMIT_MODEL_DEVIATION("LIMIT_MODEL_DEVIATION", "LimitModelDeviationConstraint"),
	LIMIT_NUM_TRADES("LIMIT_NUM_TRADES", "LimitNumTradesConstraint"), LIMIT_ALMOST_LONG_TERM_GAINS(
			"LIMIT_ALMOST_LONG_TERM_GAINS", "LimitAlmostLongTermGainsConstraint"),
	LIMIT_MINIMUM_HOLDING_PERIOD("LIMIT_MINIMUM_HOLDING_PERIOD", "LimitMinimumHoldingPeriodConstraint"),

	/**
	 * Defines the minimum size a trade must be if it is bought or sold, or none at all. In other words, for every asset
	 * to trade, the trade size must be zero (no trade), or larger than a certain threshold value if it is bought
	 */
	THRESHOLD_TRADE("THRESHOLD_TRADE", "ThresholdTradeConstraint"),

	/**
	 * Defines the minimum size a trade must be if it is bought, or none at all.
	 */
	THRESHOLD_BUY_TRADE("THRESHOLD_BUY_TRADE", "ThresholdBuyTradeConstraint"),
	/**
	 * Defines the minimum size a trade must be if it is sold, or none at all.
	 */
	THRESHOLD_SELL_TRADE("THRESHOLD_SELL_TRADE", "ThresholdSellTradeConstraint"),

	THRESHOLD_HOLDING("THRESHOLD_HOLDING", "ThresholdHoldingConstraint"),
	THRESHOLD_LONG_HOLDING("THRESHOLD_LONG_HOLDING", "ThresholdLongHoldingConstraint"),
	THRESHOLD_SHORT_HOLDING("THRESHOLD_SHORT_HOLDING", "ThresholdShortHoldingConstraint"),
	LIMIT_WEIGHTED_AVG_HOLDING("LIMIT_WEIGHTED_AVG_HOLDING", "LimitWeightedAvgConstraint"),

	/**
	 * Defines how much money may be spent or received during trading.
	 */
	BUDGET("BUDGET", "BudgetConstraint"),
	AFTER_TRANSACTION_COST_BUDGET("AFTER_TRANSACTION_COST_BUDGET", "AfterTransactionCostBudgetConstraint"),
	LIMIT_TAX_LIABILITY("LIMIT_TAX_LIABILITY", "LimitTaxLiabilityConstraint"),
	LIMIT_NET_TAX_LOSSES("LIMIT_NET_TAX_LOSSES", "LimitNetTaxLossesConstraint"),
	LIMIT_NET_TAX_GAINS("LIMIT_NET_TAX_GAINS", "LimitNetTaxGainsConstraint"),
	LIMIT_CUSTOM_NET_TAX_GAINS("LIMIT_CUSTOM_NET_TAX_GAINS", "LimitCustomNetTaxGainsConstraint"),
	LIMIT_GROSS_TAX_LOSSES("LIMIT_GROSS_TAX_LOSSES", "LimitGrossTaxLossesConstraint"),
	LIMIT_GROSS_TAX_GAINS("LIMIT_GROSS_TAX_GAINS", "LimitGrossTaxGainsConstraint"),

	/**
	 * Defines how high the risk of the final portfolio is allowed to be.
	 */
	LIMIT_TOTAL_RISK("LIMIT_TOTAL_RISK", "LimitTotalRiskConstraint"), ROBUST("ROBUST", "RobustConstraint"), PROBABILISTIC(
			"PROBABILISTIC", "ProbabilisticConstraint"),

	/**
	 * Defines a budget constraint on the risk of the portfolio for each asset, relative to the total portfolio risk.
	 * The risk contribution of an asset to a benchmark is defined as the normalized derivative w.r.t the asset's
	 * weight.
	 */
	LIMIT_RELATIVE_MARGINAL_CONTRIBUTION_TO_RISK("LIMIT_RELATIVE_MARGINAL_CONTRIBUTION_TO_RISK",
			"LimitRelativeMarginalContributionToRiskConstraint"),

	LOGICAL_OR("LOGICAL_OR", "LogicalORConstraint"), GENERIC("GENERIC", "GenericConstraint"),
	LIMIT_ISSUER_HOLDING("LIMIT_ISSUER_HOLDING", "LimitIssuerHoldingConstraint"),
	LIMIT_ISSUER_EXPOSURE("LIMIT_ISSUER_EXPOSURE", "LimitIssuerExposureConstraint"),
	LIMIT_ISSUER_TRADES("LIMIT_ISSUER_TRADES", "LimitIssuerTradesConstraint"),

	/**
	 * Defines the minimum and maximum allowed shortfall in the final portfolio. The shortfall includes transaction costs
	 * and market impact costs (with the assumption that only residual shortfall can be caputred in the base portfolio)
	 */
	LIMIT_GS_SHORTFALL("LIMIT_GS_SHORTFALL", "LimitClientShortfallConstraint"),
	LIMIT_TAX_GENERIC("LIMIT_TAX_GENERIC", "LimitTaxGenericConstraint"),

	/**
	 * The lone semicolon closes the constant list. New constants go above it, and their place in
	 * the list is the order getConstraintTypes returns.
	 */
	;

	/**
	 * The name is what toString returns and what getConstraintType matches against. For every
	 * constant it equals the constant's own Enum name. The description is a class-style label, not
	 * prose.
	 */
	ConstraintType(String name, String description) {
		this.name = name;
		this.description = description;
	}

	/**
	 * Returns a new mutable list on every call, in declaration order, so callers may sort or trim
	 * it without affecting other callers.
	 */
	public static List<ConstraintType> getConstraintTypes() {
		return Lists.newArrayList(ConstraintType.class.getEnumConstants());
	}

	/**
	 * Case-insensitive linear search over the name strings, so "limit_holding" and "LIMIT_HOLDING"
	 * both resolve to LIMIT_HOLDING. A null or unknown name matches nothing, and
	 * IllegalArgumentException is thrown rather than null returned.
	 */
	public static ConstraintType getConstraintType(String name) {
		for (ConstraintType t : getConstraintTypes()) {
			// Compares against toString, so any change to toString or to the name arguments
			// changes which strings this lookup accepts.
			if (t.toString().equalsIgnoreCase(name)) {
				return t;
			}
		}
		throw new IllegalArgumentException("Invalid Constraint type. Cannot find [" + name + "]");
	}

	/**
	 * Overrides Enum's default to return the name field. Because every name argument equals its
	 * constant's name, the visible text is the same either way.
	 */
	public String toString() {
		return getName();
	}

	public String getName() {
    	return name;
    }

	public String getDescription() {
    	return description;
    }

	/**
	 * Both fields are assigned only in the constructor and have no setters, so each constant's
	 * strings stay fixed.
	 */
	private String name;
	private String description;
}
