/* Stand-in for the optimization engine's binding (com.bravivex.portfolioprecision2): market impact of weighted
   trades of sets. */
package com.bravivex.portfolioprecision2;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Market impact: for each (set, weight) pair, T = weight times the set's trade, and lambdaBuy (T+)^p + lambdaSell
 * (T-)^p.
 */
public class GenericMarketImpactObjective extends ComputableObjective {

    /**
     * @param folio the portfolio
     * @param pairs the sets and their weights
     * @param lambdaBuy coefficient of buys
     * @param lambdaSell coefficient of sells
     * @param weight the term weight
     * @param type the power
     */
    public GenericMarketImpactObjective(Portfolio folio, AssetSetWeightPair[] pairs, double lambdaBuy,
            double lambdaSell, double weight, MarketImpactType type) {
        super(folio, weight);
        List<Map<Asset, Double>> g = new ArrayList<Map<Asset, Double>>();
        double[] b = new double[pairs.length], s = new double[pairs.length];
        for (AssetSetWeightPair p : pairs) {
            Map<Asset, Double> e = Fn.ents(p.set_.set_);
            e.replaceAll((a, w) -> p.weight_);
            b[g.size()] = lambdaBuy;
            s[g.size()] = lambdaSell;
            g.add(e);
        }
        fn_.add(new Fn.Impact(g, b, s, type));
    }

    /**
     * A set of assets and the weight of its trade.
     */
    public static class AssetSetWeightPair {
        final AssetSet set_;
        final double weight_;

        /**
         * @param set the assets
         * @param weight the weight
         */
        public AssetSetWeightPair(AssetSet set, double weight) {
            set_ = set;
            weight_ = weight;
        }
    }
}
