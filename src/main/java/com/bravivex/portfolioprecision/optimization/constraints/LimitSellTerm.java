/*
 * A ConstraintTerm subclass that only adds a constructor taking a Workspace parent.
 */
package com.bravivex.portfolioprecision.optimization.constraints;

import com.bravivex.portfolioprecision.Workspace;

public class LimitSellTerm extends ConstraintTerm
{
    public LimitSellTerm(Workspace parent)
    {
        // Every instance passes false as the base constructor's second argument.
        super(parent,false);
    }
}
