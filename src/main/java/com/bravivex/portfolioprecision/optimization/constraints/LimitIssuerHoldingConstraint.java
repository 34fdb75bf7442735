/*
 * Defines the issuer-holding variant of the issuer-limit constraint. It adds no state: each
 * constructor forwards to the base class, and it supplies only its own toString label and a copy
 * method.
 */
package com.bravivex.portfolioprecision.optimization.constraints;

import com.bravivex.portfolioprecision.optimization.ComplianceAccount;
import com.bravivex.portfolioprecision.optimization.ComplianceAccountGroup;
import com.bravivex.portfolioprecision.optimization.Constraint;
import com.bravivex.portfolioprecision.optimization.Strategy;

/**
 * A constraint for limiting issuer holdings to a specified amount.
 * 
 */
public class LimitIssuerHoldingConstraint extends LimitIssuerConstraint {

    public LimitIssuerHoldingConstraint(Strategy strategy, String id,
            String desc) {
        super(strategy, id, desc);
    }
    
    public LimitIssuerHoldingConstraint(ComplianceAccount account, String id,
            String desc) {
        super(account, id, desc);
    }

    public LimitIssuerHoldingConstraint(ComplianceAccountGroup accountGroup, String id,
            String desc) {
        super(accountGroup, id, desc);
    }

    @Override
    public String toString() {
        validityCheck();
        // Builds the parent's string, then ":Constraint:LimitIssuerHolding:", then the identity.
        return getParent().toString() + ":Constraint:LimitIssuerHolding:"
                + getIdentity();
    }
    
    @Override
    public Constraint makeCopy(Strategy strategy, String identity) {
        // The copy is parented by the given strategy whatever parent this instance has, and it
        // keeps this description. It then receives the remaining settings through copySettingsTo.
        LimitIssuerHoldingConstraint copy = new LimitIssuerHoldingConstraint(strategy, identity, getDescription());
        
        copySettingsTo(copy);
        
        return copy;
    }
}
