/*
 * Static helpers that turn a few plain arguments into a configured, enabled optimization
 * constraint attached to a Strategy. Each create method builds one constraint object for the
 * strategy under the caller's id and fills a ConstraintProperties with scope, bounds, unit and any
 * optional benchmark or model. It then attaches those properties, adds one selection (the
 * workspace master set, a group or a metagroup) and registers a priority in the strategy's
 * constraint hierarchy only when the priority is at least 1.0. Enabling comes last. The
 * softenConstraint overloads instead edit the penalty settings of a constraint that already
 * exists.
 */
package com.bravivex.portfolioprecision.optimization.constraints;

import com.bravivex.portfolioprecision.GoldmanSachsShortfallModel;
import com.bravivex.portfolioprecision.Group;
import com.bravivex.portfolioprecision.Metagroup;
import com.bravivex.portfolioprecision.RiskModel;
import com.bravivex.portfolioprecision.RiskUncertaintyModel;
import com.bravivex.portfolioprecision.Unit;
import com.bravivex.portfolioprecision.Workspace;
import com.bravivex.portfolioprecision.optimization.Constraint;
import com.bravivex.portfolioprecision.optimization.ConstraintHierarchy;
import com.bravivex.portfolioprecision.optimization.Strategy;

/**
 * Holds no state of its own; each method reads and changes only the strategy, workspace or
 * constraint it is handed, so calls can be made in any order, though each create call adds another
 * constraint.
 */
public final class ConstraintUtils {

    /**
     * Caps total risk for the whole portfolio under one risk model, measured against the benchmark
     * when one is given. A null benchmark leaves the BENCHMARK property out altogether rather than
     * storing null.
     */
    public static void createLimitRiskConstraint(Strategy strategy, String constraintId, double max, Group benchmarkGroup,
                                                 RiskModel riskModel, Unit unit, double priority) {
        Workspace ws = strategy.getWorkspace();
        LimitTotalRiskConstraint arc = new LimitTotalRiskConstraint(strategy, constraintId, null);
        ConstraintProperties cp = new ConstraintProperties();
        cp.setProperty(ConstraintProperties.Property.SCOPE, Constraint.Scope.AGGREGATE);
        cp.setProperty(ConstraintProperties.Property.MAX, max);
        cp.setProperty(ConstraintProperties.Property.UNIT, unit);
        cp.setProperty(ConstraintProperties.Property.RISKMODEL, riskModel);
        if (benchmarkGroup != null) cp.setProperty(ConstraintProperties.Property.BENCHMARK, benchmarkGroup);
        arc.setProperties(cp);
        arc.addAssetSetSelection(ws.getMasterSet(), ConstraintProperties.EMPTY_PROPERTIES);
        // Priorities below 1.0, including 0 and negatives, skip the hierarchy, so the constraint
        // is not ranked there; for example 0.5 is ignored while 2.7 is ranked as 2 by
        // setHierarchy.
        if (priority >= 1.0) {
            setHierarchy(strategy, arc, priority);
        }
        // Enabling is the final step, after properties, selection and priority are all in place;
        // every create method in this class ends the same way.
        arc.setEnabled(true);
    }

    /**
     * Same total-risk cap as createLimitRiskConstraint, with an optional extra uncertainty term
     * taken from alphaFactorVol. When that volatility is zero or negative, the result matches the
     * plain risk constraint.
     */
    public static void createLimitRiskAlphaFactorConstraint(Strategy strategy, String constraintId, double max, Group benchmarkGroup,
                                                            RiskModel riskModel, Unit unit, double alphaFactorVol, double priority) {
        Workspace ws = strategy.getWorkspace();
        LimitTotalRiskConstraint arc = new LimitTotalRiskConstraint(strategy, constraintId, null);
        ConstraintProperties cp = new ConstraintProperties();
        cp.setProperty(ConstraintProperties.Property.SCOPE, Constraint.Scope.AGGREGATE);
        cp.setProperty(ConstraintProperties.Property.MAX, max);
        cp.setProperty(ConstraintProperties.Property.UNIT, unit);
        cp.setProperty(ConstraintProperties.Property.RISKMODEL, riskModel);
        if (benchmarkGroup != null) cp.setProperty(ConstraintProperties.Property.BENCHMARK, benchmarkGroup);
        if (alphaFactorVol > 0) {
            RiskUncertaintyModel rum = new RiskUncertaintyModel(ws);
            // alphaFactorVol is read as a percentage and squared into a variance, for example 5
            // becomes 0.05 and then an extra factor variance of 0.0025.
            rum.setExtraFactorVariance((alphaFactorVol / 100) * (alphaFactorVol / 100));
            // The uncertainty model is stored only inside the constraint's properties; a new model
            // is built on each call, so two constraints never share one through this method.
            cp.setProperty(ConstraintProperties.Property.RISK_UNCERTAINTY_MODEL, rum);
        }
        arc.setProperties(cp);
        // The selection is the whole master set. The benchmark and uncertainty settings above
        // apply to that aggregate, not to any subgroup.
        arc.addAssetSetSelection(ws.getMasterSet(), ConstraintProperties.EMPTY_PROPERTIES);
        if (priority >= 1.0) {
            setHierarchy(strategy, arc, priority);
        }
        arc.setEnabled(true);
    }

    /**
     * Bounds aggregate holdings between min and max in the given unit. The coefficient group
     * chooses which assets are summed, and the whole master set is used when it is null.
     */
    public static void createLimitHoldingsConstraint(Strategy strategy, String constraintId, double min, double max,
                                                     Group coeffGroup, Group benchmarkGroup, Unit unit, double priority) {
        LimitHoldingConstraint lhc = new LimitHoldingConstraint(strategy, constraintId, null);
        ConstraintProperties cp = new ConstraintProperties();
        cp.setProperty(ConstraintProperties.Property.SCOPE, Constraint.Scope.AGGREGATE);
        cp.setProperty(ConstraintProperties.Property.MIN, min);
        cp.setProperty(ConstraintProperties.Property.MAX, max);
        cp.setProperty(ConstraintProperties.Property.UNIT, unit);
        if (null != benchmarkGroup) cp.setProperty(ConstraintProperties.Property.BENCHMARK, benchmarkGroup);
        lhc.setProperties(cp);
        // A null coeffGroup selects the whole master set. Otherwise the group is added as the
        // selection, so the bounds apply to holdings weighted or filtered by that group.
        if (coeffGroup == null) {
            lhc.addAssetSetSelection(strategy.getWorkspace().getMasterSet(), ConstraintProperties.EMPTY_PROPERTIES);
        } else {
            lhc.addGroupSelection(coeffGroup, ConstraintProperties.EMPTY_PROPERTIES);
        }
        if (priority >= 1.0) {
            setHierarchy(strategy, lhc, priority);
        }
        lhc.setEnabled(true);
    }

    /**
     * Applies min and max to each member of the metagroup rather than to one total, which is why
     * the scope is MEMBER instead of AGGREGATE. mg is passed straight to the selection without a
     * null check.
     */
    public static void createLimitHoldingsConstraintOnMetagroup(Strategy strategy, String constraintId, double min, double max,
                                                                Metagroup mg, Group benchmarkGroup, Unit unit, double priority) {
        LimitHoldingConstraint lhc = new LimitHoldingConstraint(strategy, constraintId, null);
        ConstraintProperties cp = new ConstraintProperties();
        cp.setProperty(ConstraintProperties.Property.SCOPE, Constraint.Scope.MEMBER);
        cp.setProperty(ConstraintProperties.Property.MIN, min);
        cp.setProperty(ConstraintProperties.Property.MAX, max);
        cp.setProperty(ConstraintProperties.Property.UNIT, unit);
        if (null != benchmarkGroup) cp.setProperty(ConstraintProperties.Property.BENCHMARK, benchmarkGroup);
        lhc.setProperties(cp);
        lhc.addMetagroupSelection(mg, ConstraintProperties.EMPTY_PROPERTIES);
        if (priority >= 1.0) {
            setHierarchy(strategy, lhc, priority);
        }
        lhc.setEnabled(true);
    }

    /**
     * Same shape as createLimitHoldingsConstraint but builds an exposure constraint. A null
     * coeffGroup again falls back to the master set.
     */
    public static void createLimitExposureConstraint(Strategy strategy, String constraintId, double min, double max,
                                                     Group coeffGroup, Group benchmarkGroup, Unit unit, double priority) {
        LimitExposureConstraint lexp = new LimitExposureConstraint(strategy, constraintId, null);
        ConstraintProperties cp = new ConstraintProperties();
        cp.setProperty(ConstraintProperties.Property.SCOPE, Constraint.Scope.AGGREGATE);
        cp.setProperty(ConstraintProperties.Property.MIN, min);
        cp.setProperty(ConstraintProperties.Property.MAX, max);
        cp.setProperty(ConstraintProperties.Property.UNIT, unit);
        if (null != benchmarkGroup) cp.setProperty(ConstraintProperties.Property.BENCHMARK, benchmarkGroup);
        lexp.setProperties(cp);
        if (coeffGroup == null) {
            lexp.addAssetSetSelection(strategy.getWorkspace().getMasterSet(), ConstraintProperties.EMPTY_PROPERTIES);
        } else {
            lexp.addGroupSelection(coeffGroup, ConstraintProperties.EMPTY_PROPERTIES);
        }
        if (priority >= 1.0) {
            setHierarchy(strategy, lexp, priority);
        }
        lexp.setEnabled(true);
    }

    /**
     * Only an upper bound is set, with no MIN and no benchmark, and the cap covers the full master
     * set.
     */
    public static void createLimitTurnoverConstraint(Strategy strategy, String constraintId, double max, Unit unit, double priority) {
        Workspace ws = strategy.getWorkspace();
        LimitTurnoverConstraint toc = new LimitTurnoverConstraint(strategy, constraintId, null);
        ConstraintProperties cp = new ConstraintProperties();
        cp.setProperty(ConstraintProperties.Property.SCOPE, Constraint.Scope.AGGREGATE);
        cp.setProperty(ConstraintProperties.Property.MAX, max);
        cp.setProperty(ConstraintProperties.Property.UNIT, unit);
        toc.setProperties(cp);
        toc.addAssetSetSelection(ws.getMasterSet(), ConstraintProperties.EMPTY_PROPERTIES);
        if (priority >= 1.0) {
            setHierarchy(strategy, toc, priority);
        }
        toc.setEnabled(true);
    }

    /**
     * min and max are ints here, as counts, unlike the double bounds of the value constraints. No
     * UNIT is set because a count has none.
     */
    public static void createLimitNamesConstraint(Strategy strategy, String constraintId, int min, int max, double priority) {
        Workspace ws = strategy.getWorkspace();
        LimitNamesConstraint lnc = new LimitNamesConstraint(strategy, constraintId, null);
        ConstraintProperties cp = new ConstraintProperties();
        cp.setProperty(ConstraintProperties.Property.SCOPE, Constraint.Scope.AGGREGATE);
        // The int arguments are stored as they are, without conversion to double, so anything
        // reading MIN or MAX for this constraint gets integer values.
        cp.setProperty(ConstraintProperties.Property.MIN, min);
        cp.setProperty(ConstraintProperties.Property.MAX, max);
        lnc.setProperties(cp);
        lnc.addAssetSetSelection(ws.getMasterSet(), ConstraintProperties.EMPTY_PROPERTIES);
        if (priority >= 1.0) {
            setHierarchy(strategy, lnc, priority);
        }
        lnc.setEnabled(true);
    }

    /**
     * Bounds the aggregate long side of the portfolio between min and max in the given unit, over
     * the master set, with no benchmark option.
     */
    public static void createLimitLongValueConstraint(Strategy strategy, String constraintId, double min, double max, Unit unit, double priority) {
        Workspace ws = strategy.getWorkspace();
        LimitLongHoldingConstraint llhc = new LimitLongHoldingConstraint(strategy, constraintId, null);
        ConstraintProperties cp = new ConstraintProperties();
        cp.setProperty(ConstraintProperties.Property.SCOPE, Constraint.Scope.AGGREGATE);
        cp.setProperty(ConstraintProperties.Property.MIN, min);
        cp.setProperty(ConstraintProperties.Property.MAX, max);
        cp.setProperty(ConstraintProperties.Property.UNIT, unit);
        llhc.setProperties(cp);
        llhc.addAssetSetSelection(ws.getMasterSet(), ConstraintProperties.EMPTY_PROPERTIES);
        if (priority >= 1.0) {
            setHierarchy(strategy, llhc, priority);
        }
        llhc.setEnabled(true);
    }

    /**
     * Caps aggregate transaction cost at max in the given unit; there is no lower bound.
     */
    public static void createLimitTransactionCostConstraint(Strategy strategy, String constraintId, double max, Unit unit, double priority) {
        Workspace ws = strategy.getWorkspace();
        LimitTransactionCostConstraint tc = new LimitTransactionCostConstraint(strategy, constraintId, null);
        ConstraintProperties cp = new ConstraintProperties();
        cp.setProperty(ConstraintProperties.Property.SCOPE, Constraint.Scope.AGGREGATE);
        cp.setProperty(ConstraintProperties.Property.MAX, max);
        cp.setProperty(ConstraintProperties.Property.UNIT, unit);
        tc.setProperties(cp);
        tc.addAssetSetSelection(ws.getMasterSet(), ConstraintProperties.EMPTY_PROPERTIES);
        if (priority >= 1.0) {
            setHierarchy(strategy, tc, priority);
        }
        tc.setEnabled(true);
    }

    /**
     * Limits each asset's relative marginal contribution to risk. The per-asset ceilings come from
     * the values in the group passed as max, not from a number, so max must be non-null because
     * its identity is read.
     */
    public static void createRelativeMCTRConstraint(Strategy strategy, String constraintId, RiskModel riskModel, Group max, double priority) {
        Workspace ws = strategy.getWorkspace();
        LimitRelativeMarginalContributionToRiskConstraint rmctr =
            new LimitRelativeMarginalContributionToRiskConstraint(strategy, constraintId, null);
        ConstraintProperties cp = new ConstraintProperties();
        cp.setProperty(ConstraintProperties.Property.SCOPE, Constraint.Scope.ASSET);
        // The constraint-wide MAX is fixed at 0.0. The actual per-asset limits come from
        // MAX_VALUES_GROUP on the selection below.
        cp.setProperty(ConstraintProperties.Property.MAX, 0.0);
        // BASE_SET stores the identity of the master set, not the set object, so the base is
        // always the full master set regardless of the selection.
        cp.setProperty(ConstraintProperties.Property.BASE_SET, ws.getMasterSet().getIdentity());
        cp.setProperty(ConstraintProperties.Property.RISKMODEL, riskModel);
        rmctr.setProperties(cp);
        // cp2 holds per-selection properties, kept apart from the constraint-wide cp, so the
        // bounds group is tied to this one master-set selection.
        ConstraintProperties cp2 = new ConstraintProperties();
        cp2.setProperty(ConstraintProperties.Property.MAX_VALUES_GROUP, max.getIdentity());
        rmctr.addAssetSetSelection(ws.getMasterSet(), cp2);
        if (priority >= 1.0) {
            setHierarchy(strategy, rmctr, priority);
        }
        rmctr.setEnabled(true);
    }

    /**
     * Convenience overload that passes a null benchmark, so no BENCHMARK property is set.
     */
    public static void createAssetLevelLimitHoldingsConstraint(Strategy strategy, String constraintId, Group lb, Group ub, Unit unit, double priority) {
        createAssetLevelLimitHoldingsConstraint(strategy, constraintId, lb, ub, null, unit, priority);
    }

    /**
     * Per-asset holding bounds, with no single MIN or MAX. Each asset's lower and upper limit is
     * looked up from the lb and ub groups through their identities on the selection.
     */
    public static void createAssetLevelLimitHoldingsConstraint(Strategy strategy, String constraintId, Group lb, Group ub,
                                                               Group benchmarkGroup, Unit unit, double priority) {
        Workspace ws = strategy.getWorkspace();
        LimitHoldingConstraint lhc = new LimitHoldingConstraint(strategy, constraintId, null);
        ConstraintProperties cp = new ConstraintProperties();
        cp.setProperty(ConstraintProperties.Property.SCOPE, Constraint.Scope.ASSET);
        cp.setProperty(ConstraintProperties.Property.UNIT, unit);
        if (null != benchmarkGroup) cp.setProperty(ConstraintProperties.Property.BENCHMARK, benchmarkGroup);
        lhc.setProperties(cp);
        ConstraintProperties cp2 = new ConstraintProperties();
        // Either bound group may be null, and that side is then simply absent. With both null the
        // selection carries an empty property set and no per-asset bounds are given here.
        if (lb != null) cp2.setProperty(ConstraintProperties.Property.MIN_VALUES_GROUP, lb.getIdentity());
        if (ub != null) cp2.setProperty(ConstraintProperties.Property.MAX_VALUES_GROUP, ub.getIdentity());
        lhc.addAssetSetSelection(ws.getMasterSet(), cp2);
        if (priority >= 1.0) {
            setHierarchy(strategy, lhc, priority);
        }
        lhc.setEnabled(true);
    }

    /**
     * Mirror of createLimitLongValueConstraint for the short side: aggregate min and max over the
     * master set in the given unit.
     */
    public static void createLimitShortValueConstraint(Strategy strategy, String constraintId, double min, double max, Unit unit, double priority) {
        Workspace ws = strategy.getWorkspace();
        LimitShortHoldingConstraint lshc = new LimitShortHoldingConstraint(strategy, constraintId, null);
        ConstraintProperties cp = new ConstraintProperties();
        cp.setProperty(ConstraintProperties.Property.SCOPE, Constraint.Scope.AGGREGATE);
        cp.setProperty(ConstraintProperties.Property.MIN, min);
        cp.setProperty(ConstraintProperties.Property.MAX, max);
        cp.setProperty(ConstraintProperties.Property.UNIT, unit);
        lshc.setProperties(cp);
        lshc.addAssetSetSelection(ws.getMasterSet(), ConstraintProperties.EMPTY_PROPERTIES);
        if (priority >= 1.0) {
            setHierarchy(strategy, lshc, priority);
        }
        lshc.setEnabled(true);
    }

    /**
     * Sets only MIN with ASSET scope, so the threshold is one number shared by every asset in the
     * master set, with no upper bound.
     */
    public static void createThresholdHoldingConstraint(Strategy strategy, String constraintId, double min, Unit unit, double priority) {
        Workspace ws = strategy.getWorkspace();
        ThresholdHoldingConstraint lhc = new ThresholdHoldingConstraint(strategy, constraintId, null);
        ConstraintProperties cp = new ConstraintProperties();
        cp.setProperty(ConstraintProperties.Property.SCOPE, Constraint.Scope.ASSET);
        cp.setProperty(ConstraintProperties.Property.UNIT, unit);
        cp.setProperty(ConstraintProperties.Property.MIN, min);
        lhc.setProperties(cp);
        lhc.addAssetSetSelection(ws.getMasterSet(), ConstraintProperties.EMPTY_PROPERTIES);
        if (priority >= 1.0) {
            setHierarchy(strategy, lhc, priority);
        }
        lhc.setEnabled(true);
    }

    /**
     * Same as createThresholdHoldingConstraint but builds the long-holding variant; only the
     * constraint class differs.
     */
    public static void createThresholdLongHoldingConstraint(Strategy strategy, String constraintId, double min, Unit unit, double priority) {
        Workspace ws = strategy.getWorkspace();
        ThresholdLongHoldingConstraint lhc = new ThresholdLongHoldingConstraint(strategy, constraintId, null);
        ConstraintProperties cp = new ConstraintProperties();
        cp.setProperty(ConstraintProperties.Property.SCOPE, Constraint.Scope.ASSET);
        cp.setProperty(ConstraintProperties.Property.UNIT, unit);
        cp.setProperty(ConstraintProperties.Property.MIN, min);
        lhc.setProperties(cp);
        lhc.addAssetSetSelection(ws.getMasterSet(), ConstraintProperties.EMPTY_PROPERTIES);
        if (priority >= 1.0) {
            setHierarchy(strategy, lhc, priority);
        }
        lhc.setEnabled(true);
    }

    /**
     * Short-holding variant of the same per-asset threshold, with identical properties and
     * selection.
     */
    public static void createThresholdShortHoldingConstraint(Strategy strategy, String constraintId, double min, Unit unit, double priority) {
        Workspace ws = strategy.getWorkspace();
        ThresholdShortHoldingConstraint lhc = new ThresholdShortHoldingConstraint(strategy, constraintId, null);
        ConstraintProperties cp = new ConstraintProperties();
        cp.setProperty(ConstraintProperties.Property.SCOPE, Constraint.Scope.ASSET);
        cp.setProperty(ConstraintProperties.Property.UNIT, unit);
        cp.setProperty(ConstraintProperties.Property.MIN, min);
        lhc.setProperties(cp);
        lhc.addAssetSetSelection(ws.getMasterSet(), ConstraintProperties.EMPTY_PROPERTIES);
        if (priority >= 1.0) {
            setHierarchy(strategy, lhc, priority);
        }
        lhc.setEnabled(true);
    }

    /**
     * Per-asset threshold on trades rather than holdings. It has the same single MIN, unit and
     * master-set selection as the holding thresholds.
     */
    public static void createThresholdTradeConstraint(Strategy strategy, String constraintId, double min, Unit unit, double priority) {
        Workspace ws = strategy.getWorkspace();
        ThresholdTradeConstraint lhc = new ThresholdTradeConstraint(strategy, constraintId, null);
        ConstraintProperties cp = new ConstraintProperties();
        cp.setProperty(ConstraintProperties.Property.SCOPE, Constraint.Scope.ASSET);
        cp.setProperty(ConstraintProperties.Property.UNIT, unit);
        cp.setProperty(ConstraintProperties.Property.MIN, min);
        lhc.setProperties(cp);
        lhc.addAssetSetSelection(ws.getMasterSet(), ConstraintProperties.EMPTY_PROPERTIES);
        if (priority >= 1.0) {
            setHierarchy(strategy, lhc, priority);
        }
        lhc.setEnabled(true);
    }

    /**
     * Buy-trade variant of the per-asset trade threshold.
     */
    public static void createThresholdBuyTradeConstraint(Strategy strategy, String constraintId, double min, Unit unit, double priority) {
        Workspace ws = strategy.getWorkspace();
        ThresholdBuyTradeConstraint lhc = new ThresholdBuyTradeConstraint(strategy, constraintId, null);
        ConstraintProperties cp = new ConstraintProperties();
        cp.setProperty(ConstraintProperties.Property.SCOPE, Constraint.Scope.ASSET);
        cp.setProperty(ConstraintProperties.Property.UNIT, unit);
        cp.setProperty(ConstraintProperties.Property.MIN, min);
        lhc.setProperties(cp);
        lhc.addAssetSetSelection(ws.getMasterSet(), ConstraintProperties.EMPTY_PROPERTIES);
        if (priority >= 1.0) {
            setHierarchy(strategy, lhc, priority);
        }
        lhc.setEnabled(true);
    }

    /**
     * Sell-trade variant of the per-asset trade threshold.
     */
    public static void createThresholdSellTradeConstraint(Strategy strategy, String constraintId, double min, Unit unit, double priority) {
        Workspace ws = strategy.getWorkspace();
        ThresholdSellTradeConstraint lhc = new ThresholdSellTradeConstraint(strategy, constraintId, null);
        ConstraintProperties cp = new ConstraintProperties();
        cp.setProperty(ConstraintProperties.Property.SCOPE, Constraint.Scope.ASSET);
        cp.setProperty(ConstraintProperties.Property.UNIT, unit);
        cp.setProperty(ConstraintProperties.Property.MIN, min);
        lhc.setProperties(cp);
        lhc.addAssetSetSelection(ws.getMasterSet(), ConstraintProperties.EMPTY_PROPERTIES);
        if (priority >= 1.0) {
            setHierarchy(strategy, lhc, priority);
        }
        lhc.setEnabled(true);
    }

    /**
     * Caps aggregate short-sell cost at max. Unlike most methods here, the selection is the
     * shortSellCost group rather than the master set, so that group supplies the assets and their
     * costs and must be non-null.
     */
    public static void createLimitShortSellConstraint(Strategy strategy, String constraintId, double max, Group shortSellCost, Unit unit, double priority) {
        LimitShortSellConstraint ssc = new LimitShortSellConstraint(strategy, constraintId, null);
        ConstraintProperties cp = new ConstraintProperties();
        cp.setProperty(ConstraintProperties.Property.SCOPE, Constraint.Scope.AGGREGATE);
        cp.setProperty(ConstraintProperties.Property.MAX, max);
        cp.setProperty(ConstraintProperties.Property.UNIT, unit);
        ssc.setProperties(cp);
        ssc.addGroupSelection(shortSellCost, ConstraintProperties.EMPTY_PROPERTIES);
        if (priority >= 1.0) {
            setHierarchy(strategy, ssc, priority);
        }
        ssc.setEnabled(true);
    }

    /**
     * Per-asset trade bounds read from the lb and ub groups, built like
     * createAssetLevelLimitHoldingsConstraint but with no benchmark parameter.
     */
    public static void createAssetLevelLimitTradeConstraint(Strategy strategy, String constraintId, Group lb, Group ub, Unit unit, double priority) {
        Workspace ws = strategy.getWorkspace();
        LimitTradeConstraint ltc = new LimitTradeConstraint(strategy, constraintId, null);
        ConstraintProperties cp = new ConstraintProperties();
        cp.setProperty(ConstraintProperties.Property.SCOPE, Constraint.Scope.ASSET);
        cp.setProperty(ConstraintProperties.Property.UNIT, unit);
        ltc.setProperties(cp);
        ConstraintProperties cp2 = new ConstraintProperties();
        // As with holdings, a null lb or ub leaves that side unbounded by this selection.
        if (lb != null) cp2.setProperty(ConstraintProperties.Property.MIN_VALUES_GROUP, lb.getIdentity());
        if (ub != null) cp2.setProperty(ConstraintProperties.Property.MAX_VALUES_GROUP, ub.getIdentity());
        ltc.addAssetSetSelection(ws.getMasterSet(), cp2);
        if (priority >= 1.0) {
            setHierarchy(strategy, ltc, priority);
        }
        ltc.setEnabled(true);
    }

    /**
     * Count bounds on long positions across the master set, with int min and max and no unit.
     */
    public static void createLimitLongNamesConstraint(Strategy strategy, String constraintId, int min, int max, double priority) {
        Workspace ws = strategy.getWorkspace();
        LimitLongNamesConstraint lnc = new LimitLongNamesConstraint(strategy, constraintId, null);
        ConstraintProperties cp = new ConstraintProperties();
        cp.setProperty(ConstraintProperties.Property.SCOPE, Constraint.Scope.AGGREGATE);
        cp.setProperty(ConstraintProperties.Property.MIN, min);
        cp.setProperty(ConstraintProperties.Property.MAX, max);
        lnc.setProperties(cp);
        lnc.addAssetSetSelection(ws.getMasterSet(), ConstraintProperties.EMPTY_PROPERTIES);
        if (priority >= 1.0) {
            setHierarchy(strategy, lnc, priority);
        }
        lnc.setEnabled(true);
    }

    /**
     * Count bounds on short positions, the short-side mirror of createLimitLongNamesConstraint.
     */
    public static void createLimitShortNamesConstraint(Strategy strategy, String constraintId, int min, int max, double priority) {
        Workspace ws = strategy.getWorkspace();
        LimitShortNamesConstraint lnc = new LimitShortNamesConstraint(strategy, constraintId, null);
        ConstraintProperties cp = new ConstraintProperties();
        cp.setProperty(ConstraintProperties.Property.SCOPE, Constraint.Scope.AGGREGATE);
        cp.setProperty(ConstraintProperties.Property.MIN, min);
        cp.setProperty(ConstraintProperties.Property.MAX, max);
        lnc.setProperties(cp);
        lnc.addAssetSetSelection(ws.getMasterSet(), ConstraintProperties.EMPTY_PROPERTIES);
        if (priority >= 1.0) {
            setHierarchy(strategy, lnc, priority);
        }
        lnc.setEnabled(true);
    }

    /**
     * Caps how many trades may occur across the master set. Only MAX is set, as an int, so there
     * is no lower count.
     */
    public static void createLimitNumTradesConstraint(Strategy strategy, String constraintId, int max, double priority) {
        Workspace ws = strategy.getWorkspace();
        LimitNumTradesConstraint lnt = new LimitNumTradesConstraint(strategy, constraintId, null);
        ConstraintProperties cp = new ConstraintProperties();
        cp.setProperty(ConstraintProperties.Property.SCOPE, Constraint.Scope.AGGREGATE);
        cp.setProperty(ConstraintProperties.Property.MAX, max);
        lnt.setProperties(cp);
        lnt.addAssetSetSelection(ws.getMasterSet(), ConstraintProperties.EMPTY_PROPERTIES);
        if (priority >= 1.0) {
            setHierarchy(strategy, lnt, priority);
        }
        lnt.setEnabled(true);
    }

    /**
     * Looks up a shortfall model in the workspace by gssfname and stores whatever the lookup
     * returns as the constraint's model; the result is not checked before use.
     */
    public static void createGoldmanSachsShortfallConstraint(Strategy strategy, String constraintId, String gssfname, double max, Unit unit, double priority) {
        Workspace ws = strategy.getWorkspace();
        GoldmanSachsShortfallModel gssfm = ws.getGoldmanSachsShortfallModel(gssfname);
        LimitGSShortfallConstraint gsscon = new LimitGSShortfallConstraint(strategy, constraintId, null);
        ConstraintProperties cp = new ConstraintProperties();
        cp.setProperty(ConstraintProperties.Property.SCOPE, Constraint.Scope.AGGREGATE);
        cp.setProperty(ConstraintProperties.Property.MAX, max);
        cp.setProperty(ConstraintProperties.Property.UNIT, unit);
        cp.setProperty(ConstraintProperties.Property.GS_SHORTFALL_MODEL, gssfm);
        gsscon.setProperties(cp);
        gsscon.addAssetSetSelection(ws.getMasterSet(), ConstraintProperties.EMPTY_PROPERTIES);
        if (priority >= 1.0) {
            setHierarchy(strategy, gsscon, priority);
        }
        gsscon.setEnabled(true);
    }

    /**
     * Caps the aggregate of absolute holdings, so only MAX is set. The coeffGroup and benchmark
     * handling matches createLimitHoldingsConstraint.
     */
    public static void createLimitAbsoluteHoldingsConstraint(Strategy strategy, String constraintId, double max, Group coeffGroup, Group benchmarkGroup, Unit unit, double priority) {
        LimitAbsoluteHoldingConstraint lahc = new LimitAbsoluteHoldingConstraint(strategy, constraintId, null);
        ConstraintProperties cp = new ConstraintProperties();
        cp.setProperty(ConstraintProperties.Property.SCOPE, Constraint.Scope.AGGREGATE);
        cp.setProperty(ConstraintProperties.Property.MAX, max);
        cp.setProperty(ConstraintProperties.Property.UNIT, unit);
        if (null != benchmarkGroup) cp.setProperty(ConstraintProperties.Property.BENCHMARK, benchmarkGroup);
        lahc.setProperties(cp);
        if (coeffGroup == null) {
            lahc.addAssetSetSelection(strategy.getWorkspace().getMasterSet(), ConstraintProperties.EMPTY_PROPERTIES);
        } else {
            lahc.addGroupSelection(coeffGroup, ConstraintProperties.EMPTY_PROPERTIES);
        }
        if (priority >= 1.0) {
            setHierarchy(strategy, lahc, priority);
        }
        lahc.setEnabled(true);
    }

    /**
     * Turns an existing constraint into a penalized one by adding penalty type, penalty weight and
     * maximum violation to its current properties. type must exactly match a PenaltyType constant
     * name, since Enum.valueOf throws IllegalArgumentException for any other string and
     * NullPointerException for null.
     */
    public static void softenConstraint(Constraint con, String type, double penalty, double maxViolation) {
        // Starting from the constraint's own properties keeps its scope, bounds and unit. Only the
        // three penalty entries are added or replaced.
        ConstraintProperties cp = con.getProperties();
        cp.setProperty(ConstraintProperties.Property.PENALTY_TYPE, Constraint.PenaltyType.valueOf(type));
        cp.setProperty(ConstraintProperties.Property.PENALTY, penalty);
        cp.setProperty(ConstraintProperties.Property.MAX_VIOLATION, maxViolation);
        // Writing the properties back ensures the constraint holds the updated set whether or not
        // getProperties handed out a copy.
        con.setProperties(cp);
    }

    /**
     * Same as the four-argument overload but leaves MAX_VIOLATION untouched, so any value set
     * earlier stays in force.
     */
    public static void softenConstraint(Constraint con, String type, double penalty) {
        ConstraintProperties cp = con.getProperties();
        cp.setProperty(ConstraintProperties.Property.PENALTY_TYPE, Constraint.PenaltyType.valueOf(type));
        cp.setProperty(ConstraintProperties.Property.PENALTY, penalty);
        con.setProperties(cp);
    }

    /**
     * Ranks a constraint in the strategy's shared hierarchy. The double priority is cast to int,
     * which truncates toward zero, so 3.9 becomes 3. Callers pass only values of at least 1.0, so
     * the stored rank is at least 1.
     */
    private static void setHierarchy(Strategy strategy, Constraint constraint, double priority) {
        ConstraintHierarchy hierarchy = strategy.getConstraintHierarchy();
        hierarchy.setPriority(constraint, (int) priority);
        // The hierarchy is switched on the first time any constraint is ranked and is never
        // switched off here. Later calls find it enabled and skip the setter.
        if (!hierarchy.isEnabled()) {
            hierarchy.setEnabled(true);
        }
    }
}
