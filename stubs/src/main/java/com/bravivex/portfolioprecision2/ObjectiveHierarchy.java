/* Stand-in for the optimization engine's binding (com.bravivex.portfolioprecision2): lexicographic objectives,
   solved level by level. */
package com.bravivex.portfolioprecision2;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

/**
 * Objective levels solved in turn (lowest level number first): each level's optimal value, within its tolerance,
 * is kept as a constraint while the next levels are solved. Terms outside the hierarchy join the last level.
 */
public class ObjectiveHierarchy {

    private static final int PERCENT = 0;

    private final Portfolio folio_;
    private final TreeMap<Integer, List<Object[]>> levels_ = new TreeMap<Integer, List<Object[]>>();

    /**
     * @param folio the portfolio
     */
    public ObjectiveHierarchy(Portfolio folio) {
        folio_ = folio;
    }

    /**
     * @param level the priority level
     * @param o an objective term of the portfolio
     * @param tolerance how far later levels may move this level's value
     * @param unit 0: the tolerance is a percentage of the value; 1: an absolute amount
     */
    public void add(int level, Objective o, double tolerance, int unit) {
        levels_.computeIfAbsent(level, k -> new ArrayList<Object[]>()).add(new Object[] {o, tolerance, unit});
    }

    /**
     * @return one result per level solved; a level without solution ends the list
     */
    public Result[] apply() {
        List<List<Objective>> objs = new ArrayList<List<Objective>>();
        List<Objective> rest = new ArrayList<Objective>(folio_.objectives_);
        for (List<Object[]> l : levels_.values()) {
            List<Objective> lo = new ArrayList<Objective>();
            for (Object[] e : l) {
                lo.add((Objective) e[0]);
            }
            rest.removeAll(lo);
            objs.add(lo);
        }
        if (objs.isEmpty()) {
            objs.add(rest);
        } else {
            objs.get(objs.size() - 1).addAll(rest);
        }
        List<Object[]> tols = new ArrayList<Object[]>();
        levels_.values().forEach(l -> tols.add(l.get(0)));
        List<Constraint> cons = new ArrayList<Constraint>(folio_.constraints_);
        List<Result> out = new ArrayList<Result>();
        double[] start = folio_.start();
        for (int k = 0; k < objs.size(); k++) {
            Model.Sol s = Model.solve(folio_, cons, objs.get(k), start);
            Result r = new Result();
            r.feasible = s.ok();
            r.solution = s.ok() ? folio_.group(s.h_) : new AssetGroup();
            r.objectiveValue = s.ok() ? Portfolio.value(objs.get(k), r.solution) : 0;
            out.add(r);
            if (!s.ok()) {
                break;
            }
            folio_.store(s.h_);
            start = s.h_;
            if (k < tols.size()) {
                Object[] t = tols.get(k);
                cons.add(new Fix(folio_, objs.get(k), r.objectiveValue, (Double) t[1], (Integer) t[2]));
            }
        }
        return out.toArray(new Result[0]);
    }

    /** Keeps a level's objective within its tolerance of the value found. */
    private static final class Fix extends Constraint {
        Fix(Portfolio folio, List<Objective> objs, double v, double tol, int unit) {
            super(folio, false);
            Fn f = new Fn();
            for (Objective o : objs) {
                f.add(o.fn_, o.weight_);
            }
            double t = unit == PERCENT ? Math.abs(v) * tol / 100 : tol;
            boolean max = folio.sense_ == Portfolio.ObjectiveSense.Maximize;
            init(f, max ? RelOp.Geq : RelOp.Leq, max ? v - t : v + t, Units.Absolute);
        }
    }

    /**
     * One level of apply().
     */
    public static class Result {
        /** Whether the level was solved. */
        public boolean feasible;
        /** The level's objective value. */
        public double objectiveValue;
        /** The solution (holdings values; empty when none). */
        public AssetGroup solution;
    }
}
