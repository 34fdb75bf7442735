/*
 * Rejects a selection constraint that sets PERIOD at the constraint level. Other constraint types
 * pass, and selection-level PERIOD values are not examined here.
 */
package com.bravivex.portfolioprecision.optimization.constraints;

import static com.bravivex.portfolioprecision.optimization.constraints.ConstraintProperties.Property.PERIOD;

import com.bravivex.portfolioprecision.Workspace;
import com.bravivex.portfolioprecision.optimization.Constraint;
import com.bravivex.portfolioprecision.optimization.SanityCheckException;
import com.bravivex.portfolioprecision.optimization.constraints.ConstraintProperties.Property;

import java.util.Map;

/**
 * Ensures that the PERIOD property is not set at the constraint level of a
 * selection constraint; it belongs at the selection level.
 */
class EnforceProperQualificationPeriodCheck extends SanityCheck {

    @Override
    public void checkSanity(Workspace ws, Constraint c, boolean quiet) throws SanityCheckException {
        // Non-selection constraints return at once, so PERIOD on them is allowed by this check.
        if (! (c instanceof SelectionConstraint)) return;

        SelectionConstraint selectionConstraint = (SelectionConstraint) c;
        Map<Property, Object> props = selectionConstraint.getPropertiesMap();
        String period = (String) props.get(PERIOD);

        // Only presence matters. Any non-null value fails, including an empty string, because the
        // value is never inspected.
        if (period != null)
            throw new SanityCheckException("Period should be present at the selection level and not at the constraint level");
    }
}
