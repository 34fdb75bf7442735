/* Stand-in for the optimization engine's binding (com.bravivex.portfolioprecision2): a constraint whose left-hand
   side can be evaluated at given holdings. */
package com.bravivex.portfolioprecision2;

/**
 * A constraint whose left-hand side can be evaluated at given holdings.
 */
public abstract class LhsConstraint extends Constraint {

    LhsConstraint(Portfolio folio, boolean attach) {
        super(folio, attach);
    }

    /**
     * @param holdings holdings values
     * @return the left-hand side the optimizer uses, at those holdings, in currency (counts for counts)
     */
    public double evaluateLhs(AssetGroup holdings) {
        return lhs(holdings) * mult();
    }
}
