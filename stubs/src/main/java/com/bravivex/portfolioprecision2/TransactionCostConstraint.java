/* Stand-in for the optimization engine's binding (com.bravivex.portfolioprecision2): upper limit on transaction
   costs. */
package com.bravivex.portfolioprecision2;

/**
 * Limits the piecewise-linear transaction costs (Asset.setTCost) of the trades of a set.
 */
public class TransactionCostConstraint extends SoftConstraint {

    /**
     * @param folio the portfolio
     * @param set the assets
     * @param max the limit
     * @param units Absolute (currency) or Relative (fraction of the reference size)
     */
    public TransactionCostConstraint(Portfolio folio, AssetSet set, double max, Units units) {
        super(folio);
        init(new Fn().add(new Fn.TCost(set.set_)), RelOp.Leq, max, units);
    }
}
