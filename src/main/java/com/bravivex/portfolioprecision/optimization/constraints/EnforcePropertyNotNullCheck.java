/*
 * Fails a constraint when the one property given at construction has no value in its constraint
 * properties.
 */
package com.bravivex.portfolioprecision.optimization.constraints;

import com.bravivex.portfolioprecision.Workspace;
import com.bravivex.portfolioprecision.optimization.Constraint;
import com.bravivex.portfolioprecision.optimization.SanityCheckException;
import com.bravivex.portfolioprecision.optimization.constraints.ConstraintProperties.Property;

/**
 * Ensures that a particular property is set (not-null).
 */
class EnforcePropertyNotNullCheck extends SanityCheck {
    /**
     * Set once by the constructor, so the same instance checks the same property for every
     * constraint.
     */
    private Property property;

    /**
     * Constructor
     * 
     * @param prop
     *            the property to ensure.
     */
    EnforcePropertyNotNullCheck(Property prop) {
        property = prop;
    }

    @Override
    public void checkSanity(Workspace ws, Constraint c, boolean quiet) throws SanityCheckException {
        Object prop = c.getProperties().getProperty(property);
        // Any non-null value passes, including an empty string or zero. The exception message
        // names the missing property.
        if (prop == null) {
            throw new SanityCheckException("Property " + property + " is required");
        }
    }

}
