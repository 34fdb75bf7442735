/*
 * Rejects a negative FACTOR_WEIGHT or SPECIFIC_WEIGHT property on a total-risk limit constraint.
 * Unset weights and zero pass.
 */
package com.bravivex.portfolioprecision.optimization.constraints;

import static com.bravivex.portfolioprecision.optimization.constraints.ConstraintProperties.Property.FACTOR_WEIGHT;
import static com.bravivex.portfolioprecision.optimization.constraints.ConstraintProperties.Property.SPECIFIC_WEIGHT;

import com.bravivex.portfolioprecision.Workspace;
import com.bravivex.portfolioprecision.optimization.Constraint;
import com.bravivex.portfolioprecision.optimization.SanityCheckException;

/**
 * Ensure that the factor weight and specific weight parameters,
 * if set, are not negative.
 */
class EnforceFactorSpecificWeightCheck extends SanityCheck {

    @Override
    public void checkSanity(Workspace ws, Constraint c, boolean quiet) throws SanityCheckException {
        // The assertion states that this check is meant only for LimitTotalRiskConstraint. With
        // assertions disabled, other constraints are checked the same way.
        assert c instanceof LimitTotalRiskConstraint;
        Double factorWeightD = (Double) c.getProperties().getProperty(FACTOR_WEIGHT);
        Double specificWeightD = (Double) c.getProperties().getProperty(SPECIFIC_WEIGHT);

        // The factor weight is tested first, so when both are negative only the factor message is
        // reported. For example, -0.5 fails while 0.0 passes.
        if ((factorWeightD != null) && (factorWeightD < 0))
            throw new SanityCheckException("factor weight can't be negative\n");

        if ((specificWeightD != null) && (specificWeightD < 0))
            throw new SanityCheckException("specific weight can't be negative\n");
    }
}
