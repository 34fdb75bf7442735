/*
 * Rejects a constraint whose INCLUDE_SHORT_TERM and INCLUDE_LONG_TERM properties are both
 * explicitly false.
 */
package com.bravivex.portfolioprecision.optimization.constraints;

import com.bravivex.portfolioprecision.Workspace;
import com.bravivex.portfolioprecision.optimization.Constraint;
import com.bravivex.portfolioprecision.optimization.SanityCheckException;

/**
 * A sanity check on the include short term and include long term properties:
 * they may not both be false.
 * 
 */


class EnforceShortTermLongTermCheck extends SanityCheck {

    @Override
    public void checkSanity(Workspace ws, Constraint c, boolean quiet)
            throws SanityCheckException {
        ConstraintProperties cp = c.getProperties();
        
        // The properties are cast to Boolean, so each must hold a Boolean or null.
        Boolean shortTerm = (Boolean)cp.getProperty(ConstraintProperties.Property.INCLUDE_SHORT_TERM);
        Boolean longTerm = (Boolean)cp.getProperty(ConstraintProperties.Property.INCLUDE_LONG_TERM);
        
        // An absent property counts as unset, not false, so null with false passes; only false
        // with false throws.
        if (shortTerm!=null && longTerm!=null && !shortTerm && !longTerm) {
            throw new SanityCheckException("Both " + ConstraintProperties.Property.INCLUDE_SHORT_TERM.toString() + " and " + ConstraintProperties.Property.INCLUDE_LONG_TERM.toString() + " cannot be false");
        }
    }
}
