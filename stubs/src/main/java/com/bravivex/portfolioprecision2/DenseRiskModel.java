/* Stand-in for the optimization engine's binding (com.bravivex.portfolioprecision2): risk model given by a full covariance matrix. */
package com.bravivex.portfolioprecision2;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Risk model given by the full asset covariance matrix Q (symmetric).
 */
public class DenseRiskModel extends RiskModel {

    private final TreeMap<String, AssetSymbol> assets_ = new TreeMap<String, AssetSymbol>();
    private final Map<String, Map<String, Double>> cov_ = new HashMap<String, Map<String, Double>>();

    /**
     * @param env the environment
     * @param name the model's name
     */
    public DenseRiskModel(Environment env, String name) {
        super(name);
    }

    /**
     * @param s the symbol to add (with zero covariances)
     */
    public void addAsset(AssetSymbol s) {
        assets_.putIfAbsent(s.getID(), s);
    }

    /**
     * @param s the symbol
     * @return whether the model has it
     */
    public boolean containsAssetSymbol(AssetSymbol s) {
        return assets_.containsKey(s.getID());
    }

    /**
     * @return the model's symbols in ascending ID
     */
    public Iterable<AssetSymbol> getAssetSymbols() {
        return modelSymbols();
    }

    /**
     * @param s1 first symbol
     * @param s2 second symbol
     * @return their covariance, 0 when not set
     */
    public double getCovariance(AssetSymbol s1, AssetSymbol s2) {
        return cov(s1.getID(), s2.getID());
    }

    /**
     * Sets the covariance of the pair (both orders); the symbols are added when new.
     * @param s1 first symbol
     * @param s2 second symbol
     * @param v the covariance
     */
    public void setCovariance(AssetSymbol s1, AssetSymbol s2, double v) {
        addAsset(s1);
        addAsset(s2);
        cov_.computeIfAbsent(s1.getID(), k -> new HashMap<String, Double>()).put(s2.getID(), v);
        cov_.computeIfAbsent(s2.getID(), k -> new HashMap<String, Double>()).put(s1.getID(), v);
    }

    private double cov(String id1, String id2) {
        Map<String, Double> row = cov_.get(id1);
        Double v = row == null ? null : row.get(id2);
        return v == null ? 0.0 : v;
    }

    @Override
    List<AssetSymbol> modelSymbols() {
        return new ArrayList<AssetSymbol>(assets_.values());
    }

    @Override
    double[][] covariance(List<AssetSymbol> syms) {
        int n = syms.size();
        double[][] q = new double[n][n];
        for (int i = 0; i < n; i++) {
            for (int j = 0; j < n; j++) {
                q[i][j] = cov(syms.get(i).getID(), syms.get(j).getID());
            }
        }
        return q;
    }

    @Override
    double[] times(List<AssetSymbol> syms, double[] h) {
        double[] r = new double[syms.size()];
        for (int i = 0; i < r.length; i++) {
            Map<String, Double> row = cov_.get(syms.get(i).getID());
            if (row == null) {
                continue;
            }
            for (int j = 0; j < r.length; j++) {
                if (h[j] != 0) {
                    Double v = row.get(syms.get(j).getID());
                    if (v != null) {
                        r[i] += v * h[j];
                    }
                }
            }
        }
        return r;
    }
}
