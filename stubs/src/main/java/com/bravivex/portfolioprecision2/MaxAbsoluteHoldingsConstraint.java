/* Stand-in for the optimization engine's binding (com.bravivex.portfolioprecision2): upper limit on gross holdings. */
package com.bravivex.portfolioprecision2;

/**
 * Limits the weighted sum of the absolute holdings of a group.
 */
public class MaxAbsoluteHoldingsConstraint extends SoftConstraint {

    /**
     * @param folio the portfolio
     * @param group the assets and weights
     * @param max the limit
     * @param units Absolute (currency) or Relative (fraction of the reference size)
     */
    public MaxAbsoluteHoldingsConstraint(Portfolio folio, AssetGroup group, double max, Units units) {
        super(folio);
        init(new Fn().add(new Fn.Part(Fn.ents(group), VariableType.Holding, null, Side.All, true)),
                RelOp.Leq, max, units);
    }
}
