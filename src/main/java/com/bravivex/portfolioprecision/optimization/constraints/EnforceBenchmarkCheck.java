package com.bravivex.portfolioprecision.optimization.constraints;

import static com.bravivex.portfolioprecision.optimization.constraints.ConstraintProperties.Property.BENCHMARK;

import com.bravivex.portfolioprecision.AssetSet;
import com.bravivex.portfolioprecision.Group;
import com.bravivex.portfolioprecision.Workspace;
import com.bravivex.portfolioprecision.optimization.Constraint;
import com.bravivex.portfolioprecision.optimization.SanityCheckException;

/**
 * Ensures that the benchmark property is set and that it is of the correct type
 * for the type of benchmark
 */
class EnforceBenchmarkCheck extends SanityCheck {
    /**
     * When true, an unset BENCHMARK passes. When false, an unset BENCHMARK fails the check.
     */
    boolean allowNull_;

    /**
     * Constructor
     * 
     * @param allowNull
     *            true if you allow the benchmark to be null.
     */
    EnforceBenchmarkCheck(boolean allowNull) {
        allowNull_ = allowNull;
    }

    @Override
    public void checkSanity(Workspace ws, Constraint c, boolean quiet) throws SanityCheckException {
        String benchName = (String) c.getProperties().getProperty(BENCHMARK);
        if (benchName == null) {
            if (allowNull_) {
                return;
            }
            throw new SanityCheckException("benchmark can't be null\n");
        }

        // The name may resolve to a group or to an asset set, and either is accepted. An asset set
        // is not examined further, but a group must also report canBeBenchmark.
        Group benchmark = ws.getGroup(benchName);
        AssetSet benchmarkAs = ws.getAssetSet(benchName);
        if ((benchmark == null) && (benchmarkAs == null)) {
            throw new SanityCheckException("benchmark not present in workspace\n");

        } else if ((benchmark != null) && (!(benchmark.canBeBenchmark()))) {
            throw new SanityCheckException("group not suitable for benchmark\n");
        }
    }
}
