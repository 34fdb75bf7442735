/*
 * Requires every selection's minimum to be strictly positive: a selection's MIN falls back to the
 * constraint-wide MIN, and a null or non-positive result is reported. Selections carrying a
 * MIN_VALUES_GROUP skip the MIN test, and weightAttr tracks whether all of them carry one. In that
 * case the gathered messages are dropped and no exception is thrown. Other constraint types pass
 * unchecked.
 */
package com.bravivex.portfolioprecision.optimization.constraints;

import com.bravivex.portfolioprecision.IdentifiableObject;
import com.bravivex.portfolioprecision.Workspace;
import com.bravivex.portfolioprecision.optimization.Constraint;
import com.bravivex.portfolioprecision.optimization.SanityCheckException;
import com.bravivex.portfolioprecision.optimization.constraints.SelectionConstraint.SelectionType;

import java.util.Map;

class EnforceSelectionMinThresholdCheck extends SanityCheck {

    @Override
    public void checkSanity(Workspace ws, Constraint c, boolean quiet) throws SanityCheckException {
        if (c instanceof SelectionConstraint) {
            SelectionConstraint selectionConstraint = (SelectionConstraint)c;
            StringBuffer messages = new StringBuffer();
            String weightAttr = null;
            Map<ConstraintProperties.Property, Object> props = selectionConstraint.getPropertiesMap();
            Double defaultMin = (Double)props.get(ConstraintProperties.Property.MIN);
            
            // The test is <= 0, so a default MIN of exactly 0 is reported, not only negatives.
            if (defaultMin!=null && defaultMin <= 0) {
                messages.append("default ");
                messages.append(ConstraintProperties.Property.MIN);
                messages.append(" can't be <= 0\n");
            }
            boolean hasSelection = false;
            boolean bDebug = log.isDebugEnabled();
            for (SelectionType type : SelectionConstraint.getSupportedSelectionTypes(selectionConstraint)) {
                int size = selectionConstraint.getSelectionCount(type);
                for (int i=0; i<size; i++) {
                    // first is true only for the very first selection across all types, which lets
                    // weightAttr be seeded from it rather than from its initial null.
                    boolean first = !hasSelection;
                    hasSelection = true;
                    IdentifiableObject we = (IdentifiableObject)selectionConstraint.getSelection(type, i);
                    ConstraintProperties p = selectionConstraint.getSelectionProperties(type, i);

                    if (bDebug)
                        log.debug("checking selection properties for " + we.getIdentity());
                    Double selMin = (Double)p.getProperty(ConstraintProperties.Property.MIN);
                    // Stays null once any selection has no min values group.
                    String selAttr = (String)p.getProperty(ConstraintProperties.Property.MIN_VALUES_GROUP);
                    // Trace with groups "g1", "g2": weightAttr becomes "g1", then "g2", and
                    // survives. With "g1", null, "g3" it becomes "g1", then null, then stays null
                    // despite "g3".
                    weightAttr = (first || weightAttr != null) ? selAttr : null;
                    // A selection with its own min values group takes its minimums from it.
                    if (selAttr != null)
                        continue;

                    // Reached only for selections without a min values group; for example a null
                    // selection MIN with default 0.05 gives 0.05 and passes, while default 0 gives
                    // a "can't be <= 0" line.
                    if (selMin == null)
                        selMin = defaultMin;
                    
                    if (selMin == null) {
                        messages.append("Property ");
                        messages.append(ConstraintProperties.Property.MIN);
                        messages.append(" can't be null for ");
                        messages.append(type);
                        messages.append(" with id ");
                        messages.append(we.getIdentity());
                        messages.append("\n");
                    }
                    else if (selMin <= 0) {
                        messages.append(ConstraintProperties.Property.MIN);
                        messages.append(" can't be <= 0 for ");
                        messages.append(type);
                        messages.append(" with id ");
                        messages.append(we.getIdentity());
                        messages.append("\n");
                    }
                }
            }
            // With no selections weightAttr is still null, so this error is always thrown.
            if (hasSelection == false)
                messages.append("Selection can't be empty\n");
            // a min values group on every selection suppresses the error
            if (messages.length() > 0 && weightAttr == null)
                throw new SanityCheckException(messages.toString());
        }
    }
}
