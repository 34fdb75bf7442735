/*
 * Requires both MIN and MAX, with MIN not above MAX, unless USE_BUDGET_VALUE is explicitly true.
 */
package com.bravivex.portfolioprecision.optimization.constraints;

import com.bravivex.portfolioprecision.Workspace;
import com.bravivex.portfolioprecision.optimization.Constraint;
import com.bravivex.portfolioprecision.optimization.SanityCheckException;
import com.bravivex.portfolioprecision.optimization.constraints.ConstraintProperties.Property;

/**
 * Enforces the respective use of min/max bounds if {@link Property#USE_BUDGET_VALUE}
 * is set to false.
 */
class EnforceMinMaxIfUseBudgetValueFalseCheck extends SanityCheck {

    @Override
    public void checkSanity(Workspace ws, Constraint c, boolean quiet) throws SanityCheckException {
        Boolean b = (Boolean)c.getProperties().getProperty(Property.USE_BUDGET_VALUE);
        // A missing USE_BUDGET_VALUE counts as false, so the bounds are required by default.
        if (b == null || b.booleanValue() == false) {
            Double max = (Double) c.getProperties().getProperty(Property.MAX);
            Double min = (Double) c.getProperties().getProperty(Property.MIN);
            // MIN is checked before MAX, so when both are missing the min message is thrown. With
            // min 5 and max 3 the last branch fails, while equal bounds pass because the
            // comparison is strict.
            if (min == null) {
                throw new SanityCheckException("min required if property " + Property.USE_BUDGET_VALUE + " is false");
            } else if (max == null) {
                throw new SanityCheckException("max required if property " + Property.USE_BUDGET_VALUE  + " is false");
            } else if (min > max)
                throw new SanityCheckException("max must be greater than min");
        }
    }
}
