/* Stand-in for the optimization engine's binding (com.bravivex.portfolioprecision2): a disjunction of groups of
   constraints, modelled with one binary per group. */
package com.bravivex.portfolioprecision2;

import java.util.ArrayList;
import java.util.List;
import org.ojalgo.optimisation.Variable;

/**
 * Requires that all constraints of at least one of the lists hold. The listed constraints are taken off the
 * portfolio and only enforced through this one; the rows of each list are relaxed unless its binary is 1.
 */
public class LogicalOrConstraint extends SoftConstraint {

    private final List<List<Constraint>> lists_ = new ArrayList<List<Constraint>>();

    /**
     * @param folio the portfolio
     * @param lists the alternatives, each a list of constraints that must hold together
     */
    public LogicalOrConstraint(Portfolio folio, ArrayList<ArrayList<Constraint>> lists) {
        super(folio);
        for (List<Constraint> l : lists) {
            folio.constraints_.removeAll(l);
            lists_.add(new ArrayList<Constraint>(l));
        }
        op_ = RelOp.Geq;
        rhs_ = 1;
    }

    /** 1 when all constraints of some list hold, else 0. */
    @Override
    double lhs(AssetGroup h) {
        for (List<Constraint> l : lists_) {
            boolean all = true;
            for (Constraint c : l) {
                all &= !c.violated(h);
            }
            if (all) {
                return 1;
            }
        }
        return 0;
    }

    @Override
    void build(Model m) {
        Variable parent = m.ind_;
        Model.Lin any = new Model.Lin();
        for (List<Constraint> l : lists_) {
            Variable y = m.bin();
            any.add(y, 1);
            m.ind_ = y;
            for (Constraint c : l) {
                if (!c.nl()) {
                    c.build(m);
                }
            }
        }
        m.ind_ = parent;
        if (parent == null) {
            m.rowC(this, any, 1, INF, true);
        } else {
            m.def(any.add(parent, -1), 0, INF);
        }
    }
}
