/* Stand-in for the optimization engine's binding (com.bravivex.portfolioprecision2): common part of the rules that
   forbid sales from some holding lots. Not part of the binding. */
package com.bravivex.portfolioprecision2;

import java.util.ArrayList;
import java.util.List;
import org.ojalgo.optimisation.Variable;

/**
 * Limits (to 0) the value sold from the restricted holding lots of a set's assets.
 */
abstract class LotRule extends SoftConstraint {

    final List<Asset> set_;
    final int days_;

    LotRule(Portfolio folio, AssetSet set, int days) {
        super(folio);
        set_ = new ArrayList<Asset>(set.set_);
        days_ = days;
    }

    abstract boolean restricted(TaxHoldingLot l);

    /** The value sold from restricted lots, taking lots in the order of the lot selection. */
    @Override
    double lhs(AssetGroup h) {
        double v = 0;
        for (Asset a : set_) {
            TaxHoldingLot[] ls = a.getHoldingLots();
            double[] s = Fn.sold(a, h.get(a));
            for (int i = 0; i < ls.length; i++) {
                v += restricted(ls[i]) ? s[i] * a.getPrice() : 0;
            }
        }
        return v;
    }

    @Override
    void build(Model m) {
        Model.Lin l = new Model.Lin();
        for (Asset a : set_) {
            Variable[] s = Fn.lots(m, a);
            TaxHoldingLot[] ls = a.getHoldingLots();
            for (int i = 0; s != null && i < s.length; i++) {
                if (restricted(ls[i])) {
                    l.add(s[i], 1);
                }
            }
        }
        if (!l.a_.isEmpty()) {
            m.rowC(this, l, -INF, cur(rhs_), false);
        }
    }
}
