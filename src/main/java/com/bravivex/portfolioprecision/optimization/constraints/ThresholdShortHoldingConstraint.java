/*
 * A threshold holding constraint that changes only the label built by toString. It inherits the
 * parent's tables, checks and destroy order, and the parent's makeCopy uses instanceof so copies
 * stay short constraints.
 */
package com.bravivex.portfolioprecision.optimization.constraints;

import com.bravivex.portfolioprecision.optimization.ComplianceAccount;
import com.bravivex.portfolioprecision.optimization.ComplianceAccountGroup;
import com.bravivex.portfolioprecision.optimization.Strategy;

public class ThresholdShortHoldingConstraint extends ThresholdHoldingConstraint {

	public ThresholdShortHoldingConstraint(Strategy strategy, String id,
			String desc) {
		super(strategy, id, desc);
	}
	
	public ThresholdShortHoldingConstraint(final ComplianceAccount account,
			final String id, final String desc) {
		super(account, id, desc);
	}
	
	public ThresholdShortHoldingConstraint(final ComplianceAccountGroup accountGroup,
			final String id, final String desc) {
		super(accountGroup, id, desc);
	}

	@Override
	public String toString() {
		// The check runs first, so an invalid object fails before its parent is read.
		validityCheck();
		return getParent().toString() + ":Constraint:"
			+ "ThresholdShortHolding:" + getIdentity();
	}
}
