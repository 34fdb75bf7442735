package com.bravivex.portfolioprecision.optimization.constraints;

import static com.bravivex.portfolioprecision.optimization.constraints.ConstraintProperties.Property.MAX;
import static com.bravivex.portfolioprecision.optimization.constraints.ConstraintProperties.Property.MIN;

import com.bravivex.portfolioprecision.Workspace;
import com.bravivex.portfolioprecision.optimization.Constraint;
import com.bravivex.portfolioprecision.optimization.SanityCheckException;
import com.bravivex.portfolioprecision.optimization.constraints.ConstraintProperties.Property;

import java.util.Map;

/**
 * If no selections, ensure that min and max are correct. For example min > max
 * is invalid, or min and max are both null, or min and max negative are invalid
 * etc... however max > min is acceptable
 */
class EnforceNoSelectionSoftValidCheck extends SoftValidCheck {

    /** whether bounds can be negative */
    boolean allowNegativeBounds_;

    /**
     * Constructor
     * 
     * @param allowNegativeBounds
     *            if true, then negative minimums and negative
     *            maximums are allowed
     */
    EnforceNoSelectionSoftValidCheck(boolean allowNegativeBounds) {
        allowNegativeBounds_ = allowNegativeBounds;
    }

    @Override
    public void checkSanity(Workspace ws, Constraint c, boolean quiet) throws SanityCheckException {
        // Every problem is collected instead of stopping at the first one, and a single exception
        // carries all the messages.
        StringBuffer messages = new StringBuffer();
        Map<Property, Object> props = c.getPropertiesMap();
        Double max = (Double) props.get(MAX);
        Double min = (Double) props.get(MIN);

        if ((max == null) && (min == null)) {
            // When both are null, the message names whichever bound the constraint supports.
            // Without MIN only max is expected, and without MAX only min is expected.
            if (!c.supportsProperty(MIN)) {
                messages.append("Property max can't be null\n");
            } else if (!c.supportsProperty(MAX)) {
                messages.append("Property min can't be null\n");
            } else {
                messages.append("Properties min and max can't both be null\n");
            }
        } else if ((max != null) && (min != null)) {
            // Equal bounds pass.
            if (max < min) {
                messages.append("min can't be greater than max\n");
            }
        }
        // Each non-null bound is checked for negativity on its own, even when the other bound is
        // null.
        if ((min != null) && (!allowNegativeBounds_) && (min < 0)) {
            messages.append("min can't be negative\n");
        }
        if ((max != null) && (!allowNegativeBounds_) && (max < 0)) {
            messages.append("max can't be negative\n");
        }
        try {
            // Messages from SoftValidCheck come after this class's own messages in the combined
            // text.
            super.checkSanity(ws, c, quiet);
        } catch (SanityCheckException ex) {
            messages.append(ex.getMessage());
        }
        if (messages.length() > 0) {
            throw new SanityCheckException(messages.toString());
        }
    }
}
