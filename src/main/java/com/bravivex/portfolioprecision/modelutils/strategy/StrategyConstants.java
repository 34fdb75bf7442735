/*
 * Collects string constants for keys and type tokens used by strategy models, plus two static
 * helpers: one builds the error text for a reference that cannot be resolved, the other takes the
 * first element of a string collection. Nothing here holds mutable state, so the helpers can be
 * called in any order.
 */
package com.bravivex.portfolioprecision.modelutils.strategy;

import com.google.common.collect.Lists;

import java.util.Collection;

/**
 * Constants shared across strategy model implementations
 */
public class StrategyConstants {
	/**
	 * The lower-case hyphenated values from here down to the tax coefficient keys form one family
	 * of key strings; changing a value, even only its case, changes the exact text that every
	 * reader of the constant matches against.
	 */
	public static final String OBJECTIVE_TERM_ID = "objective-term-id";
	public static final String DEFAULT_WEIGHT = "default-weight";
	public static final String ALPHA_GROUP = "alpha-group";
	public static final String BENCHMARK_REF = "benchmark-ref";
	public static final String RISKMODEL_REF = "riskmodel-ref";
	public static final String RISK_UNCERTAINTY_MODEL_REF = "risk-uncertainty-model-ref";
	public static final String ALPHAUNCERTAINTYMODEL_REF = "alpha-uncertainty-model-ref";
	public static final String KAPPA = "kappa";
	public static final String FACTOR_WEIGHT = "factor-weight";
	public static final String BUY_MARKET_IMPACT_GROUP = "buy-market-impact-group";
	public static final String SELL_MARKET_IMPACT_GROUP = "sell-market-impact-group";
	public static final String GENERIC_MARKET_IMPACT_GROUP = "generic-market-impact-group";
	public static final String WEIGHT_ON_BUYS = "weight-on-buys";
	public static final String WEIGHT_ON_SELLS = "weight-on-sells";
	public static final String BUY_GROUP_REF = "buy-group-ref";
	public static final String SELL_GROUP_REF = "sell-group-ref";
	public static final String MARKET_IMPACT_TYPE = "market-impact-type";
	public static final String WEIGHTED = "weighted";
	public static final String SET_REF = "set-ref";
	public static final String BUY_SET_REF = "buy-set-ref";
	public static final String SELL_SET_REF = "sell-set-ref";
	public static final String SPECIFIC_WEIGHT = "specific-weight";
	public static final String GROUP_REF= "group-ref";	
	public static final String BASE_SET= "base-set";
	/**
	 * The constant's name and its string differ, so search for the string itself when tracing
	 * which input supplies this key.
	 */
	public static final String GS_SHORTFALL_MODEL_REF= "gssmodel-ref";	
	public static final String QUALIFICATION= "qualification";
	public static final String PERIOD= "period";
	public static final String RISKMODEL_METAGROUP_REF= "riskmodel-metagroup-factor";
	public static final String RISKMODEL_GROUP_REF= "riskmodel-group-factor";
	/**
	 * These five values are capitalised plural words, a different naming style from the hyphenated
	 * keys above, so code built around one family's format will not match the other.
	 */
	public static final String GROUPS= "Groups";
	public static final String METAGROUPS= "Metagroups";
	public static final String BENCHMARKS= "Benchmarks";
	public static final String ACCOUNTS= "Accounts";
	public static final String RISKMODELS= "RiskModels";
	/**
	 * The four tax coefficient keys end in -coeff while the constant names speak of rates; search
	 * by the string value when tracing where they are read.
	 */
	public static final String LONG_TERM_GAIN_RATE = "ltg-coeff";
	public static final String LONG_TERM_LOSS_RATE = "ltl-coeff";
	public static final String SHORT_TERM_GAIN_RATE = "stg-coeff";
	public static final String SHORT_TERM_LOSS_RATE = "stl-coeff";


	/**
	 * From here on, each value is an upper-case token that equals its constant's name, except
	 * ROBUST_OBJECTIVE and ROBUST_CONSTRAINT, which both hold ROBUST.
	 */
	public static final String EXPECTED_RETURN = "EXPECTED_RETURN";
	public static final String GS_SHORTFALL = "GS_SHORTFALL";		
	public static final String GENERIC_MARKET_IMPACT= "GENERIC_MARKET_IMPACT";		
	public static final String MARKET_IMPACT= "MARKET_IMPACT";		

	public static final String RISK = "RISK";
	/**
	 * Holds the same text as ROBUST_CONSTRAINT, so comparing a token's string alone cannot say
	 * which of the two was meant; the surrounding context has to decide.
	 */
	public static final String ROBUST_OBJECTIVE = "ROBUST";
	public static final String TAX_GAINS = "TAX_GAINS";
	public static final String CUSTOM_NET_TAX_GAINS = "CUSTOM_NET_TAX_GAINS";
	public static final String TAX_LIABILITY = "TAX_LIABILITY";
	public static final String TAX_GENERIC = "TAX_GENERIC";
	public static final String TRANSACTION_COST = "TRANSACTION_COST";
	public static final String VARIANCE = "VARIANCE";
	public static final String LINEAR = "LINEAR";
	public static final String LINEAR_LONG = "LINEAR_LONG";
	public static final String LINEAR_SHORT = "LINEAR_SHORT";
	public static final String LINEAR_BUY = "LINEAR_BUY";
	public static final String LINEAR_SELL = "LINEAR_SELL";
	public static final String LINEAR_TRANSACTION_COST = "LINEAR_TRANSACTION_COST";
	public static final String LINEAR_SHORTSELL = "LINEAR_SHORTSELL";
	public static final String FIXED_CHARGE_TRANSACTION_COST = "FIXED_CHARGE_TRANSACTION_COST";
	public static final String FIXED_CHARGE_BUY_COST = "FIXED_CHARGE_BUY_COST";
	public static final String FIXED_CHARGE_SELL_COST = "FIXED_CHARGE_SELL_COST";
	public static final String LIMIT_HOLDING = "LIMIT_HOLDING";
	public static final String LIMIT_LONG_HOLDING = "LIMIT_LONG_HOLDING";
	public static final String LIMIT_SHORT_HOLDING = "LIMIT_SHORT_HOLDING";
	public static final String LIMIT_ABSOLUTE_HOLDING = "LIMIT_ABSOLUTE_HOLDING";
	public static final String LIMIT_EXPOSURE = "LIMIT_EXPOSURE";
	public static final String LIMIT_LONG_EXPOSURE = "LIMIT_LONG_EXPOSURE";
	public static final String LIMIT_SHORT_EXPOSURE = "LIMIT_SHORT_EXPOSURE";
	public static final String LIMIT_ABSOLUTE_EXPOSURE = "LIMIT_ABSOLUTE_EXPOSURE";
	public static final String LIMIT_BUY = "LIMIT_BUY";
	public static final String LIMIT_SELL = "LIMIT_SELL";
	public static final String LIMIT_SHORTSELL = "LIMIT_SHORTSELL";
	public static final String LIMIT_NAMES = "LIMIT_NAMES";
	public static final String LIMIT_LONG_NAMES = "LIMIT_LONG_NAMES";
	public static final String LIMIT_LONG_SHORT_RATIO = "LIMIT_LONG_SHORT_RATIO";
	public static final String LIMIT_SHORT_NAMES = "LIMIT_SHORT_NAMES";
	public static final String LIMIT_NUM_BUY_TRADES = "LIMIT_NUM_BUY_TRADES";
	public static final String LIMIT_NUM_SELL_TRADES = "LIMIT_NUM_SELL_TRADES";
	public static final String LIMIT_TRADE = "LIMIT_TRADE";
	public static final String LIMIT_TURNOVER = "LIMIT_TURNOVER";
	public static final String LIMIT_TRANSACTION_COST = "LIMIT_TRANSACTION_COST";
	public static final String LIMIT_MODEL_DEVIATION = "LIMIT_MODEL_DEVIATION";
	public static final String LIMIT_NUM_TRADES = "LIMIT_NUM_TRADES";	
	public static final String LIMIT_ALMOST_LONG_TERM_GAINS = "LIMIT_ALMOST_LONG_TERM_GAINS";
	public static final String LIMIT_MINIMUM_HOLDING_PERIOD = "LIMIT_MINIMUM_HOLDING_PERIOD";
	public static final String THRESHOLD_TRADE = "THRESHOLD_TRADE";
	public static final String THRESHOLD_BUY_TRADE = "THRESHOLD_BUY_TRADE";
	public static final String THRESHOLD_SELL_TRADE = "THRESHOLD_SELL_TRADE";
	public static final String THRESHOLD_HOLDING = "THRESHOLD_HOLDING";
	public static final String THRESHOLD_LONG_HOLDING = "THRESHOLD_LONG_HOLDING";
	public static final String THRESHOLD_SHORT_HOLDING = "THRESHOLD_SHORT_HOLDING";

	public static final String LIMIT_WEIGHTED_AVG_HOLDING = "LIMIT_WEIGHTED_AVG_HOLDING";
	public static final String BUDGET = "BUDGET";
	public static final String AFTER_TRANSACTION_COST_BUDGET = "AFTER_TRANSACTION_COST_BUDGET";
	public static final String LIMIT_TAX_LIABILITY = "LIMIT_TAX_LIABILITY";
	public static final String LIMIT_NET_TAX_LOSSES = "LIMIT_NET_TAX_LOSSES";
	public static final String LIMIT_NET_TAX_GAINS = "LIMIT_NET_TAX_GAINS";
	public static final String LIMIT_GROSS_TAX_LOSSES = "LIMIT_GROSS_TAX_LOSSES";
	public static final String LIMIT_GROSS_TAX_GAINS = "LIMIT_GROSS_TAX_GAINS";
	public static final String LIMIT_TOTAL_RISK = "LIMIT_TOTAL_RISK";
	/**
	 * Equal to ROBUST_OBJECTIVE by value; see the note there before relying on this string to tell
	 * the two apart.
	 */
	public static final String ROBUST_CONSTRAINT = "ROBUST";
	public static final String PROBABILISTIC = "PROBABILISTIC";
	public static final String LIMIT_RELATIVE_MARGINAL_CONTRIBUTION_TO_RISK = "LIMIT_RELATIVE_MARGINAL_CONTRIBUTION_TO_RISK";
	public static final String LOGICAL_OR = "LOGICAL_OR";
	public static final String GENERIC = "GENERIC";
	public static final String LIMIT_ISSUER_HOLDING = "LIMIT_ISSUER_HOLDING";
	public static final String LIMIT_ISSUER_EXPOSURE = "LIMIT_ISSUER_EXPOSURE";
	public static final String LIMIT_ISSUER_TRADES = "LIMIT_ISSUER_TRADES";
	public static final String LIMIT_GS_SHORTFALL = "LIMIT_GS_SHORTFALL";
	public static final String LIMIT_TAX_GENERIC = "LIMIT_TAX_GENERIC";
	public static final String LIMIT_CUSTOM_NET_TAX_GAINS = "LIMIT_CUSTOM_NET_TAX_GAINS";

		
    
	/**
	 * Only builds and returns the message text for an attribute whose value fails to resolve; it
	 * neither throws nor logs, so the caller decides what to do with the string.
	 */
	public static String handleFatalInvalidReference(final String attribute, final String value){
		// String.format turns a null argument into the text null; for example attribute set-ref
		// and value X give "fatal invalid identity reference for attribute [set-ref], value [X] ",
		// trailing space included.
		return String.format( "fatal invalid identity reference for attribute [%s], value [%s] ", attribute, value);
	}
	
	/** get the first value from the Collection, return null if the collection is not populated. */
	public static String getValue(final Collection<String> values){
		// The whole collection is copied into a new list before index 0 is read, so the first
		// value follows the collection's iteration order: for a list [a, b] it is a, for a HashSet
		// it may be either. A null or empty collection gives null, and so does a collection whose
		// first element is null, so the caller cannot tell those cases apart from the result.
		return ((values != null) && (values.size() > 0)) ?  Lists.newArrayList(values).get(0): null;
	}
    
	

}
