/* Stand-in for the optimization engine's binding (com.bravivex.portfolioprecision2): a linear term of a group. */
package com.bravivex.portfolioprecision2;

/**
 * Weighted sum over a group of each asset's holding, trade or active holding, or a side of it.
 */
public class AssetTerm extends Term {

    /**
     * @param folio the portfolio
     * @param group the assets and weights (holdings summed)
     */
    public AssetTerm(Portfolio folio, AssetGroup group) {
        this(folio, group, VariableType.Holding, null, Side.All, false);
    }

    /**
     * @param folio the portfolio
     * @param group the assets and weights
     * @param type holding or trade
     */
    public AssetTerm(Portfolio folio, AssetGroup group, VariableType type) {
        this(folio, group, type, null, Side.All, false);
    }

    /**
     * @param folio the portfolio
     * @param group the assets and weights
     * @param type holding or trade
     * @param side the side (Buy, Sell, Long, Short) or All
     */
    public AssetTerm(Portfolio folio, AssetGroup group, VariableType type, Side side) {
        this(folio, group, type, null, side, false);
    }

    /**
     * @param folio the portfolio
     * @param group the assets and weights
     * @param type holding or trade
     * @param side the side
     * @param abs with Side.All, whether absolute values are summed
     */
    public AssetTerm(Portfolio folio, AssetGroup group, VariableType type, Side side, boolean abs) {
        this(folio, group, type, null, side, abs);
    }

    /**
     * @param folio the portfolio
     * @param group the assets and weights
     * @param type holding, trade or active holding
     * @param bmk the benchmark of active holdings
     * @param side the side
     * @param abs with Side.All, whether absolute values are summed
     */
    public AssetTerm(Portfolio folio, AssetGroup group, VariableType type, Benchmark bmk, Side side, boolean abs) {
        fn_.add(new Fn.Part(Fn.ents(group), type, bmk, side, abs));
    }
}
