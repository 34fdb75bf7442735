/* Stand-in for the optimization engine's binding (com.bravivex.portfolioprecision2): a linear objective term. */
package com.bravivex.portfolioprecision2;

/**
 * Weighted sum over a group of each asset's holding or trade, or a side of it.
 */
public class LinearObjective extends ComputableObjective {

    /**
     * @param folio the portfolio
     * @param group the assets and weights
     * @param weight the term weight
     */
    public LinearObjective(Portfolio folio, AssetGroup group, double weight) {
        this(folio, group, Side.All, VariableType.Holding, weight);
    }

    /**
     * @param folio the portfolio
     * @param group the assets and weights
     * @param side the side of the holdings (Long, Short) or All
     * @param weight the term weight
     */
    public LinearObjective(Portfolio folio, AssetGroup group, Side side, double weight) {
        this(folio, group, side, VariableType.Holding, weight);
    }

    /**
     * @param folio the portfolio
     * @param group the assets and weights
     * @param side the side (Buy, Sell for trades) or All
     * @param type holding or trade
     * @param weight the term weight
     */
    public LinearObjective(Portfolio folio, AssetGroup group, Side side, VariableType type, double weight) {
        super(folio, weight);
        fn_.add(new Fn.Part(Fn.ents(group), type, null, side, false));
    }
}
