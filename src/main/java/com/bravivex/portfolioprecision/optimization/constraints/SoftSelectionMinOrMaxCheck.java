/*
 * Checks a selection constraint's soft settings and bounds, gathering every problem into one
 * message and throwing a single SanityCheckException at the end. The exception is a named value
 * group or metagroup missing from the workspace, which throws at once. Constraint-wide defaults
 * for penalty, max violation, max and min are read and checked first. Then each selection of each
 * supported type is checked with its own values, falling back to the defaults where unset.
 * Constraints that are not a SelectionConstraint pass with no checks.
 */
package com.bravivex.portfolioprecision.optimization.constraints;

import com.bravivex.portfolioprecision.Group;
import com.bravivex.portfolioprecision.IdentifiableObject;
import com.bravivex.portfolioprecision.Metagroup;
import com.bravivex.portfolioprecision.Workspace;
import com.bravivex.portfolioprecision.optimization.Constraint;
import com.bravivex.portfolioprecision.optimization.Constraint.PenaltyType;
import com.bravivex.portfolioprecision.optimization.Constraint.Scope;
import com.bravivex.portfolioprecision.optimization.SanityCheckException;
import com.bravivex.portfolioprecision.optimization.constraints.ConstraintProperties.Property;
import com.bravivex.portfolioprecision.optimization.constraints.SelectionConstraint.SelectionType;

import java.util.Map;

class SoftSelectionMinOrMaxCheck extends SanityCheck {
	
	/**
	 * When true, negative MAX and MIN values are not reported, whether default or per selection;
	 * negative PENALTY and MAX_VIOLATION are reported regardless of this flag.
	 */
	private boolean allowNegatives = false;
	
	SoftSelectionMinOrMaxCheck(boolean allowNeg) {
		allowNegatives = allowNeg;
	}
	
	@Override
	public void checkSanity(Workspace ws, Constraint constraint, boolean quiet) throws SanityCheckException {
		
		// Any other constraint type returns without checking anything and without throwing.
		if(constraint instanceof SelectionConstraint) {
			SelectionConstraint selectionConstraint = (SelectionConstraint)constraint;
			// Each problem is appended as one line so that a single exception can list every
			// problem found.
			StringBuffer messages = new StringBuffer();
			
			@SuppressWarnings("unchecked")
			final Map<Property, Object> props = selectionConstraint.getPropertiesMap();
			Double defaultPenalty = (Double)props.get(Property.PENALTY);
			Double defaultMaxViolation = (Double)props.get(Property.MAX_VIOLATION);
			Double defaultMax = (Double)props.get(Property.MAX);
			boolean defaultPenaltyNull = defaultPenalty == null;
			boolean defaultMaxViolationNull = defaultMaxViolation == null;
			boolean defaultMaxNull = defaultMax == null;
			Scope scope = (Scope)props.get(Property.SCOPE);
			boolean hasSoft = false;
			// A constraint-wide penalty or max violation makes every selection soft, so this value
			// seeds isLocalSoft for each selection in the loop below.
			boolean isGlobalSoft = !defaultMaxViolationNull || !defaultPenaltyNull;
			// MIN is read only when the constraint supports it; otherwise defaultMin stays null
			// and the per-selection checks demand a MAX or a max group or metagroup instead of
			// either bound.
			boolean minSupported = selectionConstraint.supportsProperty(Property.MIN);
			Double defaultMin = null;
			if(minSupported) {
				defaultMin = (Double)props.get(Property.MIN);
			}
			
			if(log.isDebugEnabled()) {
				log.debug("defaultPenaltyNull=" + defaultPenaltyNull);
				log.debug("defaultMaxViolationNull=" + defaultMaxViolationNull);
				log.debug("defaultMaxNull=" + defaultMaxNull);
				log.debug("defaultPenalty=" + defaultPenalty);
				log.debug("defaultMaxViolation=" + defaultMaxViolation);
				log.debug("defaultMax=" + defaultMax);
				log.debug("isSoft=" + isGlobalSoft);
				log.debug("minSupported=" + minSupported);
				log.debug("defaultMin=" + defaultMin);
			}
			
			if(!defaultPenaltyNull && defaultPenalty < 0.0) {
				messages.append(Property.PENALTY);
				messages.append(" can't be negative");
				messages.append("\n");
			}
			if(!defaultMaxViolationNull && defaultMaxViolation < 0.0) {
				messages.append(Property.MAX_VIOLATION);
				messages.append(" can't be negative");
				messages.append("\n");
			}
			if(!defaultMaxNull && !allowNegatives && defaultMax < 0.0) {
				messages.append("default ");
				messages.append(Property.MAX);
				messages.append(" can't be negative");
				messages.append("\n");
			}
			// Example: with a default MIN of 5 and a default MAX of 3, the greater-than message is
			// added; with allowNegatives false, a default MIN of -1 adds a negative message as
			// well.
			if(minSupported && defaultMin != null) {
				if(defaultMax != null && defaultMin > defaultMax) {
					messages.append("default ");
					messages.append(Property.MIN);
					messages.append(" can't be greater than ");
					messages.append(Property.MAX);
					messages.append("\n");
				}
				if(defaultMin < 0.0 && !allowNegatives) {
					messages.append("default ");
					messages.append(Property.MIN);
					messages.append(" can't be negative");
					messages.append("\n");
				}
			}
			
			// Stays false when no supported type holds any selection, which later adds the
			// empty-selection message.
			boolean hasSelection = false;
			boolean bDebug = log.isDebugEnabled();
			
			for(SelectionType type : SelectionConstraint.getSupportedSelectionTypes(selectionConstraint)) {
				
				int size = selectionConstraint.getSelectionCount(type);
				
				for (int i = 0; i < size; i++) {
					hasSelection = true;
					boolean isLocalSoft = isGlobalSoft;
					IdentifiableObject selection = (IdentifiableObject)selectionConstraint.getSelection(type, i);
					
					ConstraintProperties selectionProperties = selectionConstraint.getSelectionProperties(type, i);
					
					@SuppressWarnings("unchecked")
					Map<Property, Object> selProps = selectionProperties.getConstraintPropertiesMap();
					if(bDebug)
					{
						log.debug("checking selection properties for " + selection.getIdentity());
					}
					
					Double selMaxViolation = (Double)selectionProperties.getProperty(Property.MAX_VIOLATION);
					Double selMax = (Double)selectionProperties.getProperty(Property.MAX);
					Double selPenalty = (Double)selectionProperties.getProperty(Property.PENALTY);
					Double selMin = (Double)selProps.get(Property.MIN);
					
					// An unset per-selection MAX falls back to the default so that the later
					// checks see the effective value; for example, a default MAX of 10 with no
					// selection MAX gives selMax 10.
					if(selMax == null) {
						selMax = defaultMax;
					}
					
					if(selMax != null && selMax < 0.0 && !allowNegatives) {
						messages.append(Property.MAX);
						messages.append(" can't be negative for ");
						messages.append(type);
						messages.append(" with id ");
						messages.append(selection.getIdentity());
						messages.append("\n");
					}
					
					// A soft value at either level makes this selection soft; a missing penalty or
					// max violation is filled from the defaults before being checked.
					if(selMaxViolation != null || selPenalty != null || !defaultPenaltyNull || !defaultMaxViolationNull) {
						
						isLocalSoft = true;
						
						if(selMaxViolation == null) {
							selMaxViolation = defaultMaxViolation;
						}
						if(selPenalty == null) {
							selPenalty = defaultPenalty;
						}
						
						if(selPenalty != null && selPenalty < 0.0) {
							messages.append(Property.PENALTY);
							messages.append(" can't be negative for ");
							messages.append(type);
							messages.append(" with id ");
							messages.append(selection.getIdentity());
							messages.append("\n");
						}
						
						if(selMaxViolation != null && selMaxViolation < 0.0) {
							messages.append(Property.MAX_VIOLATION);
							messages.append(" can't be negative for ");
							messages.append(type);
							messages.append(" with id ");
							messages.append(selection.getIdentity());
							messages.append("\n");
						}
						
						// A max violation with no penalty at either level is reported as a missing
						// PENALTY for this selection.
						if(selMaxViolation != null && selPenalty == null) {
							messages.append("Missing property ");
							messages.append(Property.PENALTY.toString());
							messages.append(" for ");
							messages.append(type);
							messages.append(" with id ");
							messages.append(selection.getIdentity());
							messages.append("\n");
						}
					}
					// Once any selection is soft, hasSoft stays true, and PENALTY_TYPE becomes
					// required after the loop.
					hasSoft = hasSoft || isLocalSoft;
					
					String selMinGroup = (String)selProps.get(Property.MIN_VALUES_GROUP);
					String selMaxGroup = (String)selProps.get(Property.MAX_VALUES_GROUP);
					// These lookups run before the null test below; their results also feed the
					// later check that at least one bound exists.
					Group minValuesGroup = ws.getGroup(selMinGroup);
					Group maxValuesGroup = ws.getGroup(selMaxGroup);
					// Value groups are accepted only on SET selections under ASSET scope. A named
					// group absent from the workspace throws immediately, and the messages
					// collected so far are dropped.
					if(selMinGroup != null || selMaxGroup != null) {
						if(type != SelectionType.SET) {
							messages.append("Properties ");
							messages.append(Property.MIN_VALUES_GROUP);
							messages.append(" and ");
							messages.append(Property.MAX_VALUES_GROUP);
							messages.append(" are not allowed for type ");
							messages.append(type);
							messages.append(" with id ");
							messages.append(selection.getIdentity());
							messages.append("\n");
						}
						if(scope != Scope.ASSET) {
							messages.append("Properties ");
							messages.append(Property.MIN_VALUES_GROUP);
							messages.append(" and ");
							messages.append(Property.MAX_VALUES_GROUP);
							messages.append(" are not allowed for scope ");
							messages.append(scope);
							messages.append("\n");
						}
						if(selMinGroup != null && minValuesGroup == null) {
							throw new SanityCheckException(selMinGroup + " not present in workspace\n");
						}
						if(selMaxGroup != null && maxValuesGroup == null) {
							throw new SanityCheckException(selMaxGroup + " not present in workspace\n");
						}
					}

					String selMinMetagroup = (String)selProps.get(Property.MIN_VALUES_METAGROUP);
					String selMaxMetagroup = (String)selProps.get(Property.MAX_VALUES_METAGROUP);
					Metagroup minValuesMetagroup = ws.getMetagroup(selMinMetagroup);
					Metagroup maxValuesMetagroup = ws.getMetagroup(selMaxMetagroup);
					// Value metagroups are accepted only on METAGROUP selections under MEMBER
					// scope, with the same immediate throw when a named metagroup is missing.
					if(selMinMetagroup != null || selMaxMetagroup != null) {
						if(type != SelectionType.METAGROUP) {
							messages.append("Properties ");
							messages.append(Property.MIN_VALUES_METAGROUP);
							messages.append(" and ");
							messages.append(Property.MAX_VALUES_METAGROUP);
							messages.append(" are not allowed for type ");
							messages.append(type);
							messages.append(" with id ");
							messages.append(selection.getIdentity());
							messages.append("\n");
						}
						if(scope != Scope.MEMBER) {
							messages.append("Properties ");
							messages.append(Property.MIN_VALUES_METAGROUP);
							messages.append(" and ");
							messages.append(Property.MAX_VALUES_METAGROUP);
							messages.append(" are not allowed for scope ");
							messages.append(scope);
							messages.append("\n");
						}
						if(selMinMetagroup != null && minValuesMetagroup == null) {
							throw new SanityCheckException(selMinMetagroup + " not present in workspace\n");
						}
						if(selMaxMetagroup != null && maxValuesMetagroup == null) {
							throw new SanityCheckException(selMaxMetagroup + " not present in workspace\n");
						}
					}
					
					// With MIN supported, a selection needs a MIN, a MAX, or some value group or
					// metagroup. Without MIN support, it needs a MAX, a max group or a max
					// metagroup.
					if(minSupported) {
						if(selMin == null) {
							selMin = defaultMin;
						}
						
						if(selMin != null && selMin < 0.0 && !allowNegatives) {
							messages.append(Property.MIN);
							messages.append(" can't be negative for ");
							messages.append(type);
							messages.append(" with id ");
							messages.append(selection.getIdentity());
							messages.append("\n");
						}
						
						if(selMin == null && selMax == null && minValuesGroup == null && maxValuesGroup == null  
								&& minValuesMetagroup == null && maxValuesMetagroup == null) {
							messages.append("Properties ");
							messages.append(Property.MIN);
							messages.append(" and ");
							messages.append(Property.MAX);
							messages.append(" can't both be null for ");
							messages.append(type);
							messages.append(" with id ");
							messages.append(selection.getIdentity());
							messages.append("\n");
						} else if(selMin != null && selMax != null && selMin > selMax) {
							messages.append(Property.MIN);
							messages.append(" can't be greater than ");
							messages.append(Property.MAX);
							messages.append(" for ");
							messages.append(type);
							messages.append(" with id ");
							messages.append(selection.getIdentity());
							messages.append("\n");
						}
					} else {
						if(selMax == null && maxValuesGroup == null && maxValuesMetagroup == null) {
							messages.append("Property ");
							messages.append(Property.MAX);
							messages.append(" can't be null for ");
							messages.append(type);
							messages.append(" with id ");
							messages.append(selection.getIdentity());
							messages.append("\n");
						}											
					}
				}
			}
			if(!hasSelection) {
				messages.append("Selection can't be empty\n");
			}
			// PENALTY_TYPE is read only from the constraint-wide properties, never from a
			// selection's own properties.
			if(hasSoft) {
				PenaltyType pType = (PenaltyType)props.get(Property.PENALTY_TYPE);
				if(pType == null) {
					messages.append(Property.PENALTY_TYPE);
					messages.append(" is required when soft values are given\n");
				}
			}
			
			// Throws only if at least one message was appended; otherwise the check returns
			// normally.
			if(messages.length() > 0) {
				throw new SanityCheckException(messages.toString());
			}
		}
	}
}
