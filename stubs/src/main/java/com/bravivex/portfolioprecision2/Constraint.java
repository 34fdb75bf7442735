/* Stand-in for the optimization engine's binding (com.bravivex.portfolioprecision2): common base of the
   constraints; each contributes its rows to the solver's model (see Model). */
package com.bravivex.portfolioprecision2;

/**
 * A constraint of a Portfolio: its left-hand side (a function of the holdings) within bounds. It attaches itself to
 * the Portfolio given to its constructor. The constructor takes the bounds in the constraint's units; values and
 * bounds are read and set in currency (a Relative bound times the reference size).
 */
public abstract class Constraint {

    static final double INF = Double.POSITIVE_INFINITY;

    final Portfolio folio_;
    String name_;
    Fn fn_;
    RelOp op_ = RelOp.Leq;
    double rhs_;
    Units units_ = Units.Absolute;

    Constraint(Portfolio folio, boolean attach) {
        folio_ = folio;
        if (attach) {
            folio.constraints_.add(this);
        }
    }

    /**
     * @return the right-hand side, in currency
     */
    public double getRhs() {
        return rhs_ * mult();
    }

    /**
     * @param name the name
     */
    public void setName(String name) {
        name_ = name;
    }

    /**
     * @param rhs the right-hand side, in currency
     */
    public void setRhs(double rhs) {
        rhs_ = rhs / mult();
    }

    final void init(Fn fn, RelOp op, double rhs, Units units) {
        fn_ = fn;
        op_ = op;
        rhs_ = rhs;
        units_ = units == null ? Units.Absolute : units;
    }

    /** Factor from the constraint's units to currency. */
    double mult() {
        return units_ == Units.Relative ? folio_.refSize_ : 1;
    }

    double lo() {
        return op_ == RelOp.Leq ? -INF : rhs_;
    }

    double hi() {
        return op_ == RelOp.Geq ? INF : rhs_;
    }

    /** The left-hand side at holdings h, in the constraint's units. */
    double lhs(AssetGroup h) {
        return fn_ == null ? 0 : fn_.value(h) / mult();
    }

    /** Whether the constraint has a nonlinear (risk) part, met by penalty and bisection. */
    boolean nl() {
        return fn_ != null && fn_.nl();
    }

    boolean violated(AssetGroup h) {
        double v = lhs(h), t = folio_.env_ == null ? 1e-6 : Math.max(folio_.env_.getDoubleParameter(5, 1e-6), 1e-9);
        return v > hi() + t * Math.max(1, Math.abs(hi())) || v < lo() - t * Math.max(1, Math.abs(lo()));
    }

    /** Adds its bounds on single holdings to the model, before anything is built. */
    void bound(Model m) {
    }

    /** Adds its rows to the model. */
    void build(Model m) {
        m.rowC(this, fn_.lin(m), cur(lo()), cur(hi()), false);
    }

    /** Adds lam times its Lagrangian penalty to the objective (the variance, for a plain risk limit). */
    void penalty(Model m, double lam) {
        if (op_ == RelOp.Leq && fn_.ps_.size() == 1 && fn_.ps_.get(0) instanceof Fn.Risk) {
            ((Fn.Risk) fn_.ps_.get(0)).objVar(m, lam * fn_.ps_.get(0).k_);
        } else {
            fn_.obj(m, op_ == RelOp.Geq ? -lam : lam);
        }
    }

    InfeasibilityExplanation explain(Model m) {
        return new ConstraintBoundInfeasibility(this, new Interval(cur(lo()), cur(hi())));
    }

    double cur(double v) {
        return Double.isInfinite(v) ? v : v * mult();
    }
}
