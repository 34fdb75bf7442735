/* Stand-in for the optimization engine's binding (com.bravivex.portfolioprecision2): common base of the risk models. */
package com.bravivex.portfolioprecision2;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

/**
 * A risk model: an asset covariance matrix Q, factor-based or dense. Holdings are currency values;
 * a symbol the model does not know has zero risk.
 */
public abstract class RiskModel {

    private final String name_;

    RiskModel(String name) {
        name_ = name;
    }

    /**
     * @return the model's name
     */
    public String getName() {
        return name_;
    }

    /**
     * Frees the model; the memory goes to the garbage collector, so this may be called twice.
     */
    public void release() {
    }

    /** The model's symbols in ascending ID. */
    abstract List<AssetSymbol> modelSymbols();

    /** Q restricted to syms (rows and columns in list order). */
    abstract double[][] covariance(List<AssetSymbol> syms);

    /** (Q h) restricted to syms, for h given on syms. */
    abstract double[] times(List<AssetSymbol> syms, double[] h);

    /** h1' Q h2. */
    double covariance(AssetSymbolGroup h1, AssetSymbolGroup h2) {
        List<AssetSymbol> syms = symbols(h1, h2);
        return dot(vector(h1, syms), times(syms, vector(h2, syms)));
    }

    /** h' Q h. */
    double variance(AssetSymbolGroup h) {
        return covariance(h, h);
    }

    /** The symbols of the groups, once each, in ascending ID. */
    static List<AssetSymbol> symbols(AssetSymbolGroup... groups) {
        TreeMap<String, AssetSymbol> m = new TreeMap<String, AssetSymbol>();
        for (AssetSymbolGroup g : groups) {
            for (AssetSymbolGroup.Entry e : g.map_.values()) {
                m.putIfAbsent(e.symbol.getID(), e.symbol);
            }
        }
        return new ArrayList<AssetSymbol>(m.values());
    }

    /** The weights of g on syms (0 where absent). */
    static double[] vector(AssetSymbolGroup g, List<AssetSymbol> syms) {
        double[] v = new double[syms.size()];
        for (int i = 0; i < v.length; i++) {
            v[i] = g.get(syms.get(i));
        }
        return v;
    }

    static double dot(double[] a, double[] b) {
        double s = 0;
        for (int i = 0; i < a.length; i++) {
            s += a[i] * b[i];
        }
        return s;
    }
}
