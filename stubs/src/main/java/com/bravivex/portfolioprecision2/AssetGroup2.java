/* Stand-in for the optimization engine's binding (com.bravivex.portfolioprecision2): asset to weight pair map. */
package com.bravivex.portfolioprecision2;

import java.util.TreeMap;

/**
 * Map from portfolio Asset to two weights (buy side first, sell side second), ordered by symbol ID.
 */
public class AssetGroup2 {

    /** (buy weight, sell weight) by asset. */
    final TreeMap<Asset, double[]> map_ = new TreeMap<Asset, double[]>();

    /**
     * An empty group.
     */
    public AssetGroup2() {
    }

    /**
     * @param a the asset
     * @param w1 its buy-side weight
     * @param w2 its sell-side weight
     */
    public void put(Asset a, double w1, double w2) {
        map_.put(a, new double[] {w1, w2});
    }

    /**
     * Frees the group; the memory goes to the garbage collector, so this may be called twice.
     */
    public void release() {
    }
}
