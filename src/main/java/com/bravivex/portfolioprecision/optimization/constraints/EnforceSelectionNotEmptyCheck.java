/*
 * Fails a selection constraint that has no selections in any of its supported selection types;
 * other constraint types pass unchecked.
 */
package com.bravivex.portfolioprecision.optimization.constraints;

import com.bravivex.portfolioprecision.Workspace;
import com.bravivex.portfolioprecision.optimization.Constraint;
import com.bravivex.portfolioprecision.optimization.SanityCheckException;
import com.bravivex.portfolioprecision.optimization.constraints.SelectionConstraint.SelectionType;

class EnforceSelectionNotEmptyCheck extends SanityCheck {

    @Override
    public void checkSanity(Workspace ws, Constraint c, boolean quiet) throws SanityCheckException {
        if (c instanceof SelectionConstraint) {
            SelectionConstraint selectionConstraint = (SelectionConstraint)c;
            StringBuffer messages = new StringBuffer();
            boolean hasSelection = false;
            for (SelectionType type : SelectionConstraint.getSupportedSelectionTypes(selectionConstraint)) {
                int size = selectionConstraint.getSelectionCount(type);
                // Any positive count across the types sets the flag; only counts are read, never
                // the selections themselves.
                for (int i=0; i<size; i++) {
                    hasSelection = true;
                }
            }
            if (hasSelection == false)
                messages.append("Selection can't be empty\n");
            // The buffer holds at most the one empty-selection line here, so the exception carries
            // only that message.
            if (messages.length() > 0)
                throw new SanityCheckException(messages.toString());
        }
    }
}
