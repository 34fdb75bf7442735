/* Stand-in for the optimization engine's binding (com.bravivex.portfolioprecision2): upper limit on buys. */
package com.bravivex.portfolioprecision2;

/**
 * Limits the weighted sum of the buys of a group.
 */
public class MaxBuyConstraint extends SoftConstraint {

    /**
     * @param folio the portfolio
     * @param group the assets and weights
     * @param max the limit
     * @param units Absolute (currency) or Relative (fraction of the reference size)
     */
    public MaxBuyConstraint(Portfolio folio, AssetGroup group, double max, Units units) {
        super(folio);
        init(new Fn().add(new Fn.Part(Fn.ents(group), VariableType.Transaction, null, Side.Buy, false)),
                RelOp.Leq, max, units);
    }
}
