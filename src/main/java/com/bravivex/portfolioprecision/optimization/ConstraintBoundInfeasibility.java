/*
 * Records an infeasibility explanation tied to one constraint: the constraint, its value and a
 * lower and upper bound, plus optional qualification text. Only code in this package can build
 * one, and no shown method changes the fields after construction.
 */
package com.bravivex.portfolioprecision.optimization;

public class ConstraintBoundInfeasibility extends InfeasibilityExplanation {
	/**
	 * With this constructor the qualification stays null.
	 */
	ConstraintBoundInfeasibility(Constraint constraint, ConstraintValue constraintValue, double lower, double upper) {
		constraint_=constraint;
		constraintValue_=constraintValue;
		lower_=lower;
		upper_=upper;
	}

	ConstraintBoundInfeasibility(Constraint constraint, ConstraintValue constraintValue, double lower, double upper, String qualification) {
		constraint_=constraint;
		constraintValue_=constraintValue;
		lower_=lower;
		upper_=upper;
		qualification_ = qualification;
	}

	private Constraint constraint_;

	public Constraint getConstraint() {
		return constraint_;
	}

	private ConstraintValue constraintValue_;

	public ConstraintValue getConstraintValue() {
		return constraintValue_;
	}

	private double lower_;

	private String qualification_;

	public double getMinBound() {
		return lower_;
	}

	public String getQualification() {
		return qualification_;
	}

	private double upper_;

	public double getMaxBound() {
		return upper_;
	}

	/**
	 * Hands this object to the visitor's visitConstraintBound method.
	 */
	public void accept(InfeasibilityVisitor visitor) {
		visitor.visitConstraintBound(this);
	}
}
