/*
 * A ConstraintTerm subclass that only passes its workspace and a fixed true flag to the
 * superclass.
 */
package com.bravivex.portfolioprecision.optimization.constraints;

import com.bravivex.portfolioprecision.Workspace;

public class LimitLongHoldingTerm extends ConstraintTerm {

	public LimitLongHoldingTerm(Workspace workspace) {
		super(workspace, true);
	}

}
