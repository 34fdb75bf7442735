/* Stand-in for the optimization engine's binding (com.bravivex.portfolioprecision2): decomposition of a solution's
 * alphas and holdings by objective and constraint. Splitting them among objectives and constraints needs the solver's
 * KKT multipliers, which the stand-in's solver does not give: every contribution is zero and the residual is the whole
 * alpha or holdings, so contributions plus residual equal the total. */
package com.bravivex.portfolioprecision2;

/**
 * Decomposition of a solved Portfolio's alphas and optimized holdings over a base set of its assets
 * (all its assets unless setBaseSet is called). Contributions are zero; the residual is the whole.
 */
public class Decomposition {

    private final Portfolio folio_;
    private final ConstraintHierarchy.ConstraintState[] states_;
    private AssetSet base_;

    /**
     * @param folio the solved portfolio
     */
    public Decomposition(Portfolio folio) {
        this(folio, null);
    }

    /**
     * @param folio the solved portfolio
     * @param states the constraint states of a relaxed hierarchy solution
     */
    public Decomposition(Portfolio folio, ConstraintHierarchy.ConstraintState[] states) {
        folio_ = folio;
        states_ = states;
    }

    /**
     * @param objectives the objectives
     * @return their alpha contribution (zero per asset)
     */
    public AssetGroup getAlphaContribution(Objective[] objectives) {
        return zero();
    }

    /**
     * @param constraints the constraints
     * @return their alpha contribution (zero per asset)
     */
    public AssetGroup getAlphaContribution(Constraint[] constraints) {
        return zero();
    }

    /**
     * @return the alphas of the base set
     */
    public AssetGroup getAlphaResidual() {
        AssetGroup g = new AssetGroup();
        for (Asset a : base()) {
            g.put(a, a.getAlpha());
        }
        return g;
    }

    /**
     * @param o the objective
     * @param others the other objectives
     * @return its holdings contribution (zero per asset)
     */
    public AssetGroup getHoldingContribution(Objective o, Objective[] others) {
        return zero();
    }

    /**
     * @param c the constraint
     * @param others the objectives
     * @return its holdings contribution (zero per asset)
     */
    public AssetGroup getHoldingContribution(Constraint c, Objective[] others) {
        return zero();
    }

    /**
     * @param o the objective
     * @param others the constraints
     * @return its holdings contribution (zero per asset)
     */
    public AssetGroup getHoldingContribution(Objective o, Constraint[] others) {
        return zero();
    }

    /**
     * @param c the constraint
     * @param others the constraints
     * @return its holdings contribution (zero per asset)
     */
    public AssetGroup getHoldingContribution(Constraint c, Constraint[] others) {
        return zero();
    }

    /**
     * @param o the base objective
     * @return the optimized holdings of the base set
     */
    public AssetGroup getHoldingResidual(Objective o) {
        return holdings();
    }

    /**
     * @param c the base constraint
     * @return the optimized holdings of the base set
     */
    public AssetGroup getHoldingResidual(Constraint c) {
        return holdings();
    }

    /**
     * Frees the decomposition; a second call does nothing.
     */
    public void release() {
        base_ = null;
    }

    /**
     * @param base the assets decomposed
     */
    public void setBaseSet(AssetSet base) {
        base_ = base;
    }

    private AssetSet base() {
        return base_ != null ? base_ : folio_.getAssets();
    }

    private AssetGroup zero() {
        AssetGroup g = new AssetGroup();
        for (Asset a : base()) {
            g.put(a, 0.0);
        }
        return g;
    }

    private AssetGroup holdings() {
        AssetGroup g = new AssetGroup();
        for (Asset a : base()) {
            g.put(a, a.getOptimizedHoldings());
        }
        return g;
    }
}
