/* Stand-in for the optimization engine's binding (com.bravivex.portfolioprecision2): asset to weight map. */
package com.bravivex.portfolioprecision2;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Map from portfolio Asset to weight (usually a currency value), iterated in ascending symbol ID;
 * an absent asset weighs 0.
 */
public class AssetGroup implements Iterable<AssetGroup.Entry> {

    /** Weights by asset, ordered by symbol ID. */
    final TreeMap<Asset, Double> map_ = new TreeMap<Asset, Double>();

    /**
     * An empty group.
     */
    public AssetGroup() {
    }

    /**
     * @param set the assets, each with weight 1
     */
    public AssetGroup(AssetSet set) {
        for (Asset a : set.set_) {
            map_.put(a, 1.0);
        }
    }

    /**
     * @param folio the portfolio whose assets stand for the symbols
     * @param g the symbol weights; symbols without an asset in the portfolio are left out
     */
    public AssetGroup(Portfolio folio, AssetSymbolGroup g) {
        for (AssetSymbolGroup.Entry e : g.map_.values()) {
            Asset a = folio.findAsset(e.symbol.getID());
            if (a != null) {
                addTo(a, e.weight);
            }
        }
    }

    /**
     * @param a the asset
     * @param w the weight to add to its weight
     */
    public void addTo(Asset a, double w) {
        map_.merge(a, w, Double::sum);
    }

    /**
     * @return an iterator over copies of the entries, in ascending symbol ID
     */
    @Override
    public Iterator iterator() {
        List<Entry> l = new ArrayList<Entry>(map_.size());
        for (Map.Entry<Asset, Double> e : map_.entrySet()) {
            l.add(new Entry(e.getKey(), e.getValue()));
        }
        return new Iterator(l.iterator());
    }

    /**
     * @param a the asset
     * @param w its new weight
     */
    public void put(Asset a, double w) {
        map_.put(a, w);
    }

    /**
     * Frees the group; the memory goes to the garbage collector, so this may be called twice.
     */
    public void release() {
    }

    /**
     * @return the number of entries
     */
    public int size() {
        return map_.size();
    }

    /** The weight of a, 0 when absent. */
    double get(Asset a) {
        Double w = map_.get(a);
        return w == null ? 0.0 : w;
    }

    /**
     * One (asset, weight) pair.
     */
    public static class Entry {
        /** The asset. */
        public Asset asset;
        /** Its weight. */
        public double weight;

        Entry(Asset asset, double weight) {
            this.asset = asset;
            this.weight = weight;
        }
    }

    /**
     * Iterator over the entries in ascending symbol ID.
     */
    public static class Iterator extends DelegatingIterator<Entry> {
        Iterator(java.util.Iterator<Entry> it) {
            super(it);
        }
    }
}
