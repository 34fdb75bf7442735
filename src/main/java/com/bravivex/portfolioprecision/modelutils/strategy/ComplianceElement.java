package com.bravivex.portfolioprecision.modelutils.strategy;

import com.bravivex.portfolioprecision.IdentifiableObject;
import com.bravivex.portfolioprecision.SubElement;
import com.bravivex.portfolioprecision.optimization.Constraint;
import com.bravivex.portfolioprecision.optimization.constraints.ConstraintProperties;

/**
 * This class is a mask on the top of another object that implements
 * {@linkplain com.bravivex.portfolioprecision.optimization.Constraint}
 * <p/>
 * The masked {@linkplain com.bravivex.portfolioprecision.SubElement} is exposed under an identity prefixed with
 * "ACCOUNT.", while equality and hashing are delegated to it.
 */
class ComplianceElement extends IdentifiableObject {

    /**
     * This element is not actually a {@linkplain com.bravivex.portfolioprecision.optimization.Constraint} but rather some
     * object that implements this interface.
     */
    private SubElement element;

    /**
     * Creates a new mask on the top of a {@linkplain SubElement}.
     *
     * @param subElement the element to mask on
     */
    public ComplianceElement(SubElement subElement) {
        // A null subElement fails here. Example: an element with identity X is exposed as
        // ACCOUNT.X, and its description is kept unchanged.
        super("ACCOUNT." + subElement.getIdentity(), subElement.getDescription());
        this.element = subElement;
    }

    /**
     * @return the underlying {@linkplain SubElement}
     */
    public SubElement getElement() {
        return element;
    }

    /**
     * @return the {@linkplain ConstraintProperties} of the underlying {@linkplain com.bravivex.portfolioprecision.optimization.Constraint}
     */
    public ConstraintProperties getProperties() {
        // The wrapped element must also implement Constraint, or this cast throws
        // ClassCastException.
        return ((Constraint) element).getProperties();
    }

    /**
     * @see java.lang.Object#equals(Object)
     */
    @Override
    public boolean equals(Object obj) {
        // The wrapped element's equals decides equality, applied to the other wrapper's element
        // or else to the argument as given; the ACCOUNT. identity plays no part.
        if (obj instanceof ComplianceElement) {
            return element.equals(((ComplianceElement) obj).element);
        }
        return element.equals(obj);
    }

    /**
     * @see java.lang.Object#hashCode()
     */
    @Override
    public int hashCode() {
        // Hashes like the wrapped element, matching the delegated equals above.
        return element.hashCode();
    }
}
