/*
 * Validates a selection constraint's upper bounds: each selection's MAX falls back to the
 * constraint-wide MAX, must end up non-null and, unless negatives are allowed, must not be
 * negative. Problems are gathered as lines in one buffer, so a single SanityCheckException reports
 * them all; constraints that are not selection constraints pass without checks.
 */
package com.bravivex.portfolioprecision.optimization.constraints;

import com.bravivex.portfolioprecision.IdentifiableObject;
import com.bravivex.portfolioprecision.Workspace;
import com.bravivex.portfolioprecision.optimization.Constraint;
import com.bravivex.portfolioprecision.optimization.SanityCheckException;
import com.bravivex.portfolioprecision.optimization.constraints.SelectionConstraint.SelectionType;

import java.util.Map;

class EnforceSelectionMaxNotSoftCheck extends SanityCheck {
	private boolean allowNegatives;

	/**
	 * When allowNegatives is true, only the null and empty checks apply.
	 */
	EnforceSelectionMaxNotSoftCheck(boolean allowNegatives) {
		this.allowNegatives = allowNegatives;
	}

	@Override
	public void checkSanity(Workspace ws, Constraint c, boolean quiet) throws SanityCheckException {
		if (c instanceof SelectionConstraint) {
			SelectionConstraint selectionConstraint = (SelectionConstraint)c;

			StringBuffer messages = new StringBuffer();
			Map<ConstraintProperties.Property, Object> props = selectionConstraint.getPropertiesMap();
			Double defaultMax = (Double)props.get(ConstraintProperties.Property.MAX);


			// The default is checked on its own, so a negative default is reported once here and
			// again for every selection that inherits it.
			if (allowNegatives == false) {
				if (defaultMax!=null && defaultMax < 0)
					messages.append("default max can't be negative\n");
			}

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

					// A selection's own MAX overrides the default; for example a default of 0.2
					// and a selection MAX of null yields 0.2.
					if (selMax == null)
						selMax = defaultMax;

					if (selMax == null) {
						messages.append("Property max can't be null for ");
						messages.append(type);
						messages.append(" with id ");
						messages.append(we.getIdentity());
						messages.append("\n");
					}


					if (allowNegatives == false) {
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

			// hasSelection is set inside the inner loop, so it stays false only when every
			// supported selection type has a count of zero.
			if (hasSelection == false)
				messages.append("Selection can't be empty\n");
			if (messages.length() > 0)
				throw new SanityCheckException(messages.toString());
		}
	}
}
