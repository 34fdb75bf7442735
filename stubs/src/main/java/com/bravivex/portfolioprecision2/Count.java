/* Stand-in for the optimization engine's binding (com.bravivex.portfolioprecision2): common part of the count
   constraints (one binary per asset). Not part of the binding. */
package com.bravivex.portfolioprecision2;

import java.util.ArrayList;
import java.util.List;
import org.ojalgo.optimisation.Variable;

/**
 * Counts the assets of a set whose holding or trade (on the side) is not zero. Each asset gets a binary that must
 * be 1 for its holding or trade to be non-zero.
 */
abstract class Count extends SoftConstraint {

    final List<Asset> set_;
    final VariableType type_;
    final Side side_;

    Count(Portfolio folio, AssetSet set, int n, VariableType type, Side side) {
        super(folio);
        set_ = new ArrayList<Asset>(set.set_);
        type_ = type;
        side_ = side;
        rhs_ = n;
    }

    /** The side of each asset's holding or trade. */
    double part(AssetGroup h, Asset a) {
        return Fn.part(Fn.x(h, a, type_, null), side_, true);
    }

    @Override
    double mult() {
        return 1;
    }

    @Override
    double lhs(AssetGroup h) {
        int n = 0;
        for (Asset a : set_) {
            n += part(h, a) > folio_.tol() ? 1 : 0;
        }
        return n;
    }

    /** One binary per asset: the side of the asset may only be non-zero when it is 1 (and, for a threshold, at
     * least the threshold then). Returns the sum of the binaries. */
    Model.Lin binaries(Model m, double thr) {
        Model.Lin n = new Model.Lin();
        for (Asset a : set_) {
            Variable y = m.bin();
            Model.Lin p = m.part(a, type_, null, side_, true);
            m.row(new Model.Lin().add(p, 1).add(y, -m.mx(a, type_, null) / m.s_), -INF, 0);
            if (thr > 0) {
                m.row(new Model.Lin().add(p, 1).add(y, -thr / m.s_), 0, INF);
            }
            n.add(y, 1);
        }
        return n;
    }
}
