/* Stand-in for the optimization engine's binding (com.bravivex.portfolioprecision2): the optimization problem,
   solved with ojAlgo (see Model). */
package com.bravivex.portfolioprecision2;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * An optimization problem: its assets, constraints and objectives attach themselves through their constructors.
 */
public class Portfolio {

    final Environment env_;
    final String name_;
    final double refSize_;
    final List<Asset> assets_ = new ArrayList<Asset>();
    final Map<String, Asset> byId_ = new HashMap<String, Asset>();
    final List<Constraint> constraints_ = new ArrayList<Constraint>();
    final List<Objective> objectives_ = new ArrayList<Objective>();
    final AssetSet cash_ = new AssetSet();
    AssetSet nonTaxable_ = new AssetSet();
    ObjectiveSense sense_ = ObjectiveSense.Minimize;
    boolean lotsEnforced_;
    long end_ = Long.MAX_VALUE;
    private final TaxInfo taxInfo_ = new TaxInfo();
    private boolean diag_;
    private boolean lotAssignment_;
    private CallBack callBack_;
    private SolutionMemento start_;

    /**
     * @param env the environment
     * @param name the name
     * @param referenceSize the size that Units.Relative amounts are fractions of
     */
    public Portfolio(Environment env, String name, double referenceSize) {
        env_ = env;
        name_ = name;
        refSize_ = referenceSize;
    }

    /**
     * @param symbols cash assets (not rounded to lot sizes)
     */
    public void addCashAssets(AssetSymbolSet symbols) {
        for (AssetSymbol s : symbols) {
            Asset a = findAsset(s.getID());
            if (a != null) {
                cash_.add(a);
            }
        }
    }

    /**
     * Assigns each asset's sales to its holding lots in the order of the lot selection (FIFO by date, LIFO, HIFO by
     * price; Optimal as HIFO), recording each sale as a transaction lot, and puts a purchase into a new holding lot;
     * both are dated at the tax date (today when none).
     */
    public void assignTaxLots() {
        GregorianCalendar d = new GregorianCalendar();
        if (taxInfo_.getDate() != null) {
            d.setTime(taxInfo_.getDate().getTime());
        }
        for (Asset a : assets_) {
            double h = a.getOptimizedHoldings();
            double bought = Math.max(h, 0) - Math.max(a.getInitialHoldings(), 0);
            a.trade(Fn.sold(a, h), a.getPrice() <= 0 ? 0 : bought / a.getPrice(), d);
        }
    }

    /**
     * @return the current solution, as a starting point for a later solve
     */
    public SolutionMemento createSolutionMemento() {
        return new SolutionMemento(getOptimizedHoldings());
    }

    /**
     * Rounds every asset's trade to whole lots, never raising its value (a full sale stays whole).
     * @return the objective at the rounded holdings
     */
    public double enforceLotSizes() {
        return round(assets_);
    }

    /**
     * Rounds the trades of the given assets to whole lots.
     * @param groups the assets, in groups
     * @return the objective at the rounded holdings
     */
    public double enforceLotSizes(Asset[][] groups) {
        List<Asset> l = new ArrayList<Asset>();
        for (Asset[] g : groups) {
            l.addAll(Arrays.asList(g));
        }
        return round(l);
    }

    /**
     * @param id a symbol ID
     * @return the asset of that symbol, or null
     */
    public Asset findAsset(String id) {
        return byId_.get(id);
    }

    /**
     * @return the assets
     */
    public AssetSet getAssets() {
        AssetSet s = new AssetSet();
        for (Asset a : assets_) {
            s.add(a);
        }
        return s;
    }

    /**
     * @return the initial holdings (values) of all assets
     */
    public AssetGroup getInitialHoldings() {
        return group(initial());
    }

    /**
     * @return the optimized holdings (values) of all assets; the initial ones before a solve
     */
    public AssetGroup getOptimizedHoldings() {
        AssetGroup g = new AssetGroup();
        for (Asset a : assets_) {
            g.put(a, a.getOptimizedHoldings());
        }
        return g;
    }

    /**
     * @return the tax settings
     */
    public TaxInfo getTaxInfo() {
        return taxInfo_;
    }

    /**
     * Solves the problem.
     * @return status, objective value and bound, and (when asked for) the causes of infeasibility
     */
    public OptStatus optimize() {
        OptStatus st = new OptStatus();
        List<Constraint> cons = new ArrayList<Constraint>(constraints_);
        Model.Sol s = Model.solve(this, cons, objectives_, start());
        if (s.ok()) {
            store(s.h_);
            st.status = Status.SolutionFound;
            st.optValue = value(objectives_, getOptimizedHoldings());
            st.bestObjBound = st.optValue;
        } else if (s.st_ == Model.FAILED) {
            st.status = Status.InternalError;
        } else {
            st.status = Status.NoSolutionFound;
            if (s.st_ == Model.INFEASIBLE && diag_) {
                List<InfeasibilityExplanation> x = Model.explain(this, cons, s);
                st.cause1 = x.isEmpty() ? null : x.get(0);
                st.cause2 = x.size() < 2 ? null : x.get(1);
                for (int i = 2; i < x.size(); i++) {
                    st.cause1.causes_.add(x.get(i));
                }
            }
        }
        return st;
    }

    /**
     * Frees the problem; may be called more than once.
     */
    public void release() {
    }

    /**
     * @param on whether the solver keeps trades in whole lots (integer lot variables)
     */
    public void setLotSizesEnforced(boolean on) {
        lotsEnforced_ = on;
    }

    /**
     * @param on whether an infeasible solve explains its causes
     */
    public void setNeedsInfeasDiag(boolean on) {
        diag_ = on;
    }

    /**
     * @param on whether each solution assigns its sales to the tax lots
     */
    public void setNeedsLotAssignment(boolean on) {
        lotAssignment_ = on;
    }

    /**
     * @param set assets whose sales realize no taxable gains
     */
    public void setNonTaxableAssets(AssetSet set) {
        nonTaxable_ = set == null ? new AssetSet() : set;
    }

    /**
     * @param sense maximize or minimize
     */
    public void setObjectiveSense(ObjectiveSense sense) {
        sense_ = sense;
    }

    /**
     * @param memento a solution the next solve starts from
     */
    public void setSolution(SolutionMemento memento) {
        start_ = memento;
    }

    /**
     * @param callBack called between solver runs; its abort() stops the solve
     */
    public void useCallBack(CallBack callBack) {
        callBack_ = callBack;
    }

    void addAsset(Asset a) {
        assets_.add(a);
        byId_.put(a.getID(), a);
    }

    /** The size every currency amount is divided by inside the solver. */
    double scale() {
        double s = Math.abs(refSize_);
        for (Asset a : assets_) {
            s = Math.max(s, Math.abs(a.getInitialHoldings()));
        }
        return Math.max(s, 1);
    }

    /** Holdings closer than this to zero count as zero. */
    double tol() {
        return 1e-6 * scale();
    }

    double[] initial() {
        double[] h = new double[assets_.size()];
        for (int i = 0; i < h.length; i++) {
            h[i] = assets_.get(i).getInitialHoldings();
        }
        return h;
    }

    double[] start() {
        double[] h = initial();
        for (int i = 0; start_ != null && i < h.length; i++) {
            h[i] = start_.h_.map_.getOrDefault(assets_.get(i), h[i]);
        }
        return h;
    }

    AssetGroup group(double[] h) {
        AssetGroup g = new AssetGroup();
        for (int i = 0; i < h.length; i++) {
            g.put(assets_.get(i), h[i]);
        }
        return g;
    }

    void store(double[] h) {
        for (int i = 0; i < h.length; i++) {
            assets_.get(i).setOptimizedHoldings(h[i]);
        }
        if (lotAssignment_) {
            assignTaxLots();
        }
    }

    static double value(List<Objective> objs, AssetGroup h) {
        double v = 0;
        for (Objective o : objs) {
            v += o.weight_ * o.fn_.value(h);
        }
        return v;
    }

    /** Runs the callback; true once it has called abort(). */
    boolean aborted() {
        if (callBack_ == null) {
            return false;
        }
        callBack_.execute();
        return callBack_.aborted_;
    }

    /** Whether the time limit of the current solve has passed. */
    boolean late() {
        return System.currentTimeMillis() > end_;
    }

    private double round(List<Asset> as) {
        for (Asset a : as) {
            double h = a.getOptimizedHoldings(), h0 = a.getInitialHoldings(), lot = a.getLotSize() * a.getPrice();
            if (lot > 0 && h != 0 && !cash_.contains(a)) {
                // a buy down, a sale up to whole lots (1e-6 lot of solver noise aside), a sale past the holding to all of it
                double r = h0 + Math.floor((h - h0) / lot + 1e-6) * lot;
                a.setOptimizedHoldings(h > 0 ? Math.max(r, 0) : r);
            }
        }
        if (lotAssignment_) {
            assignTaxLots();
        }
        return value(objectives_, getOptimizedHoldings());
    }

    /**
     * Result of optimize().
     */
    public static class OptStatus {
        /** Outcome. */
        public Status status;
        /** Objective value at the solution. */
        public double optValue;
        /** Best bound on the objective. */
        public double bestObjBound;
        /** First cause of infeasibility, or null. */
        public InfeasibilityExplanation cause1;
        /** Second cause of infeasibility, or null. */
        public InfeasibilityExplanation cause2;
    }

    /**
     * Outcome of a solve.
     */
    public enum Status {
        /** A solution was found. */
        SolutionFound,
        /** The problem has no solution, or the solve was aborted. */
        NoSolutionFound,
        /** No licence (never returned by the stand-in). */
        NoLicense,
        /** The solver failed. */
        InternalError
    }

    /**
     * Direction of the objective.
     */
    public enum ObjectiveSense {
        /** Maximize. */
        Maximize,
        /** Minimize. */
        Minimize
    }
}
