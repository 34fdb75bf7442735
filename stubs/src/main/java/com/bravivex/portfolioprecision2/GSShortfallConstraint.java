/* Stand-in for the optimization engine's binding (com.bravivex.portfolioprecision2): shortfall limit. The shortfall
   model's data is encrypted by its vendor and cannot be read here, so the shortfall is zero. */
package com.bravivex.portfolioprecision2;

/**
 * Limits the shortfall of the trades of a set; the shortfall figures are zero (the model's data cannot be decoded).
 */
public class GSShortfallConstraint extends SoftConstraint {

    /**
     * @param folio the portfolio
     * @param set the assets
     * @param model the shortfall model
     * @param max the limit
     * @param units Absolute (currency) or Relative (fraction of the reference size)
     */
    public GSShortfallConstraint(Portfolio folio, AssetSet set, GSShortfallModel model, double max, Units units) {
        super(folio);
        init(new Fn(), RelOp.Leq, max, units);
    }
}
