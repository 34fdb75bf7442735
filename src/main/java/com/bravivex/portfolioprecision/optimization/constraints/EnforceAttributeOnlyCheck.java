/*
 * Rejects a constraint whose buy or sell attribute property names a workspace group that is a
 * Benchmark. Attributes that are unset, or whose names match no group, pass.
 */
package com.bravivex.portfolioprecision.optimization.constraints;

import static com.bravivex.portfolioprecision.optimization.constraints.ConstraintProperties.Property.BUY_ATTRIBUTE;
import static com.bravivex.portfolioprecision.optimization.constraints.ConstraintProperties.Property.SELL_ATTRIBUTE;

import com.bravivex.portfolioprecision.Benchmark;
import com.bravivex.portfolioprecision.Workspace;
import com.bravivex.portfolioprecision.optimization.Constraint;
import com.bravivex.portfolioprecision.optimization.SanityCheckException;

/**
 * Enforces that neither the buy attribute nor the sell attribute is a
 * benchmark.
 */
class EnforceAttributeOnlyCheck extends SanityCheck {

    @Override
    public void checkSanity(Workspace ws, Constraint c, boolean quiet) throws SanityCheckException {
        ConstraintProperties cp = c.getProperties();
        //The attribute cannot be a benchmark
        String buyGp = (String) cp.getProperty(BUY_ATTRIBUTE);
        String sellGp = (String) cp.getProperty(SELL_ATTRIBUTE);
        // A name that resolves to no group passes. Only an existing group that is a Benchmark
        // fails. The buy side is checked first, so when both attributes are benchmarks the buy
        // message is the one thrown.
        if (buyGp != null && ws.getGroup(buyGp) != null && ws.getGroup(buyGp) instanceof Benchmark)
            throw new SanityCheckException("Buy Attribute should not be a instance of Benchmark");
        if (sellGp != null && ws.getGroup(sellGp) != null && ws.getGroup(sellGp) instanceof Benchmark)
            throw new SanityCheckException("Sell Attribute should not be a instance of Benchmark");
    }
}
