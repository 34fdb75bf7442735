/* Stand-in for the optimization engine's binding (com.bravivex.portfolioprecision2): set of symbols. */
package com.bravivex.portfolioprecision2;

import java.util.ArrayList;
import java.util.TreeMap;

/**
 * Set of AssetSymbols, one per ID, iterated in ascending symbol ID.
 */
public class AssetSymbolSet implements Iterable<AssetSymbol> {

    /** Symbols by ID. */
    final TreeMap<String, AssetSymbol> map_ = new TreeMap<String, AssetSymbol>();

    /**
     * An empty set.
     */
    public AssetSymbolSet() {
    }

    /**
     * @param g the group whose symbols make the set
     */
    public AssetSymbolSet(AssetSymbolGroup g) {
        addAll(g);
    }

    /**
     * @param s the symbol to add
     */
    public void add(AssetSymbol s) {
        map_.put(s.getID(), s);
    }

    /**
     * @param s the set whose symbols are added
     */
    public void addAll(AssetSymbolSet s) {
        map_.putAll(s.map_);
    }

    /**
     * @param g the group whose symbols are added
     */
    public void addAll(AssetSymbolGroup g) {
        for (AssetSymbolGroup.Entry e : g.map_.values()) {
            map_.put(e.symbol.getID(), e.symbol);
        }
    }

    /**
     * Removes every symbol.
     */
    public void clear() {
        map_.clear();
    }

    /**
     * @param s the symbol
     * @return whether a symbol with its ID is in the set
     */
    public boolean contains(AssetSymbol s) {
        return map_.containsKey(s.getID());
    }

    /**
     * @return an iterator in ascending symbol ID
     */
    @Override
    public Iterator iterator() {
        return new Iterator(new ArrayList<AssetSymbol>(map_.values()).iterator());
    }

    /**
     * Frees the set; the memory goes to the garbage collector, so this may be called twice.
     */
    public void release() {
    }

    /**
     * @return the number of symbols
     */
    public int size() {
        return map_.size();
    }

    /**
     * Iterator over the symbols in ascending ID.
     */
    public static class Iterator extends DelegatingIterator<AssetSymbol> {
        Iterator(java.util.Iterator<AssetSymbol> it) {
            super(it);
        }
    }
}
