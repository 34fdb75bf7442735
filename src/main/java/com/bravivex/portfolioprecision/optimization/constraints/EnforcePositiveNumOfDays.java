/*
 * Fails a constraint whose NUM_OF_DAYS property is unset or not positive. For example, 0 or -3
 * fail and 1 passes.
 */
package com.bravivex.portfolioprecision.optimization.constraints;

import static com.bravivex.portfolioprecision.optimization.constraints.ConstraintProperties.Property.NUM_OF_DAYS;

import com.bravivex.portfolioprecision.Workspace;
import com.bravivex.portfolioprecision.optimization.Constraint;
import com.bravivex.portfolioprecision.optimization.SanityCheckException;
import com.bravivex.portfolioprecision.optimization.constraints.ConstraintProperties.Property;

import java.util.Map;

/**
 * Ensures that the number of days property is set and positive.
 */
class EnforcePositiveNumOfDays extends SanityCheck {

    @Override
    public void checkSanity(Workspace ws, Constraint c, boolean quiet) throws SanityCheckException {
        // The message is built in a buffer and thrown only if something was appended. A valid
        // value leaves the buffer empty and the method returns normally.
        StringBuffer messages = new StringBuffer();
        Map<Property, Object> props = c.getPropertiesMap();
        Integer days = (Integer) props.get(NUM_OF_DAYS);

        // The null test comes first, so unboxing never meets a missing value.
        if (days == null || days <= 0)
        {
            messages.append("property ");
            messages.append(NUM_OF_DAYS);
            messages.append(" cannot be null or <= 0\n");
        }

        if (messages.length() > 0) {
            throw new SanityCheckException(messages.toString());
        }
    }
}
