/* Stand-in for the optimization engine's binding (com.bravivex.portfolioprecision2): a limit on the total holding of
   the issuers above a threshold, modelled with one binary per issuer. */
package com.bravivex.portfolioprecision2;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import org.ojalgo.optimisation.Variable;

/**
 * Limits the sum of the holdings of the issuers whose holding exceeds a threshold. Each asset of the set is an
 * issuer of its own; each group is one issuer (weighted sum of its assets).
 */
public class IssuerHoldingConstraint extends SoftConstraint {

    private final List<Map<Asset, Double>> issuers_ = new ArrayList<Map<Asset, Double>>();
    private final double thr_;

    /**
     * @param folio the portfolio
     * @param set assets that are issuers of their own
     * @param groups issuers made of several assets
     * @param threshold the holding above which an issuer counts
     * @param max the limit on the holdings of the issuers that count
     * @param units Absolute (currency) or Relative (fraction of the reference size)
     */
    public IssuerHoldingConstraint(Portfolio folio, AssetSet set, AssetGroup[] groups, double threshold, double max,
            Units units) {
        super(folio);
        for (Asset a : set.set_) {
            issuers_.add(Fn.ents(java.util.Collections.singleton(a)));
        }
        for (AssetGroup g : groups) {
            issuers_.add(Fn.ents(g));
        }
        thr_ = threshold;
        rhs_ = max;
        units_ = units;
    }

    @Override
    double lhs(AssetGroup h) {
        double v = 0;
        for (Map<Asset, Double> e : issuers_) {
            double x = new Fn.Part(e, VariableType.Holding, null, Side.All, false).value(h);
            v += x > cur(thr_) ? x : 0;
        }
        return v / mult();
    }

    /** Per issuer j: H_j <= threshold unless y_j = 1, and u_j >= H_j when y_j = 1; the u_j sum to at most max. */
    @Override
    void build(Model m) {
        Model.Lin tot = new Model.Lin();
        for (Map<Asset, Double> e : issuers_) {
            Model.Lin h = new Fn.Part(e, VariableType.Holding, null, Side.All, false).lin(m);
            double big = 0;
            for (Map.Entry<Asset, Double> t : e.entrySet()) {
                big += Math.abs(t.getValue()) * m.mx(t.getKey(), VariableType.Holding, null) / m.s_;
            }
            Variable y = m.bin(), u = m.var(0, INF, big);
            m.row(new Model.Lin().add(h, 1).add(y, -big), -INF, cur(thr_) / m.s_);
            m.row(new Model.Lin().add(h, 1).add(u, -1).add(y, big), -INF, big);
            tot.add(u, 1);
        }
        m.rowC(this, tot, -INF, cur(rhs_), false);
    }
}
