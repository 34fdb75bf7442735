/*
 * Validates a SelectionConstraint so that, once constraint defaults fill each selection's gaps,
 * every selection has exactly one numeric bound, non-negative soft values, and a penalty wherever
 * a max violation applies. Any other constraint type passes unchecked. Default values are checked
 * first, then each supported selection type is walked index by index, merging the selection's own
 * values with the defaults. Every problem becomes one line in a shared buffer. Empty selections
 * and a missing PENALTY_TYPE are added after the loop, and one SanityCheckException carrying all
 * the lines is thrown at the end.
 */
package com.bravivex.portfolioprecision.optimization.constraints;

import com.bravivex.portfolioprecision.IdentifiableObject;
import com.bravivex.portfolioprecision.Workspace;
import com.bravivex.portfolioprecision.optimization.Constraint;
import com.bravivex.portfolioprecision.optimization.Constraint.PenaltyType;
import com.bravivex.portfolioprecision.optimization.SanityCheckException;
import com.bravivex.portfolioprecision.optimization.constraints.ConstraintProperties.Property;
import com.bravivex.portfolioprecision.optimization.constraints.SelectionConstraint.SelectionType;

import java.util.Map;

/**
 * Like the min-or-max check, but after defaults are applied each selection must end up with
 * exactly one of MIN and MAX. Example: a default MAX of 0.1 and a selection setting only MIN 0.02
 * gives that selection both, which is reported.
 */
class SoftSelectionMinXorMaxCheck extends SanityCheck {
	
	/**
	 * Affects only the sign tests on MIN and MAX; negative PENALTY and MAX_VIOLATION are rejected
	 * whatever this holds.
	 */
	private boolean allowNegatives = false;
	
	SoftSelectionMinXorMaxCheck(boolean allowNeg) {
		allowNegatives = allowNeg;
	}
	
	@Override
	public void checkSanity(Workspace ws, Constraint constraint, boolean quiet) throws SanityCheckException {
		
		// Constraints of any other type return without any check or exception.
		if(constraint instanceof SelectionConstraint) {
			SelectionConstraint selectionConstraint = (SelectionConstraint)constraint;
			StringBuffer messages = new StringBuffer();
			
			@SuppressWarnings("unchecked")
			final Map<Property, Object> props = selectionConstraint.getPropertiesMap();
			Double defaultPenalty = (Double)props.get(Property.PENALTY);
			Double defaultMaxViolation = (Double)props.get(Property.MAX_VIOLATION);
			Double defaultMax = (Double)props.get(Property.MAX);
			// MIN is read without first asking whether the constraint supports it, so a missing
			// MIN simply stays null.
			Double defaultMin = (Double)props.get(Property.MIN);
			// Starts from the defaults and also becomes true below if any selection sets its own
			// penalty or max violation; soft values then require PENALTY_TYPE.
			boolean isSoft = defaultMaxViolation != null || defaultPenalty != null;
			
			if(log.isDebugEnabled()) {
				log.debug("defaultPenalty=" + defaultPenalty);
				log.debug("defaultMaxViolation=" + defaultMaxViolation);
				log.debug("defaultMax=" + defaultMax);
				log.debug("defaultMin" + defaultMin);
				log.debug("isSoft=" + isSoft);
			}
			
			if(defaultPenalty != null && defaultPenalty < 0.0) {
				messages.append(Property.PENALTY);
				messages.append(" can't be negative");
				messages.append("\n");
			}
			if(defaultMaxViolation != null && defaultMaxViolation < 0.0) {
				messages.append(Property.MAX_VIOLATION);
				messages.append(" can't be negative");
				messages.append("\n");
			}
			// A negative default MAX is reported here and again for each selection that inherits
			// it. A negative default MIN has no constraint-level test and is reported only per
			// inheriting selection.
			if(defaultMax != null && !allowNegatives && defaultMax < 0.0) {
				messages.append(Property.MAX);
				messages.append(" can't be negative");
				messages.append("\n");
			}
			// If both defaults were set, every selection that inherits them would carry both
			// bounds.
			if(defaultMax != null && defaultMin != null) {
				messages.append("Either default max or default min must be specified, not both");
				messages.append("\n");
			}
			
			
			boolean hasSelection = false;
			boolean bDebug = log.isDebugEnabled();
			
			// When every supported type has a count of zero, the inner body never runs,
			// hasSelection stays false and only the empty-selection line is added.
			for(SelectionType type : SelectionConstraint.getSupportedSelectionTypes(selectionConstraint)) {
				
				int size = selectionConstraint.getSelectionCount(type);
				
				for (int i = 0; i < size; i++) {
					hasSelection = true;
					IdentifiableObject selection = (IdentifiableObject)selectionConstraint.getSelection(type, i);
					
					ConstraintProperties selectionProperties = selectionConstraint.getSelectionProperties(type, i);
					
					if(bDebug)
					{
						log.debug("checking selection properties for " + selection.getIdentity());
					}
					
					Double selMaxViolation = (Double)selectionProperties.getProperty(Property.MAX_VIOLATION);
					Double selMax = (Double)selectionProperties.getProperty(Property.MAX);
					Double selMin = (Double)selectionProperties.getProperty(Property.MIN);
					Double selPenalty = (Double)selectionProperties.getProperty(Property.PENALTY);
					
					// Tested on the selection's raw values before defaults are merged in; the
					// default terms already cover any softness that inheriting would give.
					if ( (selMaxViolation != null) || (selPenalty != null) || (defaultPenalty != null) || (defaultMaxViolation != null) ) {
						isSoft=true;
					}
					
					// Defaults fill gaps before the exactly-one test, so a selection's own MIN
					// combined with a default MAX counts as both.
					if(selMaxViolation == null) {
						selMaxViolation = defaultMaxViolation;
					}
					if(selMax == null) {
						selMax = defaultMax;
					}
					if(selMin == null) {
						selMin = defaultMin;
					}
					if(selPenalty == null) {
						selPenalty = defaultPenalty;
					}
					
					// For example, a default MIN of 0.02 with a selection whose own MAX is 0.1
					// trips this, although neither source sets both on its own.
					if(selMax != null && selMin != null) {
						// This line doesn't name the selection; one copy is added per offending
						// selection.
						messages.append("Either max or min must be specified, not both\n");
					}
					// Reached only when neither the selection nor the constraint gives a bound,
					// for example a selection with only PENALTY and no default MIN or MAX.
					if(selMax == null && selMin == null) {
						messages.append("Properties min and max can't both be null for ");
						messages.append(type);
						messages.append(" with id ");
						messages.append(selection.getIdentity());
						messages.append("\n");
					}
					
					if (bDebug) {
						log.debug("selMaxViolation=" + selMaxViolation);
						log.debug("selMax=" + selMax);
						log.debug("selMin=" + selMin);
						log.debug("selPenalty=" + selPenalty);
					}
					
					// A max violation, own or inherited, requires a penalty; a penalty alone is
					// accepted.
					if(selMaxViolation != null && selPenalty == null) {
						messages.append("Missing property ");
						messages.append(Property.PENALTY);
						messages.append(" for ");
						messages.append(type);
						messages.append(" with id ");
						messages.append(selection.getIdentity());
						messages.append("\n");
					}
					
					// selPenalty may be the inherited default, so a negative default penalty is
					// reported once above and again here for each selection without its own
					// penalty.
					if(selPenalty != null && selPenalty < 0.0) {
						messages.append(Property.PENALTY);
						messages.append(" can't be negative for ");
						messages.append(type);
						messages.append(" with id ");
						messages.append(selection.getIdentity());
						messages.append("\n");
					}
					
					if(selMax != null && selMax < 0.0 && !allowNegatives) {
						messages.append(Property.MAX);
						messages.append(" can't be negative for ");
						messages.append(type);
						messages.append(" with id ");
						messages.append(selection.getIdentity());
						messages.append("\n");
					}
					if(selMin != null && selMin < 0.0 && !allowNegatives) {
						messages.append(Property.MIN);
						messages.append(" can't be negative for ");
						messages.append(type);
						messages.append(" with id ");
						messages.append(selection.getIdentity());
						messages.append("\n");
					}
					// The same repetition applies to an inherited negative default max violation.
					if(selMaxViolation != null && selMaxViolation < 0.0) {
						messages.append(Property.MAX_VIOLATION);
						messages.append(" can't be negative for ");
						messages.append(type);
						messages.append(" with id ");
						messages.append(selection.getIdentity());
						messages.append("\n");
					}
				}
			}
			if(!hasSelection) {
				messages.append("Selection can't be empty\n");
			}
			// PENALTY_TYPE is read from the constraint's own properties, so one line is added at
			// most, however many selections are soft.
			if(isSoft) {
				PenaltyType pType = (PenaltyType)props.get(Property.PENALTY_TYPE);
				if(pType == null) {
					messages.append(Property.PENALTY_TYPE);
					messages.append(" is required when soft values are given\n");
				}
			}
			
			// An empty buffer means every check passed and the method returns normally.
			if(messages.length() > 0) {
				throw new SanityCheckException(messages.toString());
			}
		}
	}
}
