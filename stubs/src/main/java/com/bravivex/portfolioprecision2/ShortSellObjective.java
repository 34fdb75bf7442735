/* Stand-in for the optimization engine's binding (com.bravivex.portfolioprecision2): short sales. */
package com.bravivex.portfolioprecision2;

/**
 * Weighted short sales (growth of each short position) over a group.
 */
public class ShortSellObjective extends ComputableObjective {

    /**
     * @param folio the portfolio
     * @param group the assets and weights
     * @param weight the term weight
     */
    public ShortSellObjective(Portfolio folio, AssetGroup group, double weight) {
        super(folio, weight);
        fn_.add(new Fn.ShortSell(Fn.ents(group)));
    }
}
