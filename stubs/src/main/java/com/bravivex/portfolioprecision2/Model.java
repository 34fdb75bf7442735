/* Stand-in for the optimization engine's binding (com.bravivex.portfolioprecision2): the internal model that
   constraints and objectives contribute to, and the solve driver, on top of ojAlgo. Not part of the binding. */
package com.bravivex.portfolioprecision2;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import org.ojalgo.optimisation.Expression;
import org.ojalgo.optimisation.ExpressionsBasedModel;
import org.ojalgo.optimisation.Optimisation;
import org.ojalgo.optimisation.Variable;
import org.ojalgo.optimisation.integer.IntegerStrategy;
import org.ojalgo.type.context.NumberContext;

/**
 * One ojAlgo run: a variable per asset (its holding value divided by the scale s_), plus the auxiliary variables
 * and rows the constraints and objectives add. Every currency amount enters divided by s_; the objective is
 * always minimised (a maximised objective enters negated).
 */
final class Model {
    static final double INF = Double.POSITIVE_INFINITY;
    static final int OK = 0, INFEASIBLE = 1, FAILED = 2, ABORTED = 3;

    /** A linear form over model variables plus a constant. */
    static final class Lin {
        final Map<Variable, Double> a_ = new LinkedHashMap<Variable, Double>();
        double c_;

        Lin add(Variable v, double k) {
            if (k != 0) {
                a_.merge(v, k, Double::sum);
            }
            return this;
        }

        Lin add(Lin l, double k) {
            for (Map.Entry<Variable, Double> e : l.a_.entrySet()) {
                add(e.getKey(), k * e.getValue());
            }
            c_ += k * l.c_;
            return this;
        }
    }

    /** x = p - n with p, n at least 0; exact_ asks for a binary that keeps one of them at zero. */
    static final class Split {
        Variable p_, n_;
        double m_;
        boolean exact_;
    }

    /** Outcome of a solve: state and holdings (currency, in the order of the Portfolio's assets). */
    static final class Sol {
        int st_;
        double[] h_;
        Constraint nl_;

        boolean ok() {
            return st_ == OK;
        }
    }

    final Portfolio p_;
    final double s_;
    final boolean diag_;
    final ExpressionsBasedModel om_ = new ExpressionsBasedModel();
    final Expression o_;
    final Map<Asset, Integer> ix_ = new HashMap<Asset, Integer>();
    final Variable[] w_;
    final double[] lo_, hi_;
    final AssetGroup cur_ = new AssetGroup();
    final Map<Object, Split> splits_ = new HashMap<Object, Split>();
    final Map<Variable, Split> owner_ = new HashMap<Variable, Split>();
    final Map<Variable, Double> ub_ = new HashMap<Variable, Double>();
    final Map<Object, Object> cache_ = new HashMap<Object, Object>();
    final List<Object[]> slacks_ = new ArrayList<Object[]>();
    Variable ind_;
    boolean lin_;
    private Optimisation.Result res_;
    private int n_;

    /**
     * @param p the portfolio
     * @param cons the constraints in force (their asset bounds are collected first)
     * @param cur the point (currency) at which nonlinear parts are linearized
     * @param diag elastic mode: every constraint may be violated at a cost, and only violations are minimised
     */
    Model(Portfolio p, List<Constraint> cons, double[] cur, boolean diag) {
        p_ = p;
        s_ = p.scale();
        diag_ = diag;
        int n = p.assets_.size();
        w_ = new Variable[n];
        lo_ = new double[n];
        hi_ = new double[n];
        Arrays.fill(lo_, -INF);
        Arrays.fill(hi_, INF);
        for (int i = 0; i < n; i++) {
            ix_.put(p.assets_.get(i), i);
            cur_.put(p.assets_.get(i), cur[i]);
        }
        for (Constraint c : cons) {
            c.bound(this);
        }
        for (int i = 0; i < n; i++) {
            w_[i] = diag ? var(-INF, INF, bnd(i)) : var(lo_[i] / s_, hi_[i] / s_, bnd(i));
            Asset a = p.assets_.get(i);
            if (p.lotsEnforced_ && a.getLotSize() > 0 && a.getPrice() > 0 && !p.cash_.contains(a)) {
                Variable k = om_.addVariable("v" + n_++).integer(true);
                ub_.put(k, bnd(i) * s_ / (a.getLotSize() * a.getPrice()));
                expr(new Lin().add(w_[i], 1).add(k, -a.getLotSize() * a.getPrice() / s_), a.getInitialHoldings() / s_,
                        a.getInitialHoldings() / s_);
            }
        }
        o_ = om_.addExpression("o").weight(1);
        om_.options.integer(IntegerStrategy.DEFAULT.withGapTolerance(NumberContext.of(4)));
        if (p.end_ < Long.MAX_VALUE) {
            om_.options.time_abort = Math.max(1000, p.end_ - System.currentTimeMillis());
        }
    }

    /** Bound on the absolute holding of asset i, in model units. */
    double bnd(int i) {
        double b = 0;
        for (double v : new double[] {lo_[i], hi_[i]}) {
            b = Math.max(b, Math.abs(v) == INF || diag_ ? 3 * s_ : Math.abs(v));
        }
        return b / s_;
    }

    /** Intersects the bounds of an asset's holding (currency) with [lo, hi]. */
    void bound(Asset a, double lo, double hi) {
        Integer i = ix_.get(a);
        if (i != null) {
            lo_[i] = Math.max(lo_[i], lo);
            hi_[i] = Math.min(hi_[i], hi);
        }
    }

    Variable var(double lo, double hi, double ub) {
        Variable v = om_.addVariable("v" + n_++);
        if (lo > -INF) {
            v.lower(lo);
        }
        if (hi < INF) {
            v.upper(hi);
        }
        ub_.put(v, ub);
        return v;
    }

    Variable bin() {
        Variable v = om_.addVariable("v" + n_++).binary();
        ub_.put(v, 1.0);
        return v;
    }

    /** The holding, trade or active holding of a, in model units. */
    Lin x(Asset a, VariableType vt, Benchmark b) {
        Lin l = new Lin();
        Integer i = ix_.get(a);
        if (i != null) {
            l.add(w_[i], 1);
            l.c_ = -Fn.ref(a, vt, b) / s_;
        }
        return l;
    }

    /** Bound (currency) on the absolute value of x(a, vt, b). */
    double mx(Asset a, VariableType vt, Benchmark b) {
        Integer i = ix_.get(a);
        return i == null ? 0 : bnd(i) * s_ + Math.abs(Fn.ref(a, vt, b));
    }

    /** The split of linear form x (currency bound m on its absolute value), made once per key. */
    Split split(Object key, Lin x, double m) {
        Split sp = splits_.get(key);
        if (sp == null) {
            sp = new Split();
            sp.m_ = Math.max(m / s_, 1e-9);
            sp.p_ = var(0, INF, sp.m_);
            sp.n_ = var(0, INF, sp.m_);
            owner_.put(sp.p_, sp);
            owner_.put(sp.n_, sp);
            expr(new Lin().add(x, 1).add(sp.p_, -1).add(sp.n_, 1), 0, 0);
            splits_.put(key, sp);
        }
        return sp;
    }

    Split split(Asset a, VariableType vt, Benchmark b) {
        Benchmark bb = vt == VariableType.ActiveHolding ? b : null;
        return split(Arrays.asList(a, vt, bb), x(a, vt, bb), mx(a, vt, bb));
    }

    /** The side of a split: p, n, or p + n (Side.All). */
    static Lin part(Split sp, Side s) {
        Lin l = new Lin();
        if (s == Side.All || Fn.pos(s)) {
            l.add(sp.p_, 1);
        }
        if (s == Side.All || !Fn.pos(s)) {
            l.add(sp.n_, 1);
        }
        return l;
    }

    /** The side of x(a, vt, b); Side.All gives x itself, or its absolute value when abs. */
    Lin part(Asset a, VariableType vt, Benchmark b, Side s, boolean abs) {
        return s == Side.All && !abs ? x(a, vt, b) : part(split(a, vt, b), s);
    }

    /** Marks the splits whose variables are used where the solver would gain by inflating both parts. */
    private void check(Lin l, double lo, double hi) {
        for (Map.Entry<Variable, Double> t : l.a_.entrySet()) {
            Split sp = owner_.get(t.getKey());
            double k = t.getValue();
            if (sp != null && !(k > 0 && lo == -INF || k < 0 && hi == INF)) {
                sp.exact_ = true;
            }
        }
    }

    /** A row lo <= l <= hi as given. */
    Expression expr(Lin l, double lo, double hi) {
        Expression e = om_.addExpression("r" + n_++);
        for (Map.Entry<Variable, Double> t : l.a_.entrySet()) {
            e.set(t.getKey(), t.getValue());
        }
        if (lo > -INF) {
            e.lower(lo - l.c_);
        }
        if (hi < INF) {
            e.upper(hi - l.c_);
        }
        return e;
    }

    /** A row that defines auxiliary variables (not relaxed by a disjunction). */
    void def(Lin l, double lo, double hi) {
        check(l, lo, hi);
        expr(l, lo, hi);
    }

    /** A row lo <= l <= hi (model units), relaxed unless the current disjunct's binary is 1. */
    void row(Lin l, double lo, double hi) {
        check(l, lo, hi);
        if (ind_ == null) {
            expr(l, lo, hi);
            return;
        }
        double big = Math.abs(l.c_) + Math.max(lo == -INF ? 0 : Math.abs(lo), hi == INF ? 0 : Math.abs(hi));
        for (Map.Entry<Variable, Double> t : l.a_.entrySet()) {
            big += Math.abs(t.getValue()) * ub_.getOrDefault(t.getKey(), 3.0);
        }
        if (lo > -INF) {
            expr(l, lo - big, INF).add(ind_, -big);
        }
        if (hi < INF) {
            expr(l, -INF, hi + big).add(ind_, big);
        }
    }

    /**
     * The main row of constraint c: lo <= l <= hi with lo, hi in currency (or counts when count). A soft
     * constraint, and every constraint in diagnosis, gets slack variables whose cost enters the objective.
     */
    void rowC(Constraint c, Lin l, double lo, double hi, boolean count) {
        double u = count ? 1 : s_;
        lo /= u;
        hi /= u;
        if (l.a_.isEmpty()) {
            l.add(var(0, 0, 0), 1);
        }
        SoftConstraint sc = c instanceof SoftConstraint && ((SoftConstraint) c).soft_ ? (SoftConstraint) c : null;
        if (diag_ || sc != null) {
            double mv = !diag_ && sc.hasMaxViolation() ? sc.getMaxViolation() / u : INF;
            Lin l2 = new Lin().add(l, 1);
            for (int side = 0; side < 2; side++) {
                if (side == 0 ? lo == -INF : hi == INF) {
                    continue;
                }
                Variable v = var(0, mv, Math.min(mv, 3));
                l2.add(v, side == 0 ? 1 : -1);
                if (diag_) {
                    o_.add(v, 1);
                    slacks_.add(new Object[] {c, v});
                } else if (sc.type_ == PenaltyType.Quadratic) {
                    o_.add(v, v, sc.penalty_ * u * u / s_);
                } else {
                    o_.add(v, sc.penalty_ * u / s_);
                }
            }
            l = l2;
        }
        row(l, lo, hi);
    }

    /** Adds k times l to the objective. */
    void obj(Lin l, double k) {
        for (Map.Entry<Variable, Double> t : l.a_.entrySet()) {
            double q = k * t.getValue();
            Split sp = owner_.get(t.getKey());
            if (q < 0 && sp != null) {
                sp.exact_ = true;
            }
            o_.add(t.getKey(), q);
        }
    }

    /** Adds k times the product a * b to the objective. */
    void quad(Lin a, Lin b, double k) {
        if (k == 0) {
            return;
        }
        for (Map.Entry<Variable, Double> ea : a.a_.entrySet()) {
            for (Map.Entry<Variable, Double> eb : b.a_.entrySet()) {
                o_.add(ea.getKey(), eb.getKey(), k * ea.getValue() * eb.getValue());
            }
        }
        obj(b, k * a.c_);
        obj(a, k * b.c_);
    }

    /** Adds k times y'Qy to the objective (factor part weighted by fw, specific part by sw); y in model units. */
    void variance(RiskModel rm, Asset[] as, Lin[] y, double fw, double sw, double k) {
        List<AssetSymbol> syms = Fn.syms(as);
        if (rm instanceof FactorRiskModel) {
            FactorRiskModel f = (FactorRiskModel) rm;
            double[][] x = f.exposures(syms), ff = f.factorCovariance(), d = f.specificCovariance(syms);
            Lin[] e = new Lin[ff.length];
            for (int j = 0; j < e.length; j++) {
                Variable v = var(-INF, INF, 3);
                Lin df = new Lin().add(v, -1);
                for (int i = 0; i < as.length; i++) {
                    df.add(y[i], x[i][j]);
                }
                expr(df, 0, 0);
                e[j] = new Lin().add(v, 1);
            }
            for (int j = 0; j < e.length; j++) {
                for (int l = 0; l < e.length; l++) {
                    quad(e[j], e[l], k * fw * ff[j][l]);
                }
            }
            for (int i = 0; i < as.length; i++) {
                for (int j = 0; j < as.length; j++) {
                    quad(y[i], y[j], k * sw * d[i][j]);
                }
            }
        } else {
            double[][] q = rm.covariance(syms);
            for (int i = 0; i < as.length; i++) {
                for (int j = 0; j < as.length; j++) {
                    quad(y[i], y[j], k * q[i][j]);
                }
            }
        }
    }

    /** The value of a variable in the last solution. */
    double val(Variable v) {
        return res_.doubleValue(om_.indexOf(v));
    }

    /** Makes the marked splits exact, solves, and reads the holdings back. */
    Sol run() {
        for (Split sp : splits_.values()) {
            if (sp.exact_) {
                Variable z = bin();
                expr(new Lin().add(sp.p_, 1).add(z, -sp.m_), -INF, 0);
                expr(new Lin().add(sp.n_, 1).add(z, sp.m_), -INF, sp.m_);
            }
        }
        Sol s = new Sol();
        try {
            res_ = om_.minimise();
        } catch (RuntimeException e) {
            s.st_ = FAILED;
            return s;
        }
        Optimisation.State st = res_.getState();
        if (!st.isFeasible()) {
            s.st_ = st == Optimisation.State.INFEASIBLE || st == Optimisation.State.INVALID ? INFEASIBLE : FAILED;
            return s;
        }
        s.h_ = new double[w_.length];
        for (int i = 0; i < w_.length; i++) {
            double h = val(w_[i]) * s_, h0 = p_.assets_.get(i).getInitialHoldings();
            s.h_[i] = Math.abs(h - h0) < 1e-9 * s_ ? h0 : Math.abs(h) < 1e-9 * s_ ? 0 : h;
        }
        return s;
    }

    /**
     * Solves the problem; a constraint with a nonlinear part (risk) is met by adding its Lagrangian penalty to the
     * objective and bisecting the penalty weight until it holds (the weight first grows until the limit holds, or
     * shows that it cannot). Environment double parameter 0 (run time max, seconds) limits the whole solve; when it
     * runs out, the best solution that meets the limits is kept.
     */
    static Sol solve(Portfolio p, List<Constraint> cons, List<Objective> objs, double[] start) {
        double max = p.env_ == null ? 0 : p.env_.getDoubleParameter(0, 0);
        p.end_ = max > 0 ? System.currentTimeMillis() + (long) (max * 1000) : Long.MAX_VALUE;
        List<Constraint> nl = new ArrayList<Constraint>();
        for (Constraint c : cons) {
            if (c.nl()) {
                nl.add(c);
            }
        }
        double[] lam = new double[nl.size()];
        Sol s = inner(p, cons, nl, lam, objs, start);
        for (int pass = 0; pass < 3 && s.ok(); pass++) {
            boolean met = true;
            for (int j = 0; j < nl.size() && s.ok(); j++) {
                Constraint c = nl.get(j);
                if (!c.violated(p.group(s.h_))) {
                    continue;
                }
                met = false;
                double a = Math.max(lam[j], 1e-6), b = 64 * Math.max(lam[j], 1);
                Sol best;
                while (true) {
                    lam[j] = b;
                    best = inner(p, cons, nl, lam, objs, s.h_);
                    if (!best.ok() || !c.violated(p.group(best.h_))) {
                        break;
                    }
                    if (b > 1e9 || p.late()) {
                        best.st_ = INFEASIBLE;
                        best.nl_ = c;
                        break;
                    }
                    a = b;
                    b *= 64;
                }
                if (!best.ok()) {
                    return best;
                }
                for (int it = 0; it < 40 && b > 1.001 * a && !p.late(); it++) {
                    lam[j] = Math.sqrt(a * b);
                    Sol t = inner(p, cons, nl, lam, objs, best.h_);
                    if (t.st_ == ABORTED || t.st_ == FAILED) {
                        return t;
                    }
                    if (!t.ok() || c.violated(p.group(t.h_))) {
                        a = lam[j];
                    } else {
                        b = lam[j];
                        best = t;
                    }
                }
                lam[j] = b;
                s = best;
            }
            if (met) {
                break;
            }
        }
        for (int j = 0; j < nl.size() && s.ok(); j++) {
            if (nl.get(j).violated(p.group(s.h_))) {
                s.st_ = INFEASIBLE;
                s.nl_ = nl.get(j);
            }
        }
        return s;
    }

    /** One solve for fixed penalty weights, repeated while linearized parts move (risk terms, RMCR). */
    private static Sol inner(Portfolio p, List<Constraint> cons, List<Constraint> nl, double[] lam,
            List<Objective> objs, double[] cur) {
        double sign = p.sense_ == Portfolio.ObjectiveSense.Maximize ? -1 : 1;
        Sol s = new Sol();
        for (int it = 0; it < 20; it++) {
            if (p.aborted()) {
                s = new Sol();
                s.st_ = ABORTED;
                return s;
            }
            Model m = new Model(p, cons, cur, false);
            for (Constraint c : cons) {
                if (!c.nl()) {
                    c.build(m);
                }
            }
            for (Objective o : objs) {
                o.fn_.obj(m, sign * o.weight_);
            }
            for (int j = 0; j < lam.length; j++) {
                if (lam[j] > 0) {
                    nl.get(j).penalty(m, lam[j]);
                }
            }
            s = m.run();
            double d = 0;
            for (int i = 0; s.ok() && i < cur.length; i++) {
                d = Math.max(d, Math.abs(s.h_[i] - cur[i]));
            }
            if (!s.ok() || !m.lin_ || d <= 1e-6 * m.s_ || p.late()) {
                return s;
            }
            cur = s.h_;
        }
        return s;
    }

    /**
     * Explains an infeasible problem: the elastic problem (every constraint may be violated, violations are
     * minimised) names the constraints and asset bounds that cannot all be met, largest violation first.
     */
    static List<InfeasibilityExplanation> explain(Portfolio p, List<Constraint> cons, Sol s) {
        List<InfeasibilityExplanation> out = new ArrayList<InfeasibilityExplanation>();
        if (s.nl_ != null) {
            out.add(s.nl_.explain(null));
            return out;
        }
        Model m = new Model(p, cons, p.initial(), true);
        for (Constraint c : cons) {
            if (!c.nl()) {
                c.build(m);
            }
        }
        if (!m.run().ok()) {
            return out;
        }
        Map<Constraint, Double> viol = new LinkedHashMap<Constraint, Double>();
        for (Object[] e : m.slacks_) {
            double v = m.val((Variable) e[1]);
            if (v > 1e-7) {
                viol.merge((Constraint) e[0], v, Double::sum);
            }
        }
        List<Map.Entry<Constraint, Double>> l = new ArrayList<Map.Entry<Constraint, Double>>(viol.entrySet());
        l.sort((a, b) -> Double.compare(b.getValue(), a.getValue()));
        List<Object> seen = new ArrayList<Object>();
        for (Map.Entry<Constraint, Double> e : l) {
            InfeasibilityExplanation x = e.getKey().explain(m);
            Object key = x instanceof AssetBoundInfeasibility ? ((AssetBoundInfeasibility) x).getAsset() : e.getKey();
            if (!seen.contains(key)) {
                seen.add(key);
                out.add(x);
            }
        }
        return out;
    }
}
