/*
 * A ConstraintTerm tied to one workspace, adding nothing beyond passing that workspace up.
 */
package com.bravivex.portfolioprecision.optimization.constraints;

import com.bravivex.portfolioprecision.Workspace;

public class LimitAbsoluteHoldingTerm extends ConstraintTerm {

    public LimitAbsoluteHoldingTerm(final Workspace ws) {
        super(ws, true);
    }

}
