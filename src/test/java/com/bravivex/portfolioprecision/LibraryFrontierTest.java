/*
 * Builds the LibraryExample workspace and strategy, then checks a frontier swept over the turnover
 * constraint's maximum, the account qualification carried by copied objective terms, and a
 * transaction cost term's sanity check after one of its groups is destroyed. Each test destroys
 * the workspace in a finally block so a failed assertion still releases it.
 */
package com.bravivex.portfolioprecision;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.bravivex.portfolioprecision.examples.LibraryExample;
import com.bravivex.portfolioprecision.optimization.Frontier;
import com.bravivex.portfolioprecision.optimization.FrontierSolution;
import com.bravivex.portfolioprecision.optimization.RebalancingBase;
import com.bravivex.portfolioprecision.optimization.SanityCheckException;
import com.bravivex.portfolioprecision.optimization.Strategy;
import com.bravivex.portfolioprecision.optimization.constraints.ConstraintProperties;
import com.bravivex.portfolioprecision.optimization.objectives.GoldmanSachsShortfallTerm;
import com.bravivex.portfolioprecision.optimization.objectives.LinearShortSellTerm;
import com.bravivex.portfolioprecision.optimization.objectives.LinearTransactionCostTerm;

import java.util.List;

import org.junit.Test;

/** An efficient frontier over the turnover limit of the LibraryExample strategy. */
public class LibraryFrontierTest {

    /** Each point solves with its own limit binding; a looser limit never lowers the objective; the strategy is kept. */
    @Test
    public void frontierOverTurnoverLimit() {
        Workspace ws = LibraryExample.buildWorkspace();
        try {
            Strategy s = LibraryExample.defineStrategy(ws);
            Frontier f = new Frontier(ws, ws.getAccount("Acct1"), "F1", null, ws.getDate());
            f.setStrategy(s);
            // The sweep varies the Turnover constraint's MAX from 30 down to 10 in 3 points, so
            // the points sit at 30, 20 and 10 percent, in that order.
            f.setFrontierConstraint(s.getConstraint("Turnover"));
            f.setFrontierConstraintProperty(ConstraintProperties.Property.MAX);
            f.setStartValue(30);
            f.setEndValue(10);
            f.setNumberOfPoints(3);
            f.solve();
            List<FrontierSolution> points = f.getSolutions();
            assertEquals(3, points.size());
            // Starting from positive infinity lets the first point pass; after that each tighter
            // limit must give a strictly smaller objective than the looser one before it.
            double previous = Double.POSITIVE_INFINITY;
            for (int i = 0; i < 3; i++) {
                FrontierSolution p = points.get(i);
                assertEquals(30 - 10 * i, p.getValue(), 1e-9);
                assertEquals(RebalancingBase.Status.SolutionFound, p.getRebalancingStatus());
                p.evaluate();
                // the turnover in currency: the limit's percent of the reference size, 90000
                assertEquals(p.getValue() / 100 * 90000, p.getConstraintValues(s.getConstraint("Turnover")).get(0).getFinalValue(),
                        1e-6);
                assertTrue(p.getFinalObjectiveValue() < previous);
                previous = p.getFinalObjectiveValue();
            }
            // After the sweep the strategy's own turnover maximum is back at 30, not left at the
            // last point's 10.
            assertEquals(30.0, s.getConstraint("Turnover").getProperties().getProperty(ConstraintProperties.Property.MAX));
            assertEquals(s, f.getStrategy());
        } finally {
            ws.destroy();
        }
    }

    /** A copied short-sell or shortfall term keeps its account qualification. */
    @Test
    public void copiedTermKeepsQualification() {
        Workspace ws = LibraryExample.buildWorkspace();
        try {
            Strategy s = LibraryExample.defineStrategy(ws);
            Strategy s2 = new Strategy(ws, "Strat2", null, ws.getDate());
            Account acct = ws.getAccount("Acct1");
            LinearShortSellTerm ss = new LinearShortSellTerm(s, "SS", null);
            ss.setQualification(acct);
            // The copy goes into a second strategy, and the qualification it keeps must be the
            // same account.
            assertEquals(acct, ss.makeCopy(s2, "SS2").getQualification());
            GoldmanSachsShortfallTerm gs = new GoldmanSachsShortfallTerm(s, "GS", null);
            gs.setQualification(acct);
            assertEquals(acct, gs.makeCopy(s2, "GS2").getQualification());
        } finally {
            ws.destroy();
        }
    }

    /** A transaction cost term with both groups set fails its check once one group is invalid. */
    @Test
    public void transactionCostTermRejectsInvalidGroup() {
        Workspace ws = LibraryExample.buildWorkspace();
        try {
            Strategy s = LibraryExample.defineStrategy(ws);
            LinearTransactionCostTerm tc = new LinearTransactionCostTerm(s, "TC", null);
            // Weight 1 on four of the LibraryExample assets and 0 on the fifth.
            SimpleGroup buy = new SimpleGroup(ws, "Buy", Unit.NUMBER, LibraryExample.ASSETS, new double[] {1, 1, 1, 1, 0});
            tc.setBuyGroup(buy);
            tc.setSellGroup(ws.getDefaultAlphaGroup());
            // References are removed and the group destroyed while the term still holds it as buy
            // group; the sanity check must then reject it, and the empty catch lets the expected
            // exception pass.
            buy.removeAllReferences();
            buy.destroy();
            try {
                tc.sanityCheck();
                fail("invalid buy group accepted");
            } catch (SanityCheckException expected) {
            }
        } finally {
            ws.destroy();
        }
    }
}
