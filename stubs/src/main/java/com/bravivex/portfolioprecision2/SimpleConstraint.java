/* Stand-in for the optimization engine's binding (com.bravivex.portfolioprecision2): a linear limit on a group's
   holdings, trades or active holdings (or a side of them), plus factor exposures; on one asset, a bound. */
package com.bravivex.portfolioprecision2;

import java.util.Map;
import java.util.TreeMap;

/**
 * Limits the weighted sum over a group of each asset's holding, trade or active holding (or its long/short side,
 * or absolute value), plus weighted factor exposures. The forms on one Asset are bounds on that asset.
 */
public class SimpleConstraint extends SoftConstraint {

    private Asset asset_;
    private FactorExposureEntry[] fe_;

    /**
     * Limits the sum of the holdings of a set.
     * @param folio the portfolio
     * @param set the assets
     * @param op the relation
     * @param rhs the right-hand side
     * @param units Absolute (currency) or Relative (fraction of the reference size)
     */
    public SimpleConstraint(Portfolio folio, AssetSet set, RelOp op, double rhs, Units units) {
        this(folio, Fn.ents(set.set_), null, op, rhs, units, VariableType.Holding, null, Side.All, false);
    }

    /**
     * Limits the weighted sum of holdings of a group.
     * @param folio the portfolio
     * @param group the assets and weights
     * @param op the relation
     * @param rhs the right-hand side
     * @param units Absolute or Relative
     */
    public SimpleConstraint(Portfolio folio, AssetGroup group, RelOp op, double rhs, Units units) {
        this(folio, Fn.ents(group), null, op, rhs, units, VariableType.Holding, null, Side.All, false);
    }

    /**
     * Bounds the holding of one asset.
     * @param folio the portfolio
     * @param asset the asset
     * @param op the relation
     * @param rhs the bound
     * @param units Absolute or Relative
     */
    public SimpleConstraint(Portfolio folio, Asset asset, RelOp op, int rhs, Units units) {
        this(folio, asset, op, (double) rhs, units, VariableType.Holding);
    }

    /**
     * Bounds the holding, trade or active holding of one asset.
     * @param folio the portfolio
     * @param asset the asset
     * @param op the relation
     * @param rhs the bound
     * @param units Absolute or Relative
     * @param type holding, trade or active holding
     */
    public SimpleConstraint(Portfolio folio, Asset asset, RelOp op, double rhs, Units units, VariableType type) {
        this(folio, one(asset), null, op, rhs, units, type, null, Side.All, false);
        asset_ = asset;
    }

    /**
     * @param folio the portfolio
     * @param group the assets and weights
     * @param fe weighted factor exposures added to the sum
     * @param op the relation
     * @param rhs the right-hand side
     * @param units Absolute or Relative
     */
    public SimpleConstraint(Portfolio folio, AssetGroup group, FactorExposureEntry[] fe, RelOp op, double rhs,
            Units units) {
        this(folio, Fn.ents(group), fe, op, rhs, units, VariableType.Holding, null, Side.All, false);
    }

    /**
     * @param folio the portfolio
     * @param group the assets and weights
     * @param op the relation
     * @param rhs the right-hand side
     * @param units Absolute or Relative
     * @param type holding or trade
     * @param side the side counted (All: absolute values)
     */
    public SimpleConstraint(Portfolio folio, AssetGroup group, RelOp op, double rhs, Units units, VariableType type,
            Side side) {
        this(folio, Fn.ents(group), null, op, rhs, units, type, null, side, true);
    }

    /**
     * @param folio the portfolio
     * @param group the assets and weights
     * @param fe weighted factor exposures added to the sum
     * @param op the relation
     * @param rhs the right-hand side
     * @param units Absolute or Relative
     * @param type holding or trade
     */
    public SimpleConstraint(Portfolio folio, AssetGroup group, FactorExposureEntry[] fe, RelOp op, double rhs,
            Units units, VariableType type) {
        this(folio, Fn.ents(group), fe, op, rhs, units, type, null, Side.All, false);
    }

    /**
     * @param folio the portfolio
     * @param group the assets and weights
     * @param fe weighted factor exposures added to the sum
     * @param op the relation
     * @param rhs the right-hand side
     * @param units Absolute or Relative
     * @param type holding, trade or active holding
     * @param bmk the benchmark of active holdings
     */
    public SimpleConstraint(Portfolio folio, AssetGroup group, FactorExposureEntry[] fe, RelOp op, double rhs,
            Units units, VariableType type, Benchmark bmk) {
        this(folio, Fn.ents(group), fe, op, rhs, units, type, bmk, Side.All, false);
    }

    /**
     * @param folio the portfolio
     * @param group the assets and weights
     * @param op the relation
     * @param rhs the right-hand side
     * @param units Absolute or Relative
     * @param type holding or trade
     * @param side the side counted
     * @param abs with Side.All, whether absolute values are summed
     */
    public SimpleConstraint(Portfolio folio, AssetGroup group, RelOp op, double rhs, Units units, VariableType type,
            Side side, boolean abs) {
        this(folio, Fn.ents(group), null, op, rhs, units, type, null, side, abs);
    }

    /**
     * @param folio the portfolio
     * @param group the assets and weights
     * @param op the relation
     * @param rhs the right-hand side
     * @param units Absolute or Relative
     * @param type holding, trade or active holding
     * @param bmk the benchmark of active holdings
     * @param side the side counted (All: absolute values)
     */
    public SimpleConstraint(Portfolio folio, AssetGroup group, RelOp op, double rhs, Units units, VariableType type,
            Benchmark bmk, Side side) {
        this(folio, Fn.ents(group), null, op, rhs, units, type, bmk, side, true);
    }

    /**
     * @param folio the portfolio
     * @param group the assets and weights
     * @param op the relation
     * @param rhs the right-hand side
     * @param units Absolute or Relative
     * @param type holding, trade or active holding
     * @param bmk the benchmark of active holdings
     * @param side the side counted
     * @param abs with Side.All, whether absolute values are summed
     */
    public SimpleConstraint(Portfolio folio, AssetGroup group, RelOp op, double rhs, Units units, VariableType type,
            Benchmark bmk, Side side, boolean abs) {
        this(folio, Fn.ents(group), null, op, rhs, units, type, bmk, side, abs);
    }

    private SimpleConstraint(Portfolio folio, Map<Asset, Double> e, FactorExposureEntry[] fe, RelOp op, double rhs,
            Units units, VariableType type, Benchmark bmk, Side side, boolean abs) {
        super(folio);
        init(lhs(e, fe, type, bmk, side, abs), op, rhs, units);
        fe_ = fe;
    }

    private static Map<Asset, Double> one(Asset a) {
        Map<Asset, Double> m = new TreeMap<Asset, Double>();
        m.put(a, 1.0);
        return m;
    }

    /** The left-hand side shared with SimpleRangeConstraint. */
    static Fn lhs(Map<Asset, Double> e, FactorExposureEntry[] fe, VariableType type, Benchmark bmk, Side side,
            boolean abs) {
        Fn f = new Fn().add(new Fn.Part(e, type, bmk, side, abs));
        for (int i = 0; fe != null && i < fe.length; i++) {
            f.add(new Fn.Part(fe[i].exposure_.times(fe[i].weight_), type, bmk, Side.All, false));
        }
        return f;
    }

    /** A factor exposure's bounds are reported as such when it is all the constraint limits. */
    static InfeasibilityExplanation explain(Constraint c, Map<Asset, Double> e, FactorExposureEntry[] fe,
            Interval i) {
        return e.isEmpty() && fe != null && fe.length == 1 ? new FactorExposureBoundInfeasibility(fe[0].exposure_, i)
                : new ConstraintBoundInfeasibility(c, i);
    }

    @Override
    void bound(Model m) {
        if (asset_ != null && !soft_) {
            double r = Fn.ref(asset_, ((Fn.Part) fn_.ps_.get(0)).vt_, null);
            m.bound(asset_, cur(lo()) + r, cur(hi()) + r);
        }
    }

    @Override
    InfeasibilityExplanation explain(Model m) {
        if (asset_ == null) {
            return explain(this, ((Fn.Part) fn_.ps_.get(0)).e_, fe_, new Interval(cur(lo()), cur(hi())));
        }
        Integer i = m == null ? null : m.ix_.get(asset_);
        return new AssetBoundInfeasibility(asset_, i == null ? new Interval(cur(lo()), cur(hi()))
                : new Interval(m.lo_[i], m.hi_[i]));
    }
}
