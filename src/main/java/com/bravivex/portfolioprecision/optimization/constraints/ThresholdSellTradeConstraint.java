/*
 * A threshold trade constraint that changes only the label toString produces. Each constructor
 * forwards its owner type to ThresholdTradeConstraint, which supplies the property tables, sanity
 * checks and destroy steps. That class's makeCopy detects this one with instanceof, so a copy
 * stays a sell constraint.
 */
package com.bravivex.portfolioprecision.optimization.constraints;

import com.bravivex.portfolioprecision.optimization.ComplianceAccount;
import com.bravivex.portfolioprecision.optimization.ComplianceAccountGroup;
import com.bravivex.portfolioprecision.optimization.Strategy;

public class ThresholdSellTradeConstraint extends ThresholdTradeConstraint {

    public ThresholdSellTradeConstraint(final Strategy strategy,
                                        final String id, final String desc) {
        super(strategy, id, desc);
    }

    public ThresholdSellTradeConstraint(final ComplianceAccount account,
                                        final String id, final String desc) {
        super(account, id, desc);
    }

    public ThresholdSellTradeConstraint(final ComplianceAccountGroup accountGroup,
                                        final String id, final String desc) {
        super(accountGroup, id, desc);
    }

    @Override
    public String toString() {
        // validityCheck must pass before the parent and identity are read.
        validityCheck();
        return getParent().toString() + ":Constraint:"
                + "ThresholdSellTrade:" + getIdentity();
    }
}
