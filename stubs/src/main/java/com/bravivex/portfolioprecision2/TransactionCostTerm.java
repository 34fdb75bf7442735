/* Stand-in for the optimization engine's binding (com.bravivex.portfolioprecision2): transaction costs. */
package com.bravivex.portfolioprecision2;

/**
 * Piecewise-linear transaction costs (Asset.setTCost) of the trades of a set.
 */
public class TransactionCostTerm extends Term {

    /**
     * @param folio the portfolio
     * @param set the assets
     */
    public TransactionCostTerm(Portfolio folio, AssetSet set) {
        fn_.add(new Fn.TCost(set.set_));
    }
}
