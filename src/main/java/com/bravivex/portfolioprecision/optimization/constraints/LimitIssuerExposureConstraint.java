/*
 * Defines the issuer-exposure variant of the issuer-limit constraint. It adds no state: each
 * constructor forwards to the base class, and it supplies only its own toString label and a copy
 * method.
 */
package com.bravivex.portfolioprecision.optimization.constraints;

import com.bravivex.portfolioprecision.optimization.ComplianceAccount;
import com.bravivex.portfolioprecision.optimization.ComplianceAccountGroup;
import com.bravivex.portfolioprecision.optimization.Constraint;
import com.bravivex.portfolioprecision.optimization.Strategy;

/**
 * A constraint for limiting issuer exposures to a specified amount.
 * 
 */
public class LimitIssuerExposureConstraint extends LimitIssuerConstraint {

    public LimitIssuerExposureConstraint(Strategy strategy, String id,
            String desc) {
        super(strategy, id, desc);
    }

    public LimitIssuerExposureConstraint(ComplianceAccount account, String id,
            String desc) {
        super(account, id, desc);
    }

    public LimitIssuerExposureConstraint(ComplianceAccountGroup accountGroup, String id,
            String desc) {
        super(accountGroup, id, desc);
    }

    @Override
    public String toString() {
        validityCheck();
        // Builds the parent's string, then ":Constraint:LimitIssuerExposure:", then the identity.
        return getParent().toString() + ":Constraint:LimitIssuerExposure:"
                + getIdentity();
    }
    
    @Override
    public Constraint makeCopy(Strategy strategy, String identity) {
        // The copy is parented by the given strategy whatever parent this instance has, and it
        // keeps this description. It then receives the remaining settings through copySettingsTo.
        LimitIssuerExposureConstraint copy = new LimitIssuerExposureConstraint(strategy, identity, getDescription());
        
        copySettingsTo(copy);
        
        return copy;
    }
}
