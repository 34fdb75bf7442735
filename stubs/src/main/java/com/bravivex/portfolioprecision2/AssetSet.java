/* Stand-in for the optimization engine's binding (com.bravivex.portfolioprecision2): set of portfolio assets. */
package com.bravivex.portfolioprecision2;

import java.util.ArrayList;
import java.util.TreeSet;

/**
 * Set of portfolio Assets, iterated in ascending symbol ID.
 */
public class AssetSet implements Iterable<Asset> {

    /** The assets, ordered by symbol ID. */
    final TreeSet<Asset> set_ = new TreeSet<Asset>();

    /**
     * An empty set.
     */
    public AssetSet() {
    }

    /**
     * @param folio the portfolio whose assets stand for the symbols
     * @param symbols the symbols; those without an asset in the portfolio are left out
     */
    public AssetSet(Portfolio folio, AssetSymbolSet symbols) {
        for (String id : symbols.map_.keySet()) {
            Asset a = folio.findAsset(id);
            if (a != null) {
                set_.add(a);
            }
        }
    }

    /**
     * @param a the asset to add
     */
    public void add(Asset a) {
        set_.add(a);
    }

    /**
     * @param a the asset
     * @return whether it is in the set
     */
    public boolean contains(Asset a) {
        return set_.contains(a);
    }

    /**
     * @return an iterator in ascending symbol ID
     */
    @Override
    public Iterator iterator() {
        return new Iterator(new ArrayList<Asset>(set_).iterator());
    }

    /**
     * Frees the set; the memory goes to the garbage collector, so this may be called twice.
     */
    public void release() {
    }

    /**
     * @param other the assets to remove
     */
    public void removeAll(AssetSet other) {
        set_.removeAll(other.set_);
    }

    /**
     * Keeps only the assets whose symbol is in symbols.
     * @param symbols the symbols to keep
     */
    public void restrictTo(AssetSymbolSet symbols) {
        set_.removeIf(a -> !symbols.map_.containsKey(a.getID()));
    }

    /**
     * @return the number of assets
     */
    public int size() {
        return set_.size();
    }

    /**
     * Iterator over the assets in ascending symbol ID.
     */
    public static class Iterator extends DelegatingIterator<Asset> {
        Iterator(java.util.Iterator<Asset> it) {
            super(it);
        }
    }
}
