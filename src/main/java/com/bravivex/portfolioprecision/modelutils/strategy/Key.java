/*
 * Pairs each strategy setting's hyphenated model key with its camel-case web key and translates
 * names in either direction. Each constant stores both strings. The two static lookups scan the
 * constants in declaration order, compare case-insensitively, and return the counterpart of the
 * first match. A name that matches no constant is returned unchanged and null maps to null, so
 * callers can translate any key without knowing whether it is registered.
 */
package com.bravivex.portfolioprecision.modelutils.strategy;

import com.google.common.collect.Lists;

import java.util.List;

public enum Key {
    /**
     * The first argument is the model key and the second the web key, so GRANDFATHER_BOUNDS has
     * model key "grandfather-bounds" and web key "grandfatherBounds"; several constants such as
     * KAPPA use the same text for both.
     */
    GRANDFATHER_BOUNDS("grandfather-bounds", "grandfatherBounds"),
    BASE_SET("base-set", "baseSetName"),
    KAPPA("kappa", "kappa"),
    MAX("max", "max"),
    MAX_VIOLATION("max-violation", "maxViolation"),
    MIN("min", "min"),
    PENALTY("penalty", "penalty"),
    PENALTY_TYPE("penalty-type", "penaltyType"),
    WEIGHT("weight", "weight"),
    TEXT("text", "text"),
    WEIGHTED("weighted", "weighted"),
    UNIT("unit", "unit"),
    SCOPE("scope", "scope"),

    BENCHMARK_REF("benchmark-ref", "benchmarkName"),
    BUY_ATTR_REF("buy-attr-ref", "buyAttributeName"),
    SELL_ATTR_REF("sell-attr-ref", "sellAttributeName"),

    AUM_REF("alpha-uncertainty-model-ref", "alphaUncertaintyModelName"),
    RISKMODEL_REF("riskmodel-ref", "riskModelName"),
    GSS_MODEL_REF("gssmodel-ref", "gssModelName"),

    RISK_UNCERTAINTY_MODEL_REF("risk-uncertainty-model-ref", "riskUncertaintyModelName"),
    EXCLUDE_CAP_GAINS("exclude-cap-gains", "excludeCapGains"),
    INCLUDE_SHORT_TERM("include-short-term", "includeShortTerm"),
    INCLUDE_LONG_TERM("include-long-term", "includeLongTerm"),

    FACTOR_WEIGHT("factor-weight", "factorWeight"),
    SPECIFIC_WEIGHT("specific-weight", "specificWeight"),

    USE_BUDGET_VALUE("use-budget-value", "useBudgetValue"),

    ISSUER_THRESHOLD("issuer-threshold", "issuerThreshold"),
    ISSUER_TOTAL_MAX("issuer-total-max", "issuerTotalMax"),
    ISSUER_METAGROUP("issuer-metagroup", "issuerMetagroup"),
    SINGLE_ISSUE_SET("single-issue-set", "singleIssueSet"),

    MIN_GROUP_REF("min-group-ref", "minGroupName"),
    MAX_GROUP_REF("max-group-ref", "maxGroupName"),
    MIN_METAGROUP_REF("min-metagroup-ref", "minMetagroupName"),
    MAX_METAGROUP_REF("max-metagroup-ref", "maxMetagroupName"),

    QUALIFICATION("qualification", "qualification"),
    PERIOD("period", "period"),
    NUM_OF_DAYS("num-of-days", "numOfDays"),
    GROUP_REF("group-ref", "groupName"),

    BUY_GROUP_REF("buy-group-ref", "buyGroupName"),
    SELL_GROUP_REF("sell-group-ref", "sellGroupName"),
    SET_REF("set-ref", "setName"),
    BUY_SET_REF("buy-set-ref", "buySetName"),
    SELL_SET_REF("sell-set-ref", "sellSetName"),

    ALPHA_GROUP("alpha-group", "alphaGroupName"),
    BETA_GROUP("beta-group", "betaGroupName"),

    BUY_MARKET_IMPACT_GROUP("buy-market-impact-group", "buyMarketImpactGroupName"),
    SELL_MARKET_IMPACT_GROUP("sell-market-impact-group", "sellMarketImpactGroupName"),
    GENERIC_MARKET_IMPACT_GROUP("generic-market-impact-group", "genericMarketImpactGroupName"),
    WEIGHT_ON_BUYS("weight-on-buys", "weightOnBuys"),
    WEIGHT_ON_SELLS("weight-on-sells", "weightOnSells"),
    MARKET_IMPACT_TYPE("market-impact-type", "marketImpactType"),

    RISKMODEL_METAGROUP_REF("riskmodel-metagroup-factor", "riskModelMetagroupFactorName"),
    RISKMODEL_GROUP_REF("riskmodel-group-factor", "riskModelGroupFactorName"),

    FILE_NAME("file-name", "fileName"),
    FILE_DELIMITER("file-delimiter", "fileDelimiter"),
    FILE_ASSETMAP_ID("file-assetmap-id", "fileAssetMapId"),

    LONG_TERM_GAIN_TAXRATE("ltg-coeff", "ltgCoeff"),
    LONG_TERM_LOSS_TAXRATE("ltl-coeff", "ltlCoeff"),
    SHORT_TERM_GAIN_TAXRATE("stg-coeff", "stgCoeff"),
    SHORT_TERM_LOSS_TAXRATE("stl-coeff", "stlCoeff"),

    ;

    /**
     * Declared in the opposite order to the constructor parameters; the constructor assigns by
     * name, so the field order has no effect on which string is which.
     */
    private final String webKey;
    private final String modelKey;

    private Key(String modelKey, String webKey) {
        this.modelKey = modelKey;
        this.webKey = webKey;
    }

    public String getModelKey() {
        return modelKey;
    }

    public String getWebKey() {
        return webKey;
    }

    /**
     * Returns a new mutable list of all constants in declaration order on each call, so a caller
     * may change it without affecting the enum; both lookups below rebuild it every time they run.
     */
    public static List<Key> getKeys() {
        return Lists.newArrayList(Key.class.getEnumConstants());
    }

    /**
     * Translates a web key to its model key, e.g. "BaseSetName" matches BASE_SET ignoring case and
     * yields "base-set", while an unregistered "foo" comes back as "foo".
     */
    public static String getModelKeyFromWebKey(String webKey) {
        if (webKey == null) {
            return null;
        }
        for (Key k : getKeys()) {
            if (k.getWebKey().equalsIgnoreCase(webKey)) {
                return k.getModelKey();
            }
        }
        // An unmatched key is returned as given, so the translation never fails and never drops a
        // key.
        return webKey;
    }

    /**
     * Inverse of getModelKeyFromWebKey: "max-violation" yields "maxViolation", null yields null
     * and an unmatched key is returned as given.
     */
    public static String getWebKeyFromModelKey(String modelKey) {
        if (modelKey == null) {
            return null;
        }
        for (Key k : getKeys()) {
            if (k.getModelKey().equalsIgnoreCase(modelKey)) {
                return k.getWebKey();
            }
        }
        return modelKey;
    }
}
