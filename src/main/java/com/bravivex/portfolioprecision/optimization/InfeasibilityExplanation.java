package com.bravivex.portfolioprecision.optimization;

import java.util.ArrayList;
import java.util.List;

/**
 * An InfeasibilityExplanation is generated when a rebalancing problem is infeasible.
 * An InfeasibilityExplanation can suggest reasons why an optimization problem
 * is infeasible, and can also be a collection of one or more underlying infeasibilities,
 * each of which may have suggested causes as well, collected into a tree structure. Leaf InfeasibilityExplanation
 * objects include common conditions such as where an asset bound is broken, or where a constraint bound
 * is broken.
 * 
 */
public abstract class InfeasibilityExplanation {

    /**
     * Children in the order they were added.
     */
    private List<InfeasibilityExplanation> causes_;
    
    /**
     * Creates a new InfeasibilityExplanation with no underlying causes.
     */
    protected InfeasibilityExplanation() {
        causes_ = new ArrayList<InfeasibilityExplanation>();
    }
    
    /**
     * Gets the list of explanations that caused this explanation; it is empty if this is a leaf node in
     * the explanation tree.
     */
    public List<InfeasibilityExplanation> getCauses() {
        // Returns the internal list itself, so changes made through it alter this tree.
        return causes_;
    }
    
    /**
     * Adds the given cause to this cause.
     * @param cause the cause to add.
     */
    protected void addCause(InfeasibilityExplanation cause) {
        // Accepts null, as convertCause can pass one; the printer tolerates null children.
        causes_.add(cause);
    }
    
    /**
     * Visitor pattern method used internally.
     * @param visitor the visitor.
     */
    public abstract void accept(InfeasibilityVisitor visitor);
}
