/*
 * Rejects a selection constraint that sets GRANDFATHER_BOUNDS to true while also carrying
 * MAX_VIOLATION or PENALTY, either on the constraint itself or in any selection's own properties.
 * Constraints that are not selection constraints pass with no further checks, as do those where
 * the flag is unset or false. The constraint level is examined first, then each supported
 * selection type in turn and each selection by index. The check stops at the first offending
 * property set.
 */
package com.bravivex.portfolioprecision.optimization.constraints;

import static com.bravivex.portfolioprecision.optimization.constraints.ConstraintProperties.Property.GRANDFATHER_BOUNDS;
import static com.bravivex.portfolioprecision.optimization.constraints.ConstraintProperties.Property.MAX_VIOLATION;
import static com.bravivex.portfolioprecision.optimization.constraints.ConstraintProperties.Property.PENALTY;

import com.bravivex.portfolioprecision.IdentifiableObject;
import com.bravivex.portfolioprecision.Workspace;
import com.bravivex.portfolioprecision.optimization.Constraint;
import com.bravivex.portfolioprecision.optimization.SanityCheckException;
import com.bravivex.portfolioprecision.optimization.constraints.SelectionConstraint.SelectionType;

/**
 * GRANDFATHER_BOUNDS cannot be used with MAX_VIOLATION and PENALTY at the constraint or
 * selection levels.
 */
class EnforceGrandfatherBoundsNotSoftCheck extends SanityCheck {

    @Override
    public void checkSanity(Workspace ws, Constraint c, boolean quiet) throws SanityCheckException {
        if (! (c instanceof SelectionConstraint)) return;

        SelectionConstraint selectionConstraint = (SelectionConstraint) c;
        //check top level
        ConstraintProperties cp = c.getProperties();
        // An unset GRANDFATHER_BOUNDS is treated as false, so selections are only examined when
        // the flag is explicitly true.
        boolean grandfatherBounds = false;
        Boolean gfb = (Boolean)cp.getProperty(GRANDFATHER_BOUNDS);
        if (gfb != null)
            grandfatherBounds = gfb;

        if (grandfatherBounds) {
            Double maxViolation = (Double)cp.getProperty(MAX_VIOLATION);
            Double penalty = (Double)cp.getProperty(PENALTY);
            // Either property alone is enough to fail. Its value, even zero, is never looked at.
            if (maxViolation != null || penalty != null)
                throw new SanityCheckException("Properties "+ MAX_VIOLATION.toString() + " and/or " + PENALTY.toString()
                                               + " not allowed when Property " + GRANDFATHER_BOUNDS + " is set to true");

            //check all selections
            boolean bDebug = log.isDebugEnabled();
            for (SelectionType type: SelectionConstraint.getSupportedSelectionTypes(selectionConstraint)) {
                int size = selectionConstraint.getSelectionCount(type);
                // Selections are walked by index from zero up to the count reported for the type,
                // and each one's own property set is fetched.
                for (int i = 0; i < size; i++) {
                    IdentifiableObject we = (IdentifiableObject) selectionConstraint.getSelection(type, i);
                    ConstraintProperties p = selectionConstraint.getSelectionProperties(type, i);
                    // Debug logging is tested once before the loops, so the identity string is
                    // only built when it will be written.
                    if (bDebug)
                        log.debug("checking selection properties for " + we.getIdentity());
                    maxViolation = (Double)p.getProperty(MAX_VIOLATION);
                    penalty = (Double)p.getProperty(PENALTY);
                    if (maxViolation != null || penalty != null)
                        throw new SanityCheckException("Properties "+ MAX_VIOLATION.toString() + " and/or " + PENALTY.toString()
                                                       + " not allowed when Property " + GRANDFATHER_BOUNDS + " is set to true");
                }
            }
        }
    }
}
