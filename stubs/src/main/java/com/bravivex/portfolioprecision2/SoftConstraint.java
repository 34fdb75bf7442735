/* Stand-in for the optimization engine's binding (com.bravivex.portfolioprecision2): a constraint that may be made
   soft, its violation then penalised in the objective. */
package com.bravivex.portfolioprecision2;

/**
 * A constraint that may be soft: its violation (in currency, or in names for counts) is then allowed at a linear
 * or quadratic cost per unit, optionally up to a maximum violation.
 */
public abstract class SoftConstraint extends LhsConstraint {

    boolean soft_;
    PenaltyType type_ = PenaltyType.Linear;
    double penalty_;
    double maxViolation_ = Double.NaN;

    SoftConstraint(Portfolio folio) {
        super(folio, true);
    }

    SoftConstraint(Portfolio folio, boolean attach) {
        super(folio, attach);
    }

    /**
     * @return the maximum violation (currency, or names for counts), NaN when none
     */
    public double getMaxViolation() {
        return maxViolation_;
    }

    /**
     * @return whether a maximum violation is set
     */
    public boolean hasMaxViolation() {
        return !Double.isNaN(maxViolation_);
    }

    /**
     * @return whether the constraint is soft
     */
    public boolean isSoft() {
        return soft_;
    }

    /**
     * Makes the constraint soft.
     * @param type linear or quadratic penalty
     * @param penalty cost per unit of violation
     */
    public void setSoftConstraint(PenaltyType type, double penalty) {
        setSoftConstraint(type, penalty, Double.NaN);
    }

    /**
     * Makes the constraint soft, with a maximum violation.
     * @param type linear or quadratic penalty
     * @param penalty cost per unit of violation
     * @param maxViolation the largest violation allowed, in currency (names for counts)
     */
    public void setSoftConstraint(PenaltyType type, double penalty, double maxViolation) {
        soft_ = true;
        type_ = type;
        penalty_ = penalty;
        maxViolation_ = maxViolation;
    }
}
