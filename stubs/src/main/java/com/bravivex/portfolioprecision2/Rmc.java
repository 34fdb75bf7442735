/* Stand-in for the optimization engine's binding (com.bravivex.portfolioprecision2): common part of the limits on
   each asset's share of risk, linearized at the current solution and re-solved until it settles. Not part of the
   binding. */
package com.bravivex.portfolioprecision2;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Limits each base asset's relative marginal contribution to risk, y_i (Qy)_i / y'Qy with y = weight times
 * holding over the group. The solver uses (Qy)_i / y'Qy of the previous solution as a fixed coefficient.
 */
abstract class Rmc extends SoftConstraint {

    private final Fn.Risk risk_;
    private final List<Asset> base_ = new ArrayList<Asset>();

    Rmc(Portfolio folio, AssetGroup group, AssetSet base, double max, Benchmark bmk, RiskModel model) {
        super(folio);
        Map<Asset, Double> e = Fn.ents(group);
        risk_ = new Fn.Risk(e, bmk == null ? VariableType.Holding : VariableType.ActiveHolding, bmk, model, 1, 1, 1);
        for (Asset a : base.set_) {
            if (e.containsKey(a)) {
                base_.add(a);
            }
        }
        rhs_ = max;
    }

    private double[] shares(AssetGroup h) {
        double[] y = risk_.y(h), r = new double[y.length];
        double v = risk_.value(h);
        if (v > 0) {
            double[] g = Fn.qy(risk_.rm_, risk_.a_, y, 1, 1);
            for (int i = 0; i < y.length; i++) {
                r[i] = g[i] / v;
            }
        }
        return r;
    }

    /** The largest share of a base asset. */
    @Override
    double lhs(AssetGroup h) {
        double[] k = shares(h), y = risk_.y(h);
        double v = base_.isEmpty() ? 0 : -INF;
        for (int i = 0; i < k.length; i++) {
            if (base_.contains(risk_.a_[i])) {
                v = Math.max(v, k[i] * y[i]);
            }
        }
        return v;
    }

    @Override
    void build(Model m) {
        m.lin_ = true;
        double[] k = shares(m.cur_);
        for (int i = 0; i < k.length; i++) {
            Asset a = risk_.a_[i];
            if (k[i] != 0 && base_.contains(a)) {
                Model.Lin l = new Model.Lin().add(m.x(a, risk_.vt_, risk_.b_), risk_.c_[i] * k[i] * m.s_);
                m.rowC(this, l, -INF, rhs_, true);
            }
        }
    }
}
