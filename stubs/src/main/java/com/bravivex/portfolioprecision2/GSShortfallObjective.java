/* Stand-in for the optimization engine's binding (com.bravivex.portfolioprecision2): shortfall term. The shortfall
   model's data is encrypted by its vendor and cannot be read here, so the shortfall is zero. */
package com.bravivex.portfolioprecision2;

/**
 * Shortfall of the trades of a set; zero, since the model's data cannot be decoded.
 */
public class GSShortfallObjective extends ComputableObjective {

    /**
     * @param folio the portfolio
     * @param set the assets
     * @param model the shortfall model
     * @param weight the term weight
     */
    public GSShortfallObjective(Portfolio folio, AssetSet set, GSShortfallModel model, double weight) {
        super(folio, weight);
    }
}
