package com.bravivex.portfolioprecision.optimization;

import com.bravivex.portfolioprecision.Asset;

/**
 * Contains an explanation of infeasibility on a definition constraint
 * for a particular asset.
 * 
 * @see InfeasibilityExplanation
 * @see InfeasibilityVisitor
 */
public class DefinitionConstraintInfeasibility extends InfeasibilityExplanation {

	private Asset asset_;
	private String qual_;

	/**
	 * Asset and qualification are stored as given, with no checks.
	 */
	DefinitionConstraintInfeasibility(Asset asset, String qual) {
		asset_ = asset;
		qual_ = qual;
	}
	
	/**
	 * Return qualification on the constraint.
	 * 
	 * @return qualification on constraint.
	 */
	public String getQualification() {
		return qual_;
	}
	
	/**
	 * Return the asset that this explanation refers to.
	 * 
	 * @return the asset that this explanation refers to 
	 */
	public Asset getAsset() {
		return asset_;
	}
	
	/*
	 * Visitor method: 
	 * Visitors call the following method, which in this class always visits a
	 * {@link InfeasibilityVisitor#visitDefinitionConstraintBound}.
	 */
	@Override
	public void accept(InfeasibilityVisitor v) {
		// Double dispatch: this type always routes to visitDefinitionConstraintBound.
		v.visitDefinitionConstraintBound(this);
	}

}
