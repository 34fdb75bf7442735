package com.bravivex.portfolioprecision.optimization.constraints;

import com.bravivex.portfolioprecision.Workspace;

/**
 * The {@code LimitTurnoverTerm} is the constraint term for limit turnover constraints.
 * 
 * @see LimitTurnoverConstraint
 */
public class LimitTurnoverTerm extends ConstraintTerm
{

    ////////////////////////////////////////////////////////////////////////////////////////////////
    // Package Public
    ////////////////////////////////////////////////////////////////////////////////////////////////

    /**
     * Creates a new {@link LimitTurnoverTerm}.
     *
     * @param ws The parent {@link Workspace}.
     */
    public LimitTurnoverTerm(Workspace ws)
    {
        // The workspace is the only input; the boolean is fixed at false for every limit turnover
        // term.
        super(ws, false);
    }
}
