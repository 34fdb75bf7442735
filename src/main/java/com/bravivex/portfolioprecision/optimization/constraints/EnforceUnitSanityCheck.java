package com.bravivex.portfolioprecision.optimization.constraints;

import com.bravivex.portfolioprecision.Unit;
import com.bravivex.portfolioprecision.Workspace;
import com.bravivex.portfolioprecision.optimization.Constraint;
import com.bravivex.portfolioprecision.optimization.SanityCheckException;

/**
 * This class checks to make sure that the unit set in the constraint is acceptable.
 * 
 */

class EnforceUnitSanityCheck extends SanityCheck {
	private Unit units[] = null;
	private boolean enforceNull = true;

	/**
	 * This form keeps enforceNull true, so a null unit is rejected.
	 */
	EnforceUnitSanityCheck(Unit units[]) {
		this.units = units;
	}

	/**
	 * @param units the acceptable units
	 * @param enforceNull if true, a null unit is rejected;
	 * otherwise a null unit passes the check.
	 */
	EnforceUnitSanityCheck(Unit units[], boolean enforceNull) {
		this.units = units;
		this.enforceNull = enforceNull;
	}

	@Override
	public void checkSanity(Workspace ws, Constraint c, boolean quiet)
			throws SanityCheckException {
		boolean ok = false;
		Unit unit = c.getProperties().getUnit();

		if (unit==null) {
			if (enforceNull)
				throw new SanityCheckException("unit must not be null");
			else
				return;
		}

		// With an empty units array no unit is accepted. Only a null unit can then pass, and only
		// when enforceNull is false.
		for (int i=0; i<units.length&&!ok; i++) {
			if (units[i] == unit) {
				ok = true;
			}
		}

		if (!ok) {
			throw new SanityCheckException("invalid unit: " + unit.toString());
		}
	}

}
