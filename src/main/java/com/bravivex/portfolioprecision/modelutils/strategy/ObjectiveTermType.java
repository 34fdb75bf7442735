/*
 * Lists the objective term types a strategy can use, each with an upper-case name that serves as
 * its text form and a readable description. Lookup by name scans the constants and compares their
 * text form case-insensitively.
 */
package com.bravivex.portfolioprecision.modelutils.strategy;

import com.google.common.collect.Lists;

import java.util.List;

public enum ObjectiveTermType {
    EXPECTED_RETURN("EXPECTED_RETURN", "ExpectedReturnTerm"),
    GS_SHORTFALL("GS_SHORTFALL", "GoldmanSachsShortfallTerm"),
    GENERIC_MARKET_IMPACT("GENERIC_MARKET_IMPACT", "GenericMarketImpactTerm"),
    MARKET_IMPACT("MARKET_IMPACT", "MarketImpactTerm"),
    RISK("RISK", "RiskTerm"),
    ROBUST("ROBUST", "RobustTerm"),
    TAX_GAINS("TAX_GAINS", "TaxGainsTerm"),
    CUSTOM_NET_TAX_GAINS("CUSTOM_NET_TAX_GAINS", "CustomNetTaxGainsTerm"),
    TAX_LIABILITY("TAX_LIABILITY", "TaxLiabilityTerm"),
    TAX_GENERIC("TAX_GENERIC", "TaxGenericTerm"),
    TRANSACTION_COST("TRANSACTION_COST", "TransactionCostTerm"),
    VARIANCE("VARIANCE", "VarianceTerm"),
    LINEAR("LINEAR", "LinearTerm"),
    LINEAR_LONG("LINEAR_LONG", "LinearLongTerm"),
    LINEAR_SHORT("LINEAR_SHORT", "LinearShortTerm"),
    LINEAR_BUY("LINEAR_BUY", "LinearBuyTerm"),
    LINEAR_SELL("LINEAR_SELL", "LinearSellTerm"),
    LINEAR_TRANSACTION_COST("LINEAR_TRANSACTION_COST", "LinearTransactionCostTerm"),
    LINEAR_SHORTSELL("LINEAR_SHORTSELL", "LinearShortSellTerm"),
    FIXED_CHARGE_TRANSACTION_COST("FIXED_CHARGE_TRANSACTION_COST", "FixedChargeTransactionCostTerm"),
    FIXED_CHARGE_BUY_COST("FIXED_CHARGE_BUY_COST", "FixedChargeBuyCostTerm"),
    FIXED_CHARGE_SELL_COST("FIXED_CHARGE_SELL_COST", "FixedChargeSellCostTerm"),
    ;

    /**
     * A separate field from Enum.name(); toString returns this value, which here equals each
     * constant's identifier.
     */
    private String name;
    private String description;

    private ObjectiveTermType(String name, String description) {
        this.name = name;
        this.description = description;
    }

    /**
     * Builds a new mutable list of all constants in declaration order on every call.
     */
    public static List<ObjectiveTermType> getObectiveTermTypes() {
        return Lists.newArrayList(ObjectiveTermType.class.getEnumConstants());
    }

    /**
     * Resolves a name case-insensitively, so "risk" yields RISK; a name matching no constant, null
     * included, throws IllegalArgumentException instead of returning null.
     */
    public static ObjectiveTermType getObectiveTermType(String name) {
        for (ObjectiveTermType t : getObectiveTermTypes()) {
            if (t.toString().equalsIgnoreCase(name)) {
                return t;
            }
        }
        throw new IllegalArgumentException("Invalid Objective Term type. Cannot find ["+name+"]");
    }

    /**
     * Lookup compares against this value, so changing a constant's name changes which strings
     * getObectiveTermType accepts.
     */
    @Override
    public String toString() {
        return getName();
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }
}
