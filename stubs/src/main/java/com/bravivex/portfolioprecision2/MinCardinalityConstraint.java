/* Stand-in for the optimization engine's binding (com.bravivex.portfolioprecision2): a minimum number of names,
   modelled with one binary per asset. */
package com.bravivex.portfolioprecision2;

/**
 * Requires a minimum number of assets of a set whose holding or trade (on the side) is at least a threshold.
 */
public class MinCardinalityConstraint extends Count {

    private final double thr_;
    private final Units thrUnits_;

    /**
     * @param folio the portfolio
     * @param set the assets
     * @param min the smallest count
     * @param threshold the size an asset must reach to count
     * @param units units of the threshold: Absolute (currency) or Relative (fraction of the reference size)
     * @param type holding or trade
     * @param side the side counted
     */
    public MinCardinalityConstraint(Portfolio folio, AssetSet set, int min, double threshold, Units units,
            VariableType type, Side side) {
        super(folio, set, min, type, side);
        op_ = RelOp.Geq;
        thr_ = threshold;
        thrUnits_ = units;
    }

    private double thr() {
        double t = thr_ * (thrUnits_ == Units.Relative ? folio_.refSize_ : 1);
        return Math.max(t, 10 * folio_.tol());
    }

    @Override
    double lhs(AssetGroup h) {
        int n = 0;
        for (Asset a : set_) {
            n += part(h, a) >= thr() - folio_.tol() ? 1 : 0;
        }
        return n;
    }

    @Override
    void build(Model m) {
        if (rhs_ > 0) {
            m.rowC(this, binaries(m, thr()), rhs_, INF, true);
        }
    }
}
