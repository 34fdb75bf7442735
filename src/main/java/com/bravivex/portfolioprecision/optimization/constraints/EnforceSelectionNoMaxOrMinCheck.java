/*
 * Rejects selection constraints that carry any MIN or MAX bound. Each selection's MIN and MAX fall
 * back to the constraint-wide values, and a selection ending up with either one set adds a line.
 * All lines, plus an empty-selection error, are thrown together in one SanityCheckException; other
 * constraint types pass unchecked.
 */
package com.bravivex.portfolioprecision.optimization.constraints;

import com.bravivex.portfolioprecision.IdentifiableObject;
import com.bravivex.portfolioprecision.Workspace;
import com.bravivex.portfolioprecision.optimization.Constraint;
import com.bravivex.portfolioprecision.optimization.SanityCheckException;
import com.bravivex.portfolioprecision.optimization.constraints.SelectionConstraint.SelectionType;

import java.util.Map;

class EnforceSelectionNoMaxOrMinCheck extends SanityCheck {

    @Override
    public void checkSanity(Workspace ws, Constraint c, boolean quiet) throws SanityCheckException {
        if (c instanceof SelectionConstraint) {
            SelectionConstraint selectionConstraint = (SelectionConstraint)c;
            StringBuffer messages = new StringBuffer();
            Map<ConstraintProperties.Property, Object> props = selectionConstraint.getPropertiesMap();
            
            Double defaultMax = (Double)props.get(ConstraintProperties.Property.MAX);
            Double defaultMin = (Double)props.get(ConstraintProperties.Property.MIN);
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

                    // Because of this fallback, a single constraint-wide MIN or MAX flags every
                    // selection; for example a default MAX of 0.3 and three selections with no
                    // bounds yields three lines.
                    selMax = ((selMax != null) ? selMax : defaultMax);
                    selMin = ((selMin != null) ? selMin : defaultMin);
                    
                    // The values are only tested for presence, so a bound of 0 is rejected the
                    // same as any other number.
                    if (selMax != null || selMin != null) {
                        messages.append("Properties MIN and MAX are not valid for ");
                        messages.append(type);
                        messages.append(" with id ");
                        messages.append(we.getIdentity());
                        messages.append("\n");
                    }
                }
            }
            // The empty check runs after the loop, so an empty selection list gives only this line
            // even when defaults are set.
            if (hasSelection == false)
                messages.append("Selection can't be empty\n");
            if (messages.length() > 0)
                throw new SanityCheckException(messages.toString());
        }
    }
}
