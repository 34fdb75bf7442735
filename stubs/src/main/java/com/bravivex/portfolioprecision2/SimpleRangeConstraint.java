/* Stand-in for the optimization engine's binding (com.bravivex.portfolioprecision2): a linear range on a group's
   holdings, trades or active holdings, plus factor exposures. */
package com.bravivex.portfolioprecision2;

import java.util.Map;

/**
 * Keeps the left-hand side of a SimpleConstraint between a minimum and a maximum.
 */
public class SimpleRangeConstraint extends SoftConstraint {

    private double min_;
    private final Map<Asset, Double> e_;
    private final FactorExposureEntry[] fe_;

    /**
     * @param folio the portfolio
     * @param set the assets (holdings summed)
     * @param min the minimum
     * @param max the maximum
     * @param units Absolute (currency) or Relative (fraction of the reference size)
     */
    public SimpleRangeConstraint(Portfolio folio, AssetSet set, double min, double max, Units units) {
        this(folio, Fn.ents(set.set_), null, min, max, units, VariableType.Holding, null, Side.All, false);
    }

    /**
     * @param folio the portfolio
     * @param group the assets and weights
     * @param min the minimum
     * @param max the maximum
     * @param units Absolute or Relative
     */
    public SimpleRangeConstraint(Portfolio folio, AssetGroup group, double min, double max, Units units) {
        this(folio, Fn.ents(group), null, min, max, units, VariableType.Holding, null, Side.All, false);
    }

    /**
     * @param folio the portfolio
     * @param group the assets and weights
     * @param fe weighted factor exposures added to the sum
     * @param min the minimum
     * @param max the maximum
     * @param units Absolute or Relative
     */
    public SimpleRangeConstraint(Portfolio folio, AssetGroup group, FactorExposureEntry[] fe, double min, double max,
            Units units) {
        this(folio, Fn.ents(group), fe, min, max, units, VariableType.Holding, null, Side.All, false);
    }

    /**
     * @param folio the portfolio
     * @param group the assets and weights
     * @param min the minimum
     * @param max the maximum
     * @param units Absolute or Relative
     * @param type holding or trade
     * @param side the side counted (All: absolute values)
     */
    public SimpleRangeConstraint(Portfolio folio, AssetGroup group, double min, double max, Units units,
            VariableType type, Side side) {
        this(folio, Fn.ents(group), null, min, max, units, type, null, side, true);
    }

    /**
     * @param folio the portfolio
     * @param group the assets and weights
     * @param fe weighted factor exposures added to the sum
     * @param min the minimum
     * @param max the maximum
     * @param units Absolute or Relative
     * @param type holding or trade
     */
    public SimpleRangeConstraint(Portfolio folio, AssetGroup group, FactorExposureEntry[] fe, double min, double max,
            Units units, VariableType type) {
        this(folio, Fn.ents(group), fe, min, max, units, type, null, Side.All, false);
    }

    /**
     * @param folio the portfolio
     * @param group the assets and weights
     * @param fe weighted factor exposures added to the sum
     * @param min the minimum
     * @param max the maximum
     * @param units Absolute or Relative
     * @param type holding, trade or active holding
     * @param bmk the benchmark of active holdings
     */
    public SimpleRangeConstraint(Portfolio folio, AssetGroup group, FactorExposureEntry[] fe, double min, double max,
            Units units, VariableType type, Benchmark bmk) {
        this(folio, Fn.ents(group), fe, min, max, units, type, bmk, Side.All, false);
    }

    /**
     * @param folio the portfolio
     * @param group the assets and weights
     * @param min the minimum
     * @param max the maximum
     * @param units Absolute or Relative
     * @param type holding, trade or active holding
     * @param bmk the benchmark of active holdings
     * @param side the side counted (All: absolute values)
     */
    public SimpleRangeConstraint(Portfolio folio, AssetGroup group, double min, double max, Units units,
            VariableType type, Benchmark bmk, Side side) {
        this(folio, Fn.ents(group), null, min, max, units, type, bmk, side, true);
    }

    private SimpleRangeConstraint(Portfolio folio, Map<Asset, Double> e, FactorExposureEntry[] fe, double min,
            double max, Units units, VariableType type, Benchmark bmk, Side side, boolean abs) {
        super(folio);
        init(SimpleConstraint.lhs(e, fe, type, bmk, side, abs), RelOp.Eq, max, units);
        min_ = min;
        e_ = e;
        fe_ = fe;
    }

    /**
     * @return the maximum, in currency
     */
    public double getMaxRhs() {
        return rhs_ * mult();
    }

    /**
     * @return the minimum, in currency
     */
    public double getMinRhs() {
        return min_ * mult();
    }

    /**
     * @param max the maximum, in currency
     */
    public void setMaxRhs(double max) {
        rhs_ = max / mult();
    }

    /**
     * @param min the minimum, in currency
     */
    public void setMinRhs(double min) {
        min_ = min / mult();
    }

    @Override
    double lo() {
        return min_;
    }

    @Override
    InfeasibilityExplanation explain(Model m) {
        return SimpleConstraint.explain(this, e_, fe_, new Interval(cur(lo()), cur(hi())));
    }
}
