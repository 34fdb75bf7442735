/*
 * Maps optimization constraint objects to ConstraintType values and turns constraint settings into
 * string key/value multimaps. getConstraintType classifies a Constraint by testing its runtime
 * class against two instanceof chains. writeConstraintProperties walks a set of properties, reads
 * each value from a ConstraintProperties object, and formats it through
 * getConstraintSelectionValue, dropping missing or blank results. writeSelectedFactors files each
 * factor name under one of two fixed keys, depending on whether the strategy's workspace knows the
 * name as a metagroup. All methods are static and keep no state between calls.
 */
package com.bravivex.portfolioprecision.modelutils.strategy;

import com.bravivex.portfolioprecision.Unit;
import com.bravivex.portfolioprecision.Workspace;
import com.bravivex.portfolioprecision.optimization.Constraint;
import com.bravivex.portfolioprecision.optimization.constraints.AfterTransactionCostBudgetConstraint;
import com.bravivex.portfolioprecision.optimization.constraints.BudgetConstraint;
import com.bravivex.portfolioprecision.optimization.constraints.ConstraintProperties;
import com.bravivex.portfolioprecision.optimization.constraints.ConstraintProperties.Property;
import com.bravivex.portfolioprecision.optimization.constraints.GenericConstraint;
import com.bravivex.portfolioprecision.optimization.constraints.LimitAbsoluteExposureConstraint;
import com.bravivex.portfolioprecision.optimization.constraints.LimitAbsoluteHoldingConstraint;
import com.bravivex.portfolioprecision.optimization.constraints.LimitAlmostLongTermGainsConstraint;
import com.bravivex.portfolioprecision.optimization.constraints.LimitBuyConstraint;
import com.bravivex.portfolioprecision.optimization.constraints.LimitCustomNetTaxGainsConstraint;
import com.bravivex.portfolioprecision.optimization.constraints.LimitExposureConstraint;
import com.bravivex.portfolioprecision.optimization.constraints.LimitGSShortfallConstraint;
import com.bravivex.portfolioprecision.optimization.constraints.LimitGrossTaxGainsConstraint;
import com.bravivex.portfolioprecision.optimization.constraints.LimitGrossTaxLossesConstraint;
import com.bravivex.portfolioprecision.optimization.constraints.LimitHoldingConstraint;
import com.bravivex.portfolioprecision.optimization.constraints.LimitIssuerExposureConstraint;
import com.bravivex.portfolioprecision.optimization.constraints.LimitIssuerHoldingConstraint;
import com.bravivex.portfolioprecision.optimization.constraints.LimitIssuerTradesConstraint;
import com.bravivex.portfolioprecision.optimization.constraints.LimitLongExposureConstraint;
import com.bravivex.portfolioprecision.optimization.constraints.LimitLongHoldingConstraint;
import com.bravivex.portfolioprecision.optimization.constraints.LimitLongNamesConstraint;
import com.bravivex.portfolioprecision.optimization.constraints.LimitLongShortRatioConstraint;
import com.bravivex.portfolioprecision.optimization.constraints.LimitMinimumHoldingPeriodConstraint;
import com.bravivex.portfolioprecision.optimization.constraints.LimitModelDeviationConstraint;
import com.bravivex.portfolioprecision.optimization.constraints.LimitNamesConstraint;
import com.bravivex.portfolioprecision.optimization.constraints.LimitNetTaxGainsConstraint;
import com.bravivex.portfolioprecision.optimization.constraints.LimitNetTaxLossesConstraint;
import com.bravivex.portfolioprecision.optimization.constraints.LimitNumBuyTradesConstraint;
import com.bravivex.portfolioprecision.optimization.constraints.LimitNumSellTradesConstraint;
import com.bravivex.portfolioprecision.optimization.constraints.LimitNumTradesConstraint;
import com.bravivex.portfolioprecision.optimization.constraints.LimitRelativeMarginalContributionToRiskConstraint;
import com.bravivex.portfolioprecision.optimization.constraints.LimitSellConstraint;
import com.bravivex.portfolioprecision.optimization.constraints.LimitShortExposureConstraint;
import com.bravivex.portfolioprecision.optimization.constraints.LimitShortHoldingConstraint;
import com.bravivex.portfolioprecision.optimization.constraints.LimitShortNamesConstraint;
import com.bravivex.portfolioprecision.optimization.constraints.LimitShortSellConstraint;
import com.bravivex.portfolioprecision.optimization.constraints.LimitTaxLiabilityConstraint;
import com.bravivex.portfolioprecision.optimization.constraints.LimitTotalRiskConstraint;
import com.bravivex.portfolioprecision.optimization.constraints.LimitTradeConstraint;
import com.bravivex.portfolioprecision.optimization.constraints.LimitTransactionCostConstraint;
import com.bravivex.portfolioprecision.optimization.constraints.LimitTurnoverConstraint;
import com.bravivex.portfolioprecision.optimization.constraints.LimitWeightedAvgConstraint;
import com.bravivex.portfolioprecision.optimization.constraints.LogicalOrConstraint;
import com.bravivex.portfolioprecision.optimization.constraints.RobustConstraint;
import com.bravivex.portfolioprecision.optimization.constraints.SelectionConstraint;
import com.bravivex.portfolioprecision.optimization.constraints.ThresholdBuyTradeConstraint;
import com.bravivex.portfolioprecision.optimization.constraints.ThresholdHoldingConstraint;
import com.bravivex.portfolioprecision.optimization.constraints.ThresholdLongHoldingConstraint;
import com.bravivex.portfolioprecision.optimization.constraints.ThresholdSellTradeConstraint;
import com.bravivex.portfolioprecision.optimization.constraints.ThresholdShortHoldingConstraint;
import com.bravivex.portfolioprecision.optimization.constraints.ThresholdTradeConstraint;
import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Multimap;

import java.util.List;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

/**
 * Holds only static methods and no fields, so callers need no instance and calls share nothing.
 */
public class ConvertFromConstraint {

	/**
	 * Returns the ConstraintType for the runtime class of c. Returns null when c matches none of
	 * the listed classes, and also when c is null, since instanceof is false for null.
	 */
	public static ConstraintType getConstraintType(Constraint c) {
		ConstraintType conType = null;

		// Within this chain the first passing test wins. A constraint class that extends a class
		// tested earlier in the chain therefore reports the earlier type, so reordering these
		// tests can change results.
		if (c instanceof LimitAbsoluteHoldingConstraint) {
			conType = ConstraintType.LIMIT_ABSOLUTE_HOLDING;
		} else if (c instanceof LimitExposureConstraint) {
			conType = ConstraintType.LIMIT_EXPOSURE;
		} else if (c instanceof LimitLongExposureConstraint) {
			conType = ConstraintType.LIMIT_LONG_EXPOSURE;
		} else if (c instanceof LimitShortExposureConstraint) {
			conType = ConstraintType.LIMIT_SHORT_EXPOSURE;
		} else if (c instanceof LimitAbsoluteExposureConstraint) {
			conType = ConstraintType.LIMIT_ABSOLUTE_EXPOSURE;
		} else if (c instanceof LimitBuyConstraint) {
			conType = ConstraintType.LIMIT_BUY;
		} else if (c instanceof LimitHoldingConstraint) {
			conType = ConstraintType.LIMIT_HOLDING;
		} else if (c instanceof LimitLongHoldingConstraint) {
			conType = ConstraintType.LIMIT_LONG_HOLDING;
		} else if (c instanceof LimitLongNamesConstraint) {
			conType = ConstraintType.LIMIT_LONG_NAMES;
		} else if (c instanceof LimitLongShortRatioConstraint) {
			conType = ConstraintType.LIMIT_LONG_SHORT_RATIO;
		} else if (c instanceof LimitModelDeviationConstraint) {
			conType = ConstraintType.LIMIT_MODEL_DEVIATION;
		} else if (c instanceof LimitNamesConstraint) {
			conType = ConstraintType.LIMIT_NAMES;
		} else if (c instanceof LimitNetTaxGainsConstraint) {
			conType = ConstraintType.LIMIT_NET_TAX_GAINS;
		} else if (c instanceof LimitCustomNetTaxGainsConstraint) {
			conType = ConstraintType.LIMIT_CUSTOM_NET_TAX_GAINS;
		} else if (c instanceof LimitNetTaxLossesConstraint) {
			conType = ConstraintType.LIMIT_NET_TAX_LOSSES;
		} else if (c instanceof LimitGrossTaxGainsConstraint) {
			conType = ConstraintType.LIMIT_GROSS_TAX_GAINS;
		} else if (c instanceof LimitGrossTaxLossesConstraint) {
			conType = ConstraintType.LIMIT_GROSS_TAX_LOSSES;
		} else if (c instanceof LimitNumBuyTradesConstraint) {
			conType = ConstraintType.LIMIT_NUM_BUY_TRADES;
		} else if (c instanceof LimitNumSellTradesConstraint) {
			conType = ConstraintType.LIMIT_NUM_SELL_TRADES;
		} else if (c instanceof LimitNumTradesConstraint) {
			conType = ConstraintType.LIMIT_NUM_TRADES;
		} else if (c instanceof LimitRelativeMarginalContributionToRiskConstraint) {
			conType = ConstraintType.LIMIT_RELATIVE_MARGINAL_CONTRIBUTION_TO_RISK;
		} else if (c instanceof LimitSellConstraint) {
			conType = ConstraintType.LIMIT_SELL;
		} else if (c instanceof LimitShortSellConstraint) {
			conType = ConstraintType.LIMIT_SHORTSELL;
		} else if (c instanceof LimitShortHoldingConstraint) {
			conType = ConstraintType.LIMIT_SHORT_HOLDING;
		} else if (c instanceof LimitShortNamesConstraint) {
			conType = ConstraintType.LIMIT_SHORT_NAMES;
		} else if (c instanceof LimitTaxLiabilityConstraint) {
			conType = ConstraintType.LIMIT_TAX_LIABILITY;
		} else if (c instanceof LimitTotalRiskConstraint) {
			conType = ConstraintType.LIMIT_TOTAL_RISK;
		} else if (c instanceof LimitTradeConstraint) {
			conType = ConstraintType.LIMIT_TRADE;
		} else if (c instanceof LimitTurnoverConstraint) {
			conType = ConstraintType.LIMIT_TURNOVER;
		} else if (c instanceof ThresholdBuyTradeConstraint) {
			conType = ConstraintType.THRESHOLD_BUY_TRADE;
		} else if (c instanceof ThresholdSellTradeConstraint) {
			conType = ConstraintType.THRESHOLD_SELL_TRADE;
		} else if (c instanceof ThresholdTradeConstraint) {
			conType = ConstraintType.THRESHOLD_TRADE;
		} else if (c instanceof ThresholdLongHoldingConstraint) {
			conType = ConstraintType.THRESHOLD_LONG_HOLDING;
		} else if (c instanceof ThresholdShortHoldingConstraint) {
			conType = ConstraintType.THRESHOLD_SHORT_HOLDING;
		} else if (c instanceof ThresholdHoldingConstraint) {
			conType = ConstraintType.THRESHOLD_HOLDING;
		} else if (c instanceof LimitWeightedAvgConstraint) {
			conType = ConstraintType.LIMIT_WEIGHTED_AVG_HOLDING;

		} else if (c instanceof RobustConstraint) {
			conType = ConstraintType.ROBUST;
		} else if (c instanceof LimitTransactionCostConstraint) {
			conType = ConstraintType.LIMIT_TRANSACTION_COST;
		} else if (c instanceof LimitGSShortfallConstraint) {
			conType = ConstraintType.LIMIT_GS_SHORTFALL;
		}

		// a match in this second chain overrides any result of the chain above
		if (c instanceof LogicalOrConstraint) {
			conType = ConstraintType.LOGICAL_OR;
		} else if (c instanceof GenericConstraint) {
			conType = ConstraintType.GENERIC;
		} else if (c instanceof BudgetConstraint) {
			conType = ConstraintType.BUDGET;
		} else if (c instanceof LimitIssuerHoldingConstraint) {
			conType = ConstraintType.LIMIT_ISSUER_HOLDING;
		} else if (c instanceof LimitIssuerExposureConstraint) {
			conType = ConstraintType.LIMIT_ISSUER_EXPOSURE;
		} else if (c instanceof LimitIssuerTradesConstraint) {
			conType = ConstraintType.LIMIT_ISSUER_TRADES;
		} else if (c instanceof LimitAlmostLongTermGainsConstraint) {
			conType = ConstraintType.LIMIT_ALMOST_LONG_TERM_GAINS;
		} else if (c instanceof LimitMinimumHoldingPeriodConstraint) {
			conType = ConstraintType.LIMIT_MINIMUM_HOLDING_PERIOD;
		} else if (c instanceof AfterTransactionCostBudgetConstraint) {
			conType = ConstraintType.AFTER_TRANSACTION_COST_BUDGET;
		}

		// Null here means neither chain matched; callers get null rather than an exception and
		// must handle it.
		return conType;
	}

	/**
	 * Builds a multimap from property name to formatted value for each property in props that has
	 * a value in propValues. Entries follow the iteration order of props. A property is left out
	 * if its value is null, if its class is not one getConstraintSelectionValue handles, or if its
	 * name or text is blank. useIntegers is passed through so Double values are written rounded.
	 * An empty props yields an empty multimap.
	 */
	public static Multimap<String, String> writeConstraintProperties(Set<Property> props, ConstraintProperties propValues,
			boolean useIntegers) {
		String key, value;
		Multimap<String, String> myMultimap = ArrayListMultimap.create();

		for (Property prop : props) { // get key,value for the property object
			// A null value means the property is unset for this constraint, and it is skipped
			// without an entry.
			Object obj = propValues.getProperty(prop); // value object
			if (obj != null) {
				value = getConstraintSelectionValue(useIntegers, prop, obj);
				// only include key & value in multimap if neither is blank
				if (StringUtils.isNoneBlank(prop.toString(), value)) {
					// prop.toString() serves as the key. ArrayListMultimap keeps duplicate keys,
					// so two properties with the same text would both be stored under that one
					// key.
					key = prop.toString();
					myMultimap.put(key, value);
				}
			}
		}
		return myMultimap;
	}

	/**
	 * Formats obj as text according to the value class declared by prop, not obj's own runtime
	 * class. obj must therefore be an instance of that class, or the cast throws
	 * ClassCastException. Returns null for any value class not listed here.
	 */
	public static String getConstraintSelectionValue(boolean useIntegers, Property prop, Object obj) {
		String value = null;
		// Branches compare Class objects with ==, so only an exact class match selects one; a
		// subclass of a listed type falls through to null.
		Class<?> cl = prop.getValueClass();
		if (cl == String.class) { // get selection value
			value = (String) obj;
		} else if (cl == Double.class) {
			if (useIntegers) {
				// Math.round rounds half up to a long, so 2.5 becomes "3", -2.5 becomes "-2" and
				// 7.49 becomes "7"; no decimal point is written.
				value = Long.toString(Math.round((Double) obj));
			} else {
				// Double.toString always includes a fractional part, so 3.0 is written as "3.0"
				// rather than "3".
				value = ((Double) obj).toString();
			}
		} else if (cl == Integer.class) {
			value = ((Integer) obj).toString();
		} else if (cl == Boolean.class) {
			value = Boolean.toString((Boolean) obj);
		} else if (cl == Constraint.PenaltyType.class) {
			value = ((Constraint.PenaltyType) obj).toString();
		} else if (cl == Constraint.Scope.class) {
			value = ((Constraint.Scope) obj).toString();
		} else if (cl == Unit.class) {
			value = ((Unit) obj).toString();
		}
		// A null result flows back to writeConstraintProperties, where isNoneBlank rejects it and
		// the property is omitted.
		return value;
	}

	/**
	 * Builds a multimap that files each name in selectedfactors under one of two fixed keys,
	 * keeping list order within each key. A repeated name produces a repeated entry, and an empty
	 * list yields an empty multimap.
	 */
	public static Multimap<String, String> writeSelectedFactors(SelectionConstraint sc, List<String> selectedfactors) {
		String key;

		// The workspace is reached through the constraint's strategy, so sc must already belong to
		// a strategy that has a workspace before this is called.
		Workspace ws = sc.getStrategy().getWorkspace();
		Multimap<String, String> myMultimap = ArrayListMultimap.create();
		for (String selectedfactor : selectedfactors) {
			// A name the workspace resolves as a metagroup gets the metagroup key. Every other
			// name, including one the workspace does not know at all, falls back to the group key.
			if (ws.getMetagroup(selectedfactor) != null) {
				key = "riskmodel-metagroup-factor";
			} else {
				key = "riskmodel-group-factor";
			}
			myMultimap.put(key, selectedfactor);
		}
		return myMultimap;
	}
}
