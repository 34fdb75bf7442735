/* Stand-in for the optimization engine's binding (com.bravivex.portfolioprecision2): the engine context of one workspace. */
package com.bravivex.portfolioprecision2;

import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

/**
 * Engine context of one workspace: the registry of its asset symbols and the solver parameters.
 */
public class Environment {

    private final Map<String, AssetSymbol> symbols_ = new TreeMap<String, AssetSymbol>();
    private final Map<Integer, Double> doubles_ = new HashMap<Integer, Double>();
    private final Map<Integer, Integer> ints_ = new HashMap<Integer, Integer>();

    /**
     * One-time global initialisation; nothing to set up, no native library is loaded.
     */
    public static void setUpAPI() {
    }

    /**
     * Global shutdown; nothing to tear down.
     */
    public static void tearDownAPI() {
    }

    /**
     * @return all live symbols created in this environment, one per ID, in ID order
     */
    public synchronized AssetSymbol[] getAssetSymbols() {
        return symbols_.values().toArray(new AssetSymbol[0]);
    }

    /**
     * Forgets the symbols and parameters.
     */
    public synchronized void release() {
        symbols_.clear();
        doubles_.clear();
        ints_.clear();
    }

    /**
     * @param index 0 run time max, 1 run time min, 5 RHS tolerance, 7 scale factor
     * @param value the value
     */
    public synchronized void setDoubleParameter(int index, double value) {
        doubles_.put(index, value);
    }

    /**
     * @param index 0 risk approximation, 1 cardinality branch
     * @param value the value
     */
    public synchronized void setIntParameter(int index, int value) {
        ints_.put(index, value);
    }

    /** The double parameter at index, or dflt when unset. */
    synchronized double getDoubleParameter(int index, double dflt) {
        Double d = doubles_.get(index);
        return d == null ? dflt : d;
    }

    /** The int parameter at index, or dflt when unset. */
    synchronized int getIntParameter(int index, int dflt) {
        Integer i = ints_.get(index);
        return i == null ? dflt : i;
    }

    synchronized void register(AssetSymbol s) {
        symbols_.put(s.getID(), s);
    }

    synchronized void unregister(AssetSymbol s) {
        symbols_.remove(s.getID(), s);
    }
}
