/* Stand-in for the optimization engine's binding (com.bravivex.portfolioprecision2): fixed charges per trade (one
   binary per asset). */
package com.bravivex.portfolioprecision2;

/**
 * A fixed charge (the group weight) for each asset that is traded (on the side).
 */
public class FixedChargeTransactionCostObjective extends ComputableObjective {

    /**
     * @param folio the portfolio
     * @param group the assets and their charges
     * @param weight the term weight
     */
    public FixedChargeTransactionCostObjective(Portfolio folio, AssetGroup group, double weight) {
        this(folio, group, Side.All, weight);
    }

    /**
     * @param folio the portfolio
     * @param group the assets and their charges
     * @param side Buy, Sell, or All
     * @param weight the term weight
     */
    public FixedChargeTransactionCostObjective(Portfolio folio, AssetGroup group, Side side, double weight) {
        super(folio, weight);
        fn_.add(new Fn.Fixed(Fn.ents(group), side));
    }
}
