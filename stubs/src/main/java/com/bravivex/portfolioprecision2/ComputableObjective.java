/* Stand-in for the optimization engine's binding (com.bravivex.portfolioprecision2): an objective term that can be
   evaluated at given holdings (every term of the stand-in). */
package com.bravivex.portfolioprecision2;

/**
 * An objective term that can be evaluated at given holdings.
 */
public abstract class ComputableObjective extends Objective {

    ComputableObjective(Portfolio folio, double weight) {
        super(folio, weight);
    }

    /**
     * @param holdings holdings values
     * @return the term at those holdings, without its weight
     */
    public double evaluate(AssetGroup holdings) {
        return fn_.value(holdings);
    }
}
