/*
 * Solves the LibraryExample rebalancing of account Acct1 and checks the solution against its
 * constraints and the values its evaluation reports, then an infeasibility cause, decomposition
 * sums, a dynamic group's set action, a refused term destroy and copies of threshold constraints.
 * Each test builds the workspace, strategy and Rebalancing anew and destroys the workspace
 * afterwards.
 */
package com.bravivex.portfolioprecision;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.bravivex.portfolioprecision.actions.SetAction;
import com.bravivex.portfolioprecision.examples.LibraryExample;
import com.bravivex.portfolioprecision.optimization.ConstraintBoundInfeasibility;
import com.bravivex.portfolioprecision.optimization.ConstraintValue;
import com.bravivex.portfolioprecision.optimization.Decomposition;
import com.bravivex.portfolioprecision.optimization.DecompositionGroup;
import com.bravivex.portfolioprecision.optimization.ObjectiveHierarchy;
import com.bravivex.portfolioprecision.optimization.Rebalancing;
import com.bravivex.portfolioprecision.optimization.RebalancingBase;
import com.bravivex.portfolioprecision.optimization.RebalancingSolution;
import com.bravivex.portfolioprecision.optimization.Strategy;
import com.bravivex.portfolioprecision.optimization.constraints.ConstraintUtils;
import com.bravivex.portfolioprecision.optimization.constraints.ThresholdBuyTradeConstraint;
import com.bravivex.portfolioprecision.optimization.constraints.ThresholdLongHoldingConstraint;
import com.bravivex.portfolioprecision.optimization.objectives.ExpectedReturnTerm;

import java.util.Collection;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** The workspace and strategy built in code by LibraryExample, rebalanced through the project's Rebalancing. */
public class LibraryRebalancingTest {

    /**
     * Acct1's value in currency; percent limits are checked against it, such as 40% = 36000 per
     * asset and 30% = 27000 of turnover.
     */
    private static final double SIZE = 90000;

    private Workspace ws_;
    private Strategy strategy_;
    private Rebalancing reb_;

    @Before
    public void build() {
        ws_ = LibraryExample.buildWorkspace();
        strategy_ = LibraryExample.defineStrategy(ws_);
        reb_ = new Rebalancing(ws_, ws_.getAccount("Acct1"), "Reb1", null, ws_.getDate());
        reb_.setStrategy(strategy_);
    }

    @After
    public void destroy() {
        ws_.destroy();
    }

    /** The solution keeps every constraint, and the evaluation reads back values that match the holdings. */
    @Test
    public void solvesWithinConstraintsAndEvaluates() {
        assertEquals(RebalancingBase.Status.SolutionFound, reb_.solve());
        RebalancingSolution sol = reb_.getSolution();
        Group prices = ws_.getDefaultPriceGroup();
        double total = 0;
        double turnover = 0;
        for (Asset a : ws_.getMasterSet().getAssets()) {
            // Value per asset in currency is final shares times default price; a negative value is
            // tolerated only to -1e-6 of rounding.
            double v = sol.getFinalHoldings().getShares(a) * prices.getComposition(a);
            assertTrue(a + " short", v > -1e-6);
            // CASH is exempt from the 40% cap.
            assertTrue(a + " over 40%", a.getIdentity().equals("CASH") || v <= 0.4 * SIZE + 1e-3);
            total += v;
            // Turnover adds the absolute currency change of each asset from Acct1's starting
            // shares, the same measure the Turnover constraint reports below.
            turnover += Math.abs(v - ws_.getAccount("Acct1").getShares(a) * prices.getComposition(a));
        }
        // The total staying at SIZE means the rebalance neither adds nor removes value.
        assertEquals(SIZE, total, 1e-3);
        assertTrue(turnover <= 0.3 * SIZE + 1e-3);

        sol.evaluate();
        ConstraintValue to = sol.getConstraintValues(strategy_.getConstraint("Turnover")).get(0);
        assertEquals(turnover, to.getFinalValue(), 1e-6);
        assertEquals(0.3 * SIZE, to.getMaxBound(), 1e-6);
        // The initial holdings involve no trade, so the constraint's initial turnover is 0.
        assertEquals(0, to.getInitialValue(), 1e-9);
        Analytics an = new Analytics(prices);
        double ret = an.computeExpectedReturn(sol.getFinalHoldings(), ws_.getDefaultAlphaGroup());
        double risk = an.computeTotalRisk(ws_.getDefaultRiskModel(), sol.getFinalHoldings());
        assertEquals(ret, sol.getObjectiveTermValue(strategy_.getObjectiveTerm("Return")).getFinalValue(), 1e-6);
        // The Risk term reads variance over size, risk^2 / 90000, and the objective is Return
        // minus half of it.
        assertEquals(risk * risk / SIZE, sol.getObjectiveTermValue(strategy_.getObjectiveTerm("Risk")).getFinalValue(), 1e-6);
        assertEquals(ret - 0.5 * risk * risk / SIZE, sol.getFinalObjectiveValue(), 1e-6);
    }

    /** Constraints that cannot all hold: the cause comes back as the project's constraint with its bounds (currency). */
    @Test
    public void infeasibleNamesTheConstraint() {
        // AAA between 50% and 100% of the account, 45000 to 90000, cannot hold alongside the 40%
        // cap (36000) the first test checks, so no solution exists.
        ConstraintUtils.createLimitHoldingsConstraint(strategy_, "MinAAA", 50, 100,
                new SimpleGroup(ws_, "OnlyAAA", Unit.NUMBER, new String[] {"AAA"}, new double[] {1}), null, Unit.PERCENT, 0);
        assertEquals(RebalancingBase.Status.NoSolutionFound, reb_.solve());
        // The cause carries the bounds converted from percent to currency: 0.5 * 90000 and 90000.
        ConstraintBoundInfeasibility cause = (ConstraintBoundInfeasibility) reb_.getSolution().getInfeasibilityCause1();
        assertEquals(strategy_.getConstraint("MinAAA"), cause.getConstraint());
        assertEquals(0.5 * SIZE, cause.getMinBound(), 1e-6);
        assertEquals(SIZE, cause.getMaxBound(), 1e-6);
    }

    /** Each group's contribution plus the residual gives back the alphas and the optimized holdings (currency). */
    @Test
    public void decompositionAddsUp() throws Exception {
        Decomposition d = strategy_.getDecomposition();
        d.setAlphaDecompEnabled(true);
        d.setHoldingsDecompEnabled(true);
        // The holdings decomposition is based on the Risk term; the group collects the Turnover
        // constraint and the Return term, and what is not in the group lands in the residuals.
        d.setHoldingsDecompBase(strategy_.getObjectiveTerm("Risk"));
        DecompositionGroup g = new DecompositionGroup(d, "Limits", null);
        g.addConstraint(strategy_.getConstraint("Turnover"));
        g.addObjectiveTerm(strategy_.getObjectiveTerm("Return"));
        assertEquals(RebalancingBase.Status.SolutionFound, reb_.solve());
        RebalancingSolution sol = reb_.getSolution();
        sol.doDecomposition();
        // Starting from the residuals and adding the group's contributions, each asset's sum must
        // give back its alpha and its final holdings value in currency.
        Map<Asset, Double> alpha = Analytics.convertToMap(sol.getAlphaResidual());
        Map<Asset, Double> hold = Analytics.convertToMap(sol.getHoldingsResidual());
        add(alpha, sol.getAlphaDecomposition(g));
        add(hold, sol.getHoldingsDecomposition(g));
        Group prices = ws_.getDefaultPriceGroup();
        for (Asset a : ws_.getMasterSet().getAssets()) {
            assertEquals(ws_.getDefaultAlphaGroup().getComposition(a), alpha.get(a), 1e-9);
            assertEquals(sol.getFinalHoldings().getShares(a) * prices.getComposition(a), hold.get(a), 1e-6);
        }
    }

    /** A new weight on the group's set action shows in the group's compositions. */
    @Test
    public void setActionWeightRebuildsGroup() {
        DynamicGroup g = new DynamicGroup(ws_, Unit.NUMBER);
        SetAction sa = new SetAction(g);
        sa.setSource(ws_.getDefaultAlphaGroup());
        g.setAction(sa);
        Asset a = ws_.getDefaultAlphaGroup().getAssets().iterator().next();
        // The group gives each source asset the action's weight, not its alpha: 1.0 before the
        // change, and 2.0 after setWeight with no explicit rebuild.
        assertEquals(1.0, g.getComposition(a), 1e-12);
        sa.setWeight(2.0);
        assertEquals(2.0, g.getComposition(a), 1e-12);
    }

    /** A term refused by destroy because the decomposition uses it stays in the objective hierarchy. */
    @Test
    public void refusedTermDestroyKeepsHierarchy() throws Exception {
        ExpectedReturnTerm t = new ExpectedReturnTerm(strategy_, "Return2", null);
        strategy_.getObjectiveHierarchy().addObjective(t, 1, 0, ObjectiveHierarchy.ABSOLUTE);
        new DecompositionGroup(strategy_.getDecomposition(), "Terms", null).addObjectiveTerm(t);
        try {
            // The decomposition group still uses the term, so destroy throws IllegalStateException
            // and must leave the hierarchy entry in place.
            t.destroy();
            fail("destroy of a term used by the decomposition");
        } catch (IllegalStateException e) {
            assertTrue(strategy_.getObjectiveHierarchy().hasObjectiveTerm(t));
        }
    }

    /** Copies keep the long-holding and buy-trade variants. */
    @Test
    public void thresholdCopiesKeepVariant() {
        ConstraintUtils.createThresholdLongHoldingConstraint(strategy_, "Long", 0, Unit.PERCENT, 0);
        ConstraintUtils.createThresholdBuyTradeConstraint(strategy_, "Buy", 0, Unit.PERCENT, 0);
        // makeCopy must return the same threshold subclass, not a general constraint.
        assertTrue(strategy_.getConstraint("Long").makeCopy(strategy_, "Long2") instanceof ThresholdLongHoldingConstraint);
        assertTrue(strategy_.getConstraint("Buy").makeCopy(strategy_, "Buy2") instanceof ThresholdBuyTradeConstraint);
    }

    /**
     * merge adds each value to the asset's existing entry, or inserts it when the asset is absent.
     */
    private static void add(Map<Asset, Double> to, Collection<AssetValue> part) {
        for (AssetValue av : part) {
            to.merge(av.getAsset(), av.getValue(), Double::sum);
        }
    }
}
