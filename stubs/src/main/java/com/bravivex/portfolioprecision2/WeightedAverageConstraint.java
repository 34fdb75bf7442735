/* Stand-in for the optimization engine's binding (com.bravivex.portfolioprecision2): a limit on the holdings-weighted
   average of an attribute. */
package com.bravivex.portfolioprecision2;

import java.util.Map;

/**
 * Limits the average of an attribute over a base set, weighted by holdings (minus the benchmark's average when a
 * benchmark is given); modelled as sum of (attribute - rhs) times holding.
 */
public class WeightedAverageConstraint extends SoftConstraint {

    private final Map<Asset, Double> base_;
    private final AssetGroup attr_;
    private final Benchmark bmk_;

    /**
     * @param folio the portfolio
     * @param base the assets averaged over
     * @param attr the attribute values
     * @param op the relation
     * @param rhs the right-hand side
     */
    public WeightedAverageConstraint(Portfolio folio, AssetSet base, AssetGroup attr, RelOp op, double rhs) {
        this(folio, base, attr, op, rhs, null, Units.Absolute);
    }

    /**
     * @param folio the portfolio
     * @param base the assets averaged over
     * @param attr the attribute values
     * @param op the relation
     * @param rhs the right-hand side
     * @param bmk the benchmark whose average is subtracted
     * @param units units (the average is in attribute units either way)
     */
    public WeightedAverageConstraint(Portfolio folio, AssetSet base, AssetGroup attr, RelOp op, double rhs,
            Benchmark bmk, Units units) {
        super(folio);
        base_ = Fn.ents(base.set_);
        attr_ = attr;
        bmk_ = bmk;
        op_ = op;
        rhs_ = rhs;
    }

    private double avg(AssetGroup h, Benchmark b) {
        double s = 0, w = 0;
        for (Asset a : base_.keySet()) {
            double x = b == null ? h.get(a) : b.getHolding(a);
            s += attr_.get(a) * x;
            w += x;
        }
        return w == 0 ? 0 : s / w;
    }

    @Override
    double lhs(AssetGroup h) {
        return avg(h, null) - (bmk_ == null ? 0 : avg(null, bmk_));
    }

    @Override
    void build(Model m) {
        double t = rhs_ + (bmk_ == null ? 0 : avg(null, bmk_));
        Model.Lin l = new Model.Lin();
        for (Asset a : base_.keySet()) {
            l.add(m.x(a, VariableType.Holding, null), attr_.get(a) - t);
        }
        m.rowC(this, l, op_ == RelOp.Leq ? -INF : 0, op_ == RelOp.Geq ? INF : 0, false);
    }
}
