/*
 * A threshold trade constraint for buy trades, whose three constructors pass a strategy, a
 * compliance account or an account group straight to ThresholdTradeConstraint.
 */
package com.bravivex.portfolioprecision.optimization.constraints;

import com.bravivex.portfolioprecision.optimization.ComplianceAccount;
import com.bravivex.portfolioprecision.optimization.ComplianceAccountGroup;
import com.bravivex.portfolioprecision.optimization.Strategy;

/**
 * Threshold trade constraint applied to buy trades.
 */
public class ThresholdBuyTradeConstraint extends ThresholdTradeConstraint {

	public ThresholdBuyTradeConstraint(Strategy strategy, final String id, final String desc) {
		super(strategy, id, desc);
	}
	
	public ThresholdBuyTradeConstraint(ComplianceAccount account, final String id, final String desc) {
		super(account, id, desc);
	}

	public ThresholdBuyTradeConstraint(ComplianceAccountGroup accountGroup, final String id, final String desc) {
		super(accountGroup, id, desc);
	}
	
	@Override
	public String toString() {
		// Runs validityCheck before building the text, which joins the parent's string, a fixed
		// buy-threshold tag and this constraint's identity.
		validityCheck();
		return getParent().toString() + ":Constraint:ThresholdBuyTrade:" + getIdentity();		
	}
}
