/*
 * Rejects a selection constraint when any selection names a min values group whose asset
 * compositions include a negative value. For each selection the MIN_VALUES_GROUP property is read
 * as a group name and the group is fetched from the workspace. Its assets are then scanned until a
 * negative composition is found. Each offending selection adds a line, and one
 * SanityCheckException carries them all.
 */
package com.bravivex.portfolioprecision.optimization.constraints;

import com.bravivex.portfolioprecision.Asset;
import com.bravivex.portfolioprecision.Group;
import com.bravivex.portfolioprecision.Workspace;
import com.bravivex.portfolioprecision.optimization.Constraint;
import com.bravivex.portfolioprecision.optimization.SanityCheckException;
import com.bravivex.portfolioprecision.optimization.constraints.SelectionConstraint.SelectionType;

class EnforceSelectionMinNonnegativeWeightsCheck extends SanityCheck {

    @Override
    public void checkSanity(Workspace ws, Constraint c, boolean quiet) throws SanityCheckException {
        // Unlike most of the other selection checks there is no instanceof guard, so the cast
        // below requires a SelectionConstraint.
        assert(c instanceof SelectionConstraint);
        SelectionConstraint selectionConstraint = (SelectionConstraint)c;
        StringBuffer messages = new StringBuffer();
        
        for (SelectionType type : SelectionConstraint.getSupportedSelectionTypes(selectionConstraint)) {
            int size = selectionConstraint.getSelectionCount(type);
            for (int i=0; i<size; i++) {
                ConstraintProperties p = selectionConstraint.getSelectionProperties(type, i);
                String weightAttr = (String)p.getProperty(ConstraintProperties.Property.MIN_VALUES_GROUP);
                boolean hasNegative = false;
                
                // Selections without a min values group are never flagged, and an empty selection
                // list passes.
                if (weightAttr != null) {
                    Group weights = ws.getGroup(weightAttr);
                    for (Asset a: weights.getAssets()) {
                        if (weights.getComposition(a) < 0) {
                            hasNegative = true;
                            break;
                        }
                    }
                }

                if (hasNegative) {
                    messages.append("Asset weights cannot be negative for ");
                    messages.append(type);
                    messages.append("\n");
                }
            }
        }

        if (messages.length() > 0)
            throw new SanityCheckException(messages.toString());
    }
}
