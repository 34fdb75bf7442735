/* Stand-in for the optimization engine's binding (com.bravivex.portfolioprecision2): common base of the objective
   terms; each contributes its linear or quadratic part to the solver's objective (see Model). */
package com.bravivex.portfolioprecision2;

/**
 * An objective term: its weight times a function of the holdings. It attaches itself to the Portfolio given to its
 * constructor; the Portfolio's objective is the sum of its terms.
 */
public abstract class Objective {

    final Portfolio folio_;
    final double weight_;
    final Fn fn_ = new Fn();
    String name_;

    Objective(Portfolio folio, double weight) {
        folio_ = folio;
        weight_ = weight;
        folio.objectives_.add(this);
    }

    /**
     * @return the term at the initial holdings, without its weight
     */
    public double getInitialValue() {
        return fn_.value(folio_.getInitialHoldings());
    }

    /**
     * @param name the name
     */
    public void setName(String name) {
        name_ = name;
    }
}
