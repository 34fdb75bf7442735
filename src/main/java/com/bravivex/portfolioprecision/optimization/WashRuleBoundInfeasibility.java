/*
 * Carries an asset and an optional qualification string as an infeasibility explanation, and
 * passes itself to a visitor's wash-rule-bound handler.
 */
package com.bravivex.portfolioprecision.optimization;

import com.bravivex.portfolioprecision.Asset;

public class WashRuleBoundInfeasibility extends InfeasibilityExplanation{
	
	private Asset asset_;
	private String qualification_;
	
	/**
	 * The qualification stays null with this constructor.
	 */
	WashRuleBoundInfeasibility(Asset asset){
		asset_=asset;
	}
	
	WashRuleBoundInfeasibility(Asset asset, String q){
		asset_=asset;
		qualification_=q;
	}
	
	public Asset getAsset(){
		return asset_;
	}
	
	public String getQualification(){
		return qualification_;
	}
	
	@Override
	public void accept(InfeasibilityVisitor v){
		v.visitWashRuleBound(this);
	}

}
