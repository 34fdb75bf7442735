/* Stand-in for the optimization engine's binding (com.bravivex.portfolioprecision2): why a problem has no solution. */
package com.bravivex.portfolioprecision2;

import java.util.ArrayList;
import java.util.List;

/**
 * One cause of infeasibility, possibly made of further causes.
 */
public abstract class InfeasibilityExplanation {

    final List<InfeasibilityExplanation> causes_ = new ArrayList<InfeasibilityExplanation>();

    InfeasibilityExplanation() {
    }

    /**
     * Calls the visitor method of this kind of cause.
     * @param visitor the visitor
     */
    public abstract void accept(InfeasibilityVisitor visitor);

    /**
     * @return the further causes
     */
    public Iterable<InfeasibilityExplanation> getCauses() {
        return causes_;
    }
}
