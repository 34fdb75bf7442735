/*
 * Checks a constraint's constraint-wide soft settings. When MAX_VIOLATION or PENALTY is set,
 * PENALTY_TYPE and a non-negative PENALTY are required, and MAX_VIOLATION must not be negative.
 * All problems are thrown together as one SanityCheckException, and a constraint with neither
 * value passes unchecked.
 */
package com.bravivex.portfolioprecision.optimization.constraints;

import com.bravivex.portfolioprecision.Workspace;
import com.bravivex.portfolioprecision.optimization.Constraint;
import com.bravivex.portfolioprecision.optimization.Constraint.PenaltyType;
import com.bravivex.portfolioprecision.optimization.SanityCheckException;
import com.bravivex.portfolioprecision.optimization.constraints.ConstraintProperties.Property;

import java.util.Map;

class SoftValidCheck extends SanityCheck {
	@Override
	public void checkSanity(Workspace ws, Constraint constraint, boolean quiet) throws SanityCheckException {
		StringBuffer messages = new StringBuffer();
		@SuppressWarnings("unchecked")
		final Map<Property, Object> props = constraint.getPropertiesMap();
		
		Double maxViolation = (Double)props.get(Property.MAX_VIOLATION);
		Double penalty = (Double)props.get(Property.PENALTY);
		PenaltyType penaltyType = (PenaltyType)props.get(Property.PENALTY_TYPE);
		// A max violation alone still makes the constraint soft; for example, a MAX_VIOLATION of
		// 0.5 with no PENALTY reports the penalty as required.
		boolean softImplied = maxViolation != null || penalty != null;
		
		if(softImplied) {
			
			if(penaltyType == null) {
				messages.append(Property.PENALTY_TYPE);
				messages.append(" is required when soft values are given\n");
			}
			
			if(maxViolation != null && maxViolation < 0.0) {
				messages.append(Property.MAX_VIOLATION);
				messages.append(" can't be negative\n");
			}
			
			if(penalty == null) {
				messages.append(Property.PENALTY);
				messages.append(" required for soft constraint\n");
			} else if(penalty < 0.0) {
				messages.append(Property.PENALTY);
				messages.append(" can't be negative\n");
			}
		}
		
		if(messages.length() > 0) {
			throw new SanityCheckException(messages.toString());
		}
	}
}
