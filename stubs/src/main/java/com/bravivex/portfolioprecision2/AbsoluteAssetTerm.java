/* Stand-in for the optimization engine's binding (com.bravivex.portfolioprecision2): the absolute value (or a side)
   of a weighted sum. */
package com.bravivex.portfolioprecision2;

/**
 * A side of the weighted sum over a group of holdings or active holdings; Side.All gives its absolute value.
 */
public class AbsoluteAssetTerm extends Term {

    /**
     * @param folio the portfolio
     * @param group the assets and weights
     * @param side the side, or All for the absolute value
     */
    public AbsoluteAssetTerm(Portfolio folio, AssetGroup group, Side side) {
        this(folio, group, VariableType.Holding, null, side);
    }

    /**
     * @param folio the portfolio
     * @param group the assets and weights
     * @param type holding, trade or active holding
     * @param bmk the benchmark of active holdings
     * @param side the side, or All for the absolute value
     */
    public AbsoluteAssetTerm(Portfolio folio, AssetGroup group, VariableType type, Benchmark bmk, Side side) {
        fn_.add(new Fn.Agg(Fn.ents(group), type, bmk, side));
    }
}
