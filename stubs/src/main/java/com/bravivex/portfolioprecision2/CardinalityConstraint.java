/* Stand-in for the optimization engine's binding (com.bravivex.portfolioprecision2): a maximum number of names or
   trades, modelled with one binary per asset. */
package com.bravivex.portfolioprecision2;

/**
 * Limits the number of assets of a set whose holding or trade (on the side) is not zero.
 */
public class CardinalityConstraint extends Count {

    /**
     * @param folio the portfolio
     * @param set the assets
     * @param max the largest count
     * @param type holding or trade
     * @param side the side counted
     */
    public CardinalityConstraint(Portfolio folio, AssetSet set, int max, VariableType type, Side side) {
        super(folio, set, max, type, side);
    }

    /** A limit of at least the set's size needs no binaries. */
    @Override
    void build(Model m) {
        if (rhs_ < set_.size()) {
            m.rowC(this, binaries(m, 0), -INF, rhs_, true);
        }
    }
}
