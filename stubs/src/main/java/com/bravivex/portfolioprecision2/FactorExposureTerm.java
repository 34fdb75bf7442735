/* Stand-in for the optimization engine's binding (com.bravivex.portfolioprecision2): weighted factor exposures. */
package com.bravivex.portfolioprecision2;

/**
 * A weighted sum of factor exposures of the holdings, trades or active holdings.
 */
public class FactorExposureTerm extends Term {

    /**
     * @param folio the portfolio
     * @param entries the exposures and their weights
     * @param type holding or trade
     */
    public FactorExposureTerm(Portfolio folio, FactorExposureEntry[] entries, VariableType type) {
        this(folio, entries, type, null);
    }

    /**
     * @param folio the portfolio
     * @param entries the exposures and their weights
     * @param type holding, trade or active holding
     * @param bmk the benchmark of active holdings
     */
    public FactorExposureTerm(Portfolio folio, FactorExposureEntry[] entries, VariableType type, Benchmark bmk) {
        fn_.add(SimpleConstraint.lhs(new java.util.TreeMap<Asset, Double>(), entries, type, bmk, Side.All, false), 1);
    }
}
