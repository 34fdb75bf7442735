package com.bravivex.portfolioprecision.optimization.constraints;

import com.bravivex.portfolioprecision.Workspace;

/**
 * The {@code LimitTradeTerm} is the constraint term for limit trade constraints.
 * 
 * @see LimitTradeConstraint
 */
public class LimitTradeTerm extends ConstraintTerm
{

    ////////////////////////////////////////////////////////////////////////////////////////////////
    // Package Public
    ////////////////////////////////////////////////////////////////////////////////////////////////

    /**
     * Creates a new {@link LimitTradeTerm}.
     *
     * @param ws The parent {@link Workspace}.
     */
    public LimitTradeTerm(Workspace ws)
    {
        // The workspace is the only input; the boolean is fixed at false for every limit trade
        // term.
        super(ws, false);
    }
}
