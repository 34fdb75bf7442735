package com.bravivex.portfolioprecision.optimization.constraints;

import com.bravivex.portfolioprecision.Workspace;
import com.bravivex.portfolioprecision.optimization.Constraint;
import com.bravivex.portfolioprecision.optimization.SanityCheckException;
import com.bravivex.portfolioprecision.optimization.constraints.ConstraintProperties.Property;

/**
 * Ensures that a property is >= or <= to some bound.
 */
class EnforceBoundCheck extends SanityCheck {
    Property property_;
    double bound_;
    boolean isMax_;
    boolean inclusive_;

    /**
     * Constructor
     * 
     * @param p
     *            the property to check.
     * @param bound
     *            the bound to check the property against.
     * @param isMax
     *            true if the property is a maximum number. false if it's
     *            minimum.
     * @param inclusive
     *            true if the property is inclusive.
     */
    EnforceBoundCheck(Property p, double bound, boolean isMax, boolean inclusive) {
        property_ = p;
        bound_ = bound;
        isMax_ = isMax;
        inclusive_ = inclusive;
    }

    @Override
    public void checkSanity(Workspace ws, Constraint c, boolean quiet) throws SanityCheckException {
        Object valueD = c.getProperties().getProperty(property_);
        // An unset property passes. A set value must be a Double, or the cast throws
        // ClassCastException.
        if (valueD == null)
            return;

        double value = ((Double) valueD).doubleValue();

        // if Maximum value is expected
        if (isMax_) {
            // With bound 1.0, an inclusive maximum accepts 1.0 and an exclusive maximum rejects
            // it. Minimums work the same way with the comparisons reversed.
            if (inclusive_) {
                if (value > bound_)
                    throw new SanityCheckException(property_ + " must be <= " + bound_ + "\n");

            } else if (bound_ <= value) {
                throw new SanityCheckException(property_ + " must be < " + bound_ + "\n");
            }
        } else {
            if (inclusive_) {
                if (value < bound_)
                    throw new SanityCheckException(property_ + " must be >= " + bound_ + "\n");
            } else if (bound_ >= value) {
                throw new SanityCheckException(property_ + " must be > " + bound_ + "\n");
            }
        }
    }
}
