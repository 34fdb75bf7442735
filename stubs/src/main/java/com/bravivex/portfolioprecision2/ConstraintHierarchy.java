/* Stand-in for the optimization engine's binding (com.bravivex.portfolioprecision2): constraint priority levels,
   relaxed from the lowest priority until the problem is feasible. */
package com.bravivex.portfolioprecision2;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Constraint priority levels (a lower level number is a higher priority). apply() solves the problem without the
 * levels, then with all of them, dropping the lowest priority level after each failed step.
 */
public class ConstraintHierarchy {

    private final Portfolio folio_;
    private final boolean warm_;
    private final TreeMap<Integer, List<Constraint>> levels_ = new TreeMap<Integer, List<Constraint>>();

    /**
     * @param folio the portfolio
     * @param warmStart whether each step starts from the previous solution
     */
    public ConstraintHierarchy(Portfolio folio, boolean warmStart) {
        folio_ = folio;
        warm_ = warmStart;
    }

    /**
     * @param level the priority level
     * @param c a constraint of the portfolio
     */
    public void add(int level, Constraint c) {
        levels_.computeIfAbsent(level, k -> new ArrayList<Constraint>()).add(c);
    }

    /**
     * @return one result per step; the last one is the solution, if any
     * @throws PortfolioException when the problem without the hierarchy's constraints has no solution
     */
    public Result[] apply() {
        List<Constraint> all = new ArrayList<Constraint>(), base = new ArrayList<Constraint>(folio_.constraints_);
        levels_.values().forEach(all::addAll);
        base.removeAll(all);
        Model.Sol s = Model.solve(folio_, base, folio_.objectives_, folio_.start());
        if (s.st_ == Model.INFEASIBLE) {
            throw new PortfolioException("ConstraintHierarchy Error. Base problem has no solution");
        }
        List<Result> out = new ArrayList<Result>();
        double[] start = warm_ && s.ok() ? s.h_ : folio_.start();
        for (int keep = levels_.size(); keep >= 0 && s.st_ != Model.ABORTED && s.st_ != Model.FAILED; keep--) {
            List<Constraint> cons = new ArrayList<Constraint>(base);
            int i = 0;
            for (List<Constraint> l : levels_.values()) {
                if (i++ < keep) {
                    cons.addAll(l);
                }
            }
            Model.Sol t = keep == 0 ? s : Model.solve(folio_, cons, folio_.objectives_, start);
            Result r = new Result();
            r.completed = t.ok();
            r.rawSolution = t.ok() ? folio_.group(t.h_) : new AssetGroup();
            r.rawObjectiveValue = t.ok() ? Portfolio.value(folio_.objectives_, r.rawSolution) : 0;
            r.bestObjBound = r.rawObjectiveValue;
            List<ConstraintState> st = new ArrayList<ConstraintState>();
            for (Constraint c : all) {
                st.add(new ConstraintState(c, cons.contains(c)));
            }
            r.constraintStates = st.toArray(new ConstraintState[0]);
            out.add(r);
            if (t.ok()) {
                folio_.store(t.h_);
                break;
            }
        }
        return out.toArray(new Result[0]);
    }

    /**
     * Whether a constraint of the hierarchy was enforced in a step.
     */
    public static class ConstraintState {
        final Constraint constraint_;
        final boolean enforced_;

        ConstraintState(Constraint c, boolean enforced) {
            constraint_ = c;
            enforced_ = enforced;
        }
    }

    /**
     * One step of apply().
     */
    public static class Result {
        /** Whether the step found a solution. */
        public boolean completed;
        /** Objective value of the solution. */
        public double rawObjectiveValue;
        /** The solution (holdings values; empty when none). */
        public AssetGroup rawSolution;
        /** Best bound on the objective. */
        public double bestObjBound;
        /** Which hierarchy constraints were enforced. */
        public ConstraintState[] constraintStates;
    }
}
