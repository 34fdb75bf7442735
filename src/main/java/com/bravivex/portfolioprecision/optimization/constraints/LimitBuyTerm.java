/*
 * Constraint term bound to a workspace, built with superclass flag false.
 */
package com.bravivex.portfolioprecision.optimization.constraints;

import com.bravivex.portfolioprecision.Workspace;

public class LimitBuyTerm extends ConstraintTerm {
    public LimitBuyTerm(Workspace ws) { super(ws, false); }
}
