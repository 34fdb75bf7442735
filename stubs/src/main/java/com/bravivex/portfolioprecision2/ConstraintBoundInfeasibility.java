/* Stand-in for the optimization engine's binding (com.bravivex.portfolioprecision2): a constraint's bounds cannot be
   met. */
package com.bravivex.portfolioprecision2;

/**
 * The bounds of a constraint (in its units) cannot be met together with the other constraints.
 */
public class ConstraintBoundInfeasibility extends InfeasibilityExplanation {

    private final Constraint constraint_;
    private final Interval interval_;

    ConstraintBoundInfeasibility(Constraint constraint, Interval interval) {
        constraint_ = constraint;
        interval_ = interval;
    }

    /**
     * @return the constraint
     */
    public Constraint getConstraint() {
        return constraint_;
    }

    /**
     * @return its bounds
     */
    public Interval getInterval() {
        return interval_;
    }

    @Override
    public void accept(InfeasibilityVisitor visitor) {
        visitor.visitConstraintBound(this);
    }
}
