/*
 * Rejects a constraint whose scope is null, or, depending on the include flag, whose scope is
 * missing from or present in the configured list of scopes.
 */
package com.bravivex.portfolioprecision.optimization.constraints;

import com.bravivex.portfolioprecision.Workspace;
import com.bravivex.portfolioprecision.optimization.Constraint;
import com.bravivex.portfolioprecision.optimization.Constraint.Scope;
import com.bravivex.portfolioprecision.optimization.SanityCheckException;

/**
 * This constraint makes sure that the scope of the constraint is
 * in an acceptable range.
 * 
 */

class EnforceScopeSanityCheck extends SanityCheck {
	private Scope scopes[] = null;
	private boolean include;

	/**
	 * With include true the list is an allow-list, and with include false it is a deny-list, so
	 * scopes {ASSET} with false rejects ASSET and accepts any other scope.
	 */
	EnforceScopeSanityCheck(Scope scopes[], boolean include) {
		this.scopes = scopes;
		this.include = include;
	}
	
	@Override
	public void checkSanity(Workspace ws, Constraint c, boolean quiet)
			throws SanityCheckException {
		boolean ok = false;
		Scope scope = c.getProperties().getScope();
		
		if (scope==null) {
			throw new SanityCheckException("scope is null");
		}
		
		for (int i=0; i<scopes.length&&!ok; i++) {
			if (scopes[i] == scope) {
				ok = true;
				i = scopes.length;
			}
		}
		
		if ((include && !ok) || (!include && ok)) {
			throw new SanityCheckException("invalid scope: " + scope.toString());
		}
	}

}
