/* Stand-in for the optimization engine's binding (com.bravivex.portfolioprecision2): market impact. */
package com.bravivex.portfolioprecision2;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Market impact: per asset, a coefficient times |trade|^p (p = 3/2, 5/3 or 2), with one coefficient or separate buy
 * and sell ones.
 */
public class MarketImpactObjective extends ComputableObjective {

    /**
     * @param folio the portfolio
     * @param group the assets and their coefficients
     * @param weight the term weight
     * @param type the power
     */
    public MarketImpactObjective(Portfolio folio, AssetGroup group, double weight, MarketImpactType type) {
        super(folio, weight);
        List<Map<Asset, Double>> g = new ArrayList<Map<Asset, Double>>();
        double[] c = new double[group.size()];
        for (Map.Entry<Asset, Double> e : group.map_.entrySet()) {
            c[g.size()] = e.getValue();
            g.add(Fn.ents(Collections.singleton(e.getKey())));
        }
        fn_.add(new Fn.Impact(g, c, c, type));
    }

    /**
     * @param folio the portfolio
     * @param group the assets with their buy and sell coefficients
     * @param weight the term weight
     * @param type the power
     */
    public MarketImpactObjective(Portfolio folio, AssetGroup2 group, double weight, MarketImpactType type) {
        super(folio, weight);
        List<Map<Asset, Double>> g = new ArrayList<Map<Asset, Double>>();
        double[] b = new double[group.map_.size()], s = new double[b.length];
        for (Map.Entry<Asset, double[]> e : group.map_.entrySet()) {
            b[g.size()] = e.getValue()[0];
            s[g.size()] = e.getValue()[1];
            g.add(Fn.ents(Collections.singleton(e.getKey())));
        }
        fn_.add(new Fn.Impact(g, b, s, type));
    }
}
