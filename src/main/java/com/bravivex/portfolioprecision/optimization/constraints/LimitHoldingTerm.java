package com.bravivex.portfolioprecision.optimization.constraints;

import com.bravivex.portfolioprecision.Workspace;

/**
 * A limit holding term of a constraint.
 */
public class LimitHoldingTerm extends ConstraintTerm
{
	/**
	 * Constructor.
	 *
	 * @param ws     The workspace the holding term belongs to.
	 */
	public LimitHoldingTerm(Workspace ws)
	{
		// Every holding term passes true, so this flag never varies between instances.
		super(ws, true);
	}
}
