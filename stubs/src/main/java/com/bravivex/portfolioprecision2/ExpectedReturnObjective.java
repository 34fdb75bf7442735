/* Stand-in for the optimization engine's binding (com.bravivex.portfolioprecision2): expected return. */
package com.bravivex.portfolioprecision2;

import java.util.Map;
import java.util.TreeMap;

/**
 * Expected return: the sum over a set of alpha (Asset.setAlpha) times holding.
 */
public class ExpectedReturnObjective extends ComputableObjective {

    /**
     * @param folio the portfolio
     * @param set the assets
     * @param weight the term weight
     */
    public ExpectedReturnObjective(Portfolio folio, AssetSet set, double weight) {
        super(folio, weight);
        Map<Asset, Double> e = new TreeMap<Asset, Double>();
        for (Asset a : set.set_) {
            e.put(a, a.getAlpha());
        }
        fn_.add(new Fn.Part(e, VariableType.Holding, null, Side.All, false));
    }
}
