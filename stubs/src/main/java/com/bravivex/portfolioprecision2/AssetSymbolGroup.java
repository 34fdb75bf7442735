/* Stand-in for the optimization engine's binding (com.bravivex.portfolioprecision2): symbol to weight map. */
package com.bravivex.portfolioprecision2;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

/**
 * Map from AssetSymbol to weight, iterated in ascending symbol ID; an absent symbol weighs 0.
 */
public class AssetSymbolGroup implements Iterable<AssetSymbolGroup.Entry> {

    /** Entries by symbol ID. */
    final TreeMap<String, Entry> map_ = new TreeMap<String, Entry>();

    /**
     * An empty group.
     */
    public AssetSymbolGroup() {
    }

    /**
     * @param g the group to copy
     */
    public AssetSymbolGroup(AssetSymbolGroup g) {
        addTo(g, 1.0);
    }

    /**
     * @param b the benchmark whose assets' symbols and weights are copied
     */
    public AssetSymbolGroup(Benchmark b) {
        for (AssetGroup.Entry e : b) {
            addTo(e.asset.getAssetSymbol(), e.weight);
        }
    }

    /**
     * Adds scale times g to this group.
     * @param g the group to add
     * @param scale its factor
     */
    public void addTo(AssetSymbolGroup g, double scale) {
        for (Entry e : new ArrayList<Entry>(g.map_.values())) {
            addTo(e.symbol, scale * e.weight);
        }
    }

    /**
     * @param s the symbol
     * @param w the weight to add to its weight
     */
    public void addTo(AssetSymbol s, double w) {
        Entry e = map_.get(s.getID());
        if (e == null) {
            map_.put(s.getID(), new Entry(s, w));
        } else {
            e.weight += w;
        }
    }

    /**
     * Removes every entry.
     */
    public void clear() {
        map_.clear();
    }

    /**
     * @param s the symbol
     * @return whether it has an entry
     */
    public boolean contains(AssetSymbol s) {
        return map_.containsKey(s.getID());
    }

    /**
     * @param s the symbol
     * @return its weight, 0 when absent
     */
    public double get(AssetSymbol s) {
        return get(s.getID());
    }

    /**
     * @param id the symbol ID
     * @return its weight, 0 when absent
     */
    public double get(String id) {
        Entry e = map_.get(id);
        return e == null ? 0.0 : e.weight;
    }

    /**
     * @return an iterator over copies of the entries, in ascending symbol ID
     */
    @Override
    public Iterator iterator() {
        List<Entry> l = new ArrayList<Entry>(map_.size());
        for (Entry e : map_.values()) {
            l.add(new Entry(e.symbol, e.weight));
        }
        return new Iterator(l.iterator());
    }

    /**
     * @param s the symbol
     * @param w its new weight
     */
    public void put(AssetSymbol s, double w) {
        map_.put(s.getID(), new Entry(s, w));
    }

    /**
     * Frees the group; the memory goes to the garbage collector, so this may be called twice.
     */
    public void release() {
    }

    /**
     * @param s the symbol to remove
     */
    public void remove(AssetSymbol s) {
        map_.remove(s.getID());
    }

    /**
     * Rescales all weights so that they sum to total; a group summing to 0 is left as it is.
     * @param total the new sum
     */
    public void scaleTo(double total) {
        double sum = 0;
        for (Entry e : map_.values()) {
            sum += e.weight;
        }
        if (sum != 0) {
            for (Entry e : map_.values()) {
                e.weight *= total / sum;
            }
        }
    }

    /**
     * @return the number of entries
     */
    public int size() {
        return map_.size();
    }

    /**
     * One (symbol, weight) pair.
     */
    public static class Entry {
        /** The symbol. */
        public AssetSymbol symbol;
        /** Its weight. */
        public double weight;

        Entry(AssetSymbol symbol, double weight) {
            this.symbol = symbol;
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
