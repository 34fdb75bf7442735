/* Stand-in for the optimization engine's binding (com.bravivex.portfolioprecision2): upper limit on short sales. */
package com.bravivex.portfolioprecision2;

/**
 * Limits the weighted sum of short sales (growth of short positions) of a group.
 */
public class ShortSellConstraint extends SoftConstraint {

    /**
     * @param folio the portfolio
     * @param group the assets and weights
     * @param max the limit
     * @param units Absolute (currency) or Relative (fraction of the reference size)
     */
    public ShortSellConstraint(Portfolio folio, AssetGroup group, double max, Units units) {
        super(folio);
        init(new Fn().add(new Fn.ShortSell(Fn.ents(group))), RelOp.Leq, max, units);
    }
}
