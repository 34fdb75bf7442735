/* Stand-in for the optimization engine's binding (com.bravivex.portfolioprecision2): a factor exposure's bounds
   cannot be met. */
package com.bravivex.portfolioprecision2;

/**
 * The bounds on a factor exposure cannot be met together with the other constraints.
 */
public class FactorExposureBoundInfeasibility extends InfeasibilityExplanation {

    private final FactorExposure exposure_;
    private final Interval interval_;

    FactorExposureBoundInfeasibility(FactorExposure exposure, Interval interval) {
        exposure_ = exposure;
        interval_ = interval;
    }

    /**
     * @return the factor exposure
     */
    public FactorExposure getFactorExposure() {
        return exposure_;
    }

    /**
     * @return its bounds
     */
    public Interval getInterval() {
        return interval_;
    }

    @Override
    public void accept(InfeasibilityVisitor visitor) {
        visitor.visitFactorExposureBound(this);
    }
}
