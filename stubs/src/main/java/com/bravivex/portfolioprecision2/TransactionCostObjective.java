/* Stand-in for the optimization engine's binding (com.bravivex.portfolioprecision2): transaction costs. */
package com.bravivex.portfolioprecision2;

/**
 * Piecewise-linear transaction costs (Asset.setTCost) of the trades of a set.
 */
public class TransactionCostObjective extends ComputableObjective {

    /**
     * @param folio the portfolio
     * @param set the assets
     * @param weight the term weight
     */
    public TransactionCostObjective(Portfolio folio, AssetSet set, double weight) {
        super(folio, weight);
        fn_.add(new Fn.TCost(set.set_));
    }
}
