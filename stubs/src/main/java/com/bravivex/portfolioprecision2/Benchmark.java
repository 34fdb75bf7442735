/* Stand-in for the optimization engine's binding (com.bravivex.portfolioprecision2): benchmark holdings of a Portfolio. */
package com.bravivex.portfolioprecision2;

/**
 * Benchmark holdings of a Portfolio. Its entries are the weights as given; once a benchmark
 * weight is set, the holdings the optimizer sees are the entries rescaled to sum to it.
 */
public class Benchmark extends AssetGroup {

    private final Portfolio folio_;
    private Double weight_;

    /**
     * @param folio the portfolio
     */
    public Benchmark(Portfolio folio) {
        folio_ = folio;
    }

    /**
     * @return the weight set by setBenchmarkWeight, else the sum of the entries
     */
    public double getBenchmarkWeight() {
        return weight_ != null ? weight_ : sum();
    }

    /**
     * @param weight the total the benchmark's holdings are scaled to
     */
    public void setBenchmarkWeight(double weight) {
        weight_ = weight;
    }

    private double sum() {
        double s = 0;
        for (double w : map_.values()) {
            s += w;
        }
        return s;
    }

    Portfolio getPortfolio() {
        return folio_;
    }

    /** The benchmark holding of a as the optimizer sees it (entry rescaled to the benchmark weight). */
    double getHolding(Asset a) {
        double w = get(a);
        if (weight_ == null) {
            return w;
        }
        double s = sum();
        return s == 0 ? 0.0 : w * weight_ / s;
    }
}
