/* Stand-in for the optimization engine's binding (com.bravivex.portfolioprecision2): upper limit on short holdings. */
package com.bravivex.portfolioprecision2;

/**
 * Limits the weighted sum of the short holdings (as positive amounts) of a group.
 */
public class MaxShortHoldingsConstraint extends SoftConstraint {

    /**
     * @param folio the portfolio
     * @param group the assets and weights
     * @param max the limit
     * @param units Absolute (currency) or Relative (fraction of the reference size)
     */
    public MaxShortHoldingsConstraint(Portfolio folio, AssetGroup group, double max, Units units) {
        super(folio);
        init(new Fn().add(new Fn.Part(Fn.ents(group), VariableType.Holding, null, Side.Short, false)),
                RelOp.Leq, max, units);
    }
}
