/*
 * Fails a constraint whose unit is PERCENT when it has no BENCHMARK property. Any other unit,
 * including none, passes.
 */
package com.bravivex.portfolioprecision.optimization.constraints;

import static com.bravivex.portfolioprecision.optimization.constraints.ConstraintProperties.Property.BENCHMARK;

import com.bravivex.portfolioprecision.Unit;
import com.bravivex.portfolioprecision.Workspace;
import com.bravivex.portfolioprecision.optimization.Constraint;
import com.bravivex.portfolioprecision.optimization.SanityCheckException;

/**
 * When UNIT is PERCENT, ensures that a BENCHMARK property is present.
 */
class EnforceBenchmarkPresentIfPercentUnitCheck extends SanityCheck {

    @Override
    public void checkSanity(Workspace ws, Constraint c, boolean quiet) throws SanityCheckException {
        Object b = c.getProperties().getProperty(BENCHMARK);
        Unit u = c.getProperties().getUnit();
        // Only presence is tested. Any non-null BENCHMARK value satisfies this check, whether or
        // not it names something in the workspace.
        if (u == Unit.PERCENT && b == null) {
            throw new SanityCheckException("benchmark required with unit PERCENT\n");
        }
    }
}
