/* Stand-in for the optimization engine's binding (com.bravivex.portfolioprecision2): a closed interval. */
package com.bravivex.portfolioprecision2;

/**
 * A closed interval; an absent bound is infinite.
 */
public class Interval {

    private final double lower_, upper_;

    Interval(double lower, double upper) {
        lower_ = lower;
        upper_ = upper;
    }

    /**
     * @return the lower end
     */
    public double getLower() {
        return lower_;
    }

    /**
     * @return the upper end
     */
    public double getUpper() {
        return upper_;
    }
}
