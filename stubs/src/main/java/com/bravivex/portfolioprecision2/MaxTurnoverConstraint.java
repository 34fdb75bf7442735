/* Stand-in for the optimization engine's binding (com.bravivex.portfolioprecision2): upper limit on turnover. */
package com.bravivex.portfolioprecision2;

/**
 * Limits the weighted sum of the absolute trades of a group.
 */
public class MaxTurnoverConstraint extends SoftConstraint {

    /**
     * @param folio the portfolio
     * @param group the assets and weights
     * @param max the limit
     * @param units Absolute (currency) or Relative (fraction of the reference size)
     */
    public MaxTurnoverConstraint(Portfolio folio, AssetGroup group, double max, Units units) {
        super(folio);
        init(new Fn().add(new Fn.Part(Fn.ents(group), VariableType.Transaction, null, Side.All, true)),
                RelOp.Leq, max, units);
    }
}
