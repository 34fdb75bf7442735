/*
 * Validates the min and max bounds of a selection constraint. Each selection inherits any MIN or
 * MAX it lacks from the constraint-wide values and needs at least one of the two. Its min must not
 * be above its max, and unless negatives are allowed neither may be negative. Every failing rule
 * appends a line, and all lines go out together in one SanityCheckException; other constraint
 * types pass unchecked.
 */
package com.bravivex.portfolioprecision.optimization.constraints;

import com.bravivex.portfolioprecision.IdentifiableObject;
import com.bravivex.portfolioprecision.Workspace;
import com.bravivex.portfolioprecision.optimization.Constraint;
import com.bravivex.portfolioprecision.optimization.SanityCheckException;
import com.bravivex.portfolioprecision.optimization.constraints.SelectionConstraint.SelectionType;

import java.util.Map;

class EnforceSelectionMaxOrMinNotSoftCheck extends SanityCheck {
	private boolean allowNegatives;

	EnforceSelectionMaxOrMinNotSoftCheck(boolean allowNegatives) {
		this.allowNegatives = allowNegatives;
	}

	@Override
	public void checkSanity(Workspace ws, Constraint c, boolean quiet) throws SanityCheckException {
		if (c instanceof SelectionConstraint) {
			SelectionConstraint selectionConstraint = (SelectionConstraint)c;

			StringBuffer messages = new StringBuffer();
			Map<ConstraintProperties.Property, Object> props = selectionConstraint.getPropertiesMap();
			Double defaultMax = (Double)props.get(ConstraintProperties.Property.MAX);
			Double defaultMin = (Double)props.get(ConstraintProperties.Property.MIN);


			if (allowNegatives == false) {
				if (defaultMin!=null && defaultMin < 0)
					messages.append("default min can't be negative\n");
				if (defaultMax!=null && defaultMax < 0)
					messages.append("default max can't be negative\n");
			}
			// Defaults are compared only when both are set, so a lone default min or max never
			// fails this rule.
			if (defaultMin!=null && defaultMax!=null && defaultMin > defaultMax)
				messages.append("default min can't be greater than max\n");

			boolean hasSelection = false;
			boolean bDebug = log.isDebugEnabled();
			for (SelectionType type : SelectionConstraint.getSupportedSelectionTypes(selectionConstraint)) {
				int size = selectionConstraint.getSelectionCount(type);
				for (int i=0; i<size; i++) {
					hasSelection = true;
					IdentifiableObject we = (IdentifiableObject)selectionConstraint.getSelection(type, i);
					ConstraintProperties p = selectionConstraint.getSelectionProperties(type, i);

					if (bDebug)
						log.debug("checking selection properties for " + we.getIdentity());
					Double selMax = (Double)p.getProperty(ConstraintProperties.Property.MAX);
					Double selMin = (Double)p.getProperty(ConstraintProperties.Property.MIN);

					// Fallback is per bound, so a selection can mix its own value with the
					// default: default MIN 0.1 and MAX 0.5 with a selection MAX of 0.05 gives min
					// 0.1 and max 0.05.
					if (selMax == null)
						selMax = defaultMax;
					if (selMin == null)
						selMin = defaultMin;

					// Only one of the bounds is required, so a selection with just a min or just a
					// max passes this rule.
					if (selMin == null && selMax == null) {
						messages.append("Properties min and max can't both be null for ");
						messages.append(type);
						messages.append(" with id ");
						messages.append(we.getIdentity());
						messages.append("\n");
					}
					// Continuing the example, 0.1 > 0.05 adds a "min can't be greater than max"
					// line for that selection even though neither default is out of order.
					if (selMin != null && selMax != null && selMin > selMax) {
						messages.append("min can't be greater than max for ");
						messages.append(type);
						messages.append(" with id ");
						messages.append(we.getIdentity());
						messages.append("\n");
					}

					if (allowNegatives == false) {
						if (selMin != null && selMin < 0) {
							messages.append("min can't be negative for ");
							messages.append(type);
							messages.append(" with id ");
							messages.append(we.getIdentity());
							messages.append("\n");
						}
						if (selMax != null && selMax <0 ) {
							messages.append("max can't be negative for ");
							messages.append(type);
							messages.append(" with id ");
							messages.append(we.getIdentity());
							messages.append("\n");
						}
					}
				}
			}

			// A constraint with no selections fails here even if its defaults are valid.
			if (hasSelection == false)
				messages.append("Selection can't be empty\n");
			if (messages.length() > 0)
				throw new SanityCheckException(messages.toString());
		}
	}
}
