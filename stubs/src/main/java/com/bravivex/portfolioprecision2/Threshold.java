/* Stand-in for the optimization engine's binding (com.bravivex.portfolioprecision2): common part of the threshold
   constraints (a binary per asset). Not part of the binding. */
package com.bravivex.portfolioprecision2;

import org.ojalgo.optimisation.Variable;

/**
 * Keeps an asset's holding or trade (on the side) either at zero or at least the threshold.
 */
abstract class Threshold extends SoftConstraint {

    final Asset asset_;
    final VariableType type_;
    final Side side_;

    Threshold(Portfolio folio, Asset asset, double threshold, Units units, Side side, VariableType type) {
        super(folio);
        asset_ = asset;
        type_ = type;
        side_ = side;
        op_ = RelOp.Geq;
        rhs_ = threshold;
        units_ = units;
    }

    /** The holding or trade itself (on the side, with its sign). */
    @Override
    double lhs(AssetGroup h) {
        double x = Fn.x(h, asset_, type_, null);
        return (side_ == Side.All ? x : Fn.pos(side_) ? Math.max(x, 0) : Math.min(x, 0)) / mult();
    }

    @Override
    void build(Model m) {
        Variable y = m.bin();
        Model.Lin p = m.part(asset_, type_, null, side_, true);
        m.row(new Model.Lin().add(p, 1).add(y, -m.mx(asset_, type_, null) / m.s_), -INF, 0);
        m.rowC(this, new Model.Lin().add(p, 1).add(y, -cur(rhs_) / m.s_), 0, INF, false);
    }
}
