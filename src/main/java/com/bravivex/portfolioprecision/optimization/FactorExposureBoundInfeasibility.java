package com.bravivex.portfolioprecision.optimization;

import com.bravivex.portfolioprecision.RiskfactorGroup;

/**
 * Contains the information about a constraint due to an infeasible 
 * factor exposure: the risk factor group, its bounds and an optional qualification.
 * 
 * @see InfeasibilityExplanation
 * @see InfeasibilityVisitor
 */
public class FactorExposureBoundInfeasibility extends InfeasibilityExplanation {

	private RiskfactorGroup rfg_;
		
	/**
	 * Bounds are stored as given; lower is not checked against upper.
	 */
	private double lower_;
	private double upper_;
	private String qualification_;
	
	/**
	 * Without a qualification, qualification_ stays null and getQualification returns null.
	 */
	FactorExposureBoundInfeasibility(RiskfactorGroup rfg, double lower, double upper) {
		rfg_ = rfg;
		lower_ = lower;
		upper_ = upper;
	}
	
	FactorExposureBoundInfeasibility(RiskfactorGroup rfg, double lower, double upper, String qualification) {
		rfg_ = rfg;
		lower_ = lower;
		upper_ = upper;
		qualification_ = qualification;
	}
	
	/**
	 * Return the risk factor group.
	 * 
	 * @return risk factor group 
	 */	
	public RiskfactorGroup getRiskFactorGroup() {
		return rfg_;
	}
	
	/**
	 * Return the lower bound.
	 * 
	 * @return lower bound
	 */	
	public double getMinBound() {
		return lower_;
	}
	
	/**
	 * Return the qualifier.
	 * 
	 * @return qualifier
	 */	
	public String getQualification(){
		return qualification_;
	}
	
	/**
	 * Return the upper bound.
	 * 
	 * @return upper bound
	 */
	public double getMaxBound() {
		return upper_;
	}
	
	/*
	 * Visitor method: 
	 * Visitors call the following method, which in this class always visits a
	 * {@link InfeasibilityVisitor#visitFactorExposureBound}.
	 */	
	@Override
	public void accept(InfeasibilityVisitor v) {
		// Double dispatch: this type always routes to visitFactorExposureBound.
		v.visitFactorExposureBound(this);
	}

}
