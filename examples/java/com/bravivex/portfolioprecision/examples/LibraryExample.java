package com.bravivex.portfolioprecision.examples;

import com.bravivex.portfolioprecision.Account;
import com.bravivex.portfolioprecision.Analytics;
import com.bravivex.portfolioprecision.AssetValue;
import com.bravivex.portfolioprecision.AxiomaPortfolioAPI;
import com.bravivex.portfolioprecision.Benchmark;
import com.bravivex.portfolioprecision.FactorRiskModel;
import com.bravivex.portfolioprecision.Group;
import com.bravivex.portfolioprecision.Holdings;
import com.bravivex.portfolioprecision.RiskfactorGroup;
import com.bravivex.portfolioprecision.SimpleAsset;
import com.bravivex.portfolioprecision.SimpleGroup;
import com.bravivex.portfolioprecision.Unit;
import com.bravivex.portfolioprecision.Workspace;
import com.bravivex.portfolioprecision.optimization.Objective;
import com.bravivex.portfolioprecision.optimization.Rebalancing;
import com.bravivex.portfolioprecision.optimization.RebalancingBase;
import com.bravivex.portfolioprecision.optimization.Strategy;
import com.bravivex.portfolioprecision.optimization.constraints.BudgetConstraint;
import com.bravivex.portfolioprecision.optimization.constraints.ConstraintProperties;
import com.bravivex.portfolioprecision.optimization.constraints.ConstraintUtils;
import com.bravivex.portfolioprecision.optimization.objectives.ObjectiveTermUtils;

import java.util.Date;
import java.util.Map;

/**
 * The library without a workspace file: builds a workspace in code (assets, prices, alphas, a
 * factor risk model, a benchmark, an account), defines a strategy (expected return less variance,
 * budget, holding and turnover limits), rebalances the account and prints the solution with its
 * risk analytics.
 * <p>
 * Usage: {@code LibraryExample} (no arguments).
 */
public class LibraryExample {

    /** Asset identities of the example; the last one is cash. */
    public static final String[] ASSETS = {"AAA", "BBB", "CCC", "DDD", "CASH"};

    /**
     * Builds the example workspace: prices, alphas, a two-factor risk model and an equal-weight
     * benchmark (the workspace's rebalancing defaults), and account Acct1.
     *
     * @return the new workspace
     */
    public static Workspace buildWorkspace() {
        Workspace ws = new Workspace("Library", null, new Date());
        for (String id : ASSETS) {
            SimpleAsset a = new SimpleAsset(ws, id, null);
            if (id.equals("CASH")) {
                a.setAsCash();
            }
        }
        String[] stocks = {"AAA", "BBB", "CCC", "DDD"};
        ws.setDefaultPriceGroup(new SimpleGroup(ws, "Prices", Unit.PRICE, ASSETS, new double[] {50, 40, 25, 80, 1}));
        ws.setDefaultAlphaGroup(new SimpleGroup(ws, "Alphas", Unit.NUMBER, stocks, new double[] {0.08, 0.06, 0.05, 0.03}));
        ws.setDefaultRiskModel(new FactorRiskModel(ws, "RM", ASSETS, new String[] {"Market", "Growth"},
                new double[] {0.25, 0.2, 0.15, 0.12, 0},
                new double[][] {{1.2, 1.1, 0.9, 0.8, 0}, {1.0, 0.8, -0.2, -0.5, 0}},
                new double[][] {{0.03, 0.002}, {0.002, 0.01}}));
        ws.setDefaultBenchmark(new Benchmark(ws, "Bench", Unit.PERCENT, stocks, new double[] {25, 25, 25, 25}));
        new Account(ws, "Acct1", ASSETS, new double[] {400, 500, 800, 250, 10000});
        return ws;
    }

    /**
     * Defines strategy Strat1: maximize expected return less half the variance, full investment,
     * at most 40% in any stock and at most 30% turnover, no short positions.
     *
     * @param ws the workspace of {@link #buildWorkspace()}
     * @return the new strategy
     */
    public static Strategy defineStrategy(Workspace ws) {
        Strategy s = new Strategy(ws, "Strat1", null, ws.getDate());
        s.setAllowShorting(false);
        Objective o = new Objective(s, "MeanVariance", null);
        o.setTarget(Objective.Target.MAXIMIZE);
        s.setActiveObjective(o);
        ObjectiveTermUtils.createExpectedReturnObjectiveTerm(s, "Return", ws.getDefaultAlphaGroup(), 1);
        ObjectiveTermUtils.createVarianceObjectiveTerm(s, "Risk", null, ws.getDefaultRiskModel(), -0.5);
        BudgetConstraint budget = new BudgetConstraint(s, "Budget", null);
        ConstraintProperties cp = new ConstraintProperties();
        cp.setProperty(ConstraintProperties.Property.USE_BUDGET_VALUE, Boolean.TRUE);
        budget.setProperties(cp);
        ConstraintUtils.createAssetLevelLimitHoldingsConstraint(s, "MaxAsset", null,
                new SimpleGroup(ws, "MaxWeights", Unit.NUMBER, ASSETS, new double[] {40, 40, 40, 40, 100}), Unit.PERCENT, 0);
        ConstraintUtils.createLimitTurnoverConstraint(s, "Turnover", 30, Unit.PERCENT, 0);
        return s;
    }

    /**
     * @param args not used
     */
    public static void main(String[] args) {
        AxiomaPortfolioAPI.setUp();
        try {
            Workspace ws = buildWorkspace();
            Rebalancing reb = new Rebalancing(ws, ws.getAccount("Acct1"), "Reb1", null, ws.getDate());
            reb.setStrategy(defineStrategy(ws));
            RebalancingBase.Status status = reb.solve();
            System.out.println("Status           " + status);
            if (!reb.getSolution().isSolved()) {
                return;
            }
            System.out.printf("Objective        %.4f%n", reb.getSolution().getFinalObjectiveValue());
            Holdings fin = reb.getSolution().getFinalHoldings();
            for (AssetValue av : fin.getHoldings()) {
                System.out.printf("  %-6s %12.4f shares%n", av.getAsset().getIdentity(), av.getValue());
            }
            Group prices = ws.getDefaultPriceGroup();
            FactorRiskModel rm = (FactorRiskModel) ws.getDefaultRiskModel();
            Analytics an = new Analytics(prices);
            double size = reb.getReferenceSize();
            System.out.printf("Total risk       %.4f -> %.4f%n", an.computeTotalRisk(rm, reb.getSolution().getInitialHoldings()),
                    an.computeTotalRisk(rm, fin));
            System.out.printf("Active risk      %.4f%n", an.computeActiveTotalRisk(rm, fin, ws.getDefaultBenchmark(), size));
            System.out.printf("Expected return  %.4f%n", an.computeExpectedReturn(fin, ws.getDefaultAlphaGroup()));
            for (Map.Entry<RiskfactorGroup, Double> e : an.computeFactorExposures(rm, fin).entrySet()) {
                System.out.printf("Exposure %-7s %.4f%n", e.getKey().getIdentity(), e.getValue());
            }
            an.destroy();
        } finally {
            AxiomaPortfolioAPI.tearDown();
        }
    }
}
