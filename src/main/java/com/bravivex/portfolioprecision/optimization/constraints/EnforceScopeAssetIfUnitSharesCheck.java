package com.bravivex.portfolioprecision.optimization.constraints;

import com.bravivex.portfolioprecision.Unit;
import com.bravivex.portfolioprecision.Workspace;
import com.bravivex.portfolioprecision.optimization.Constraint;
import com.bravivex.portfolioprecision.optimization.Constraint.Scope;
import com.bravivex.portfolioprecision.optimization.SanityCheckException;

/**
 * This constraint checks to make sure that if the unit is SHARES,
 * then the scope is ASSET (a null scope is rejected as well)
 */

class EnforceScopeAssetIfUnitSharesCheck extends SanityCheck {
	
	@Override
	public void checkSanity(Workspace ws, Constraint c, boolean quiet)
			throws SanityCheckException {
       ConstraintProperties props = c.getProperties();
       Scope scope = props.getScope();
       Unit unit = props.getUnit();
       // Fires only for a SHARES unit; any other unit, or a null unit, passes whatever the scope.
       // For SHARES, a null scope fails the same way a non-ASSET scope does.
       if (unit!=null && unit == Unit.SHARES && (scope==null || scope!=Scope.ASSET)) {
           throw new SanityCheckException("unit SHARES only valid with scope ASSET");
       }
   }

}
