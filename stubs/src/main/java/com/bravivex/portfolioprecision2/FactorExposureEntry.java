/* Stand-in for the optimization engine's binding (com.bravivex.portfolioprecision2): a factor exposure with its
   weight. */
package com.bravivex.portfolioprecision2;

/**
 * A factor exposure and its weight.
 */
public class FactorExposureEntry {

    final FactorExposure exposure_;
    final double weight_;

    /**
     * @param exposure the exposure
     * @param weight its weight
     */
    public FactorExposureEntry(FactorExposure exposure, double weight) {
        exposure_ = exposure;
        weight_ = weight;
    }

    /**
     * @return the exposure
     */
    public FactorExposure getFactorExposure() {
        return exposure_;
    }

    /**
     * @return the weight
     */
    public double getWeight() {
        return weight_;
    }
}
