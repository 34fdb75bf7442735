package com.bravivex.portfolioprecision.dao;

import static org.junit.Assert.assertEquals;

import com.bravivex.portfolioprecision.Analytics;
import com.bravivex.portfolioprecision.Holdings;
import com.bravivex.portfolioprecision.Workspace;
import com.bravivex.portfolioprecision.optimization.Rebalancing;
import com.bravivex.portfolioprecision.optimization.RebalancingSolution;

import org.junit.After;
import org.junit.Test;

/**
 * The linear, piecewise-linear and ITG cost model DAOs, loaded from daodelim/costmodels.xml. Its
 * rebalancing buys 10000 of AAA..DDD (alphas 8, 6, 5, 3%, at most 40% each) net of the costs of
 * the model made the workspace default; the cost of the trades, as XmlSolve reports it, must
 * equal the cost worked out here from the file.
 */
public class DaoDelimCostModelTest {

    private Workspace ws_;

    @After
    public void destroy() {
        ws_.destroy();
    }

    /** Solves with a cost model; returns the final holdings after checking the trades' cost. */
    private Holdings solve(String model, double cost) throws Exception {
        ws_ = DaoDelim.load("costmodels.xml", DaoDelim.params(), null);
        ws_.setDefaultTransactionCostModel(ws_.getTransactionCostModel(model));
        RebalancingSolution sol = DaoDelim.solve(ws_, "Reb1");
        Rebalancing reb = ws_.getRebalancing("Reb1");
        assertEquals(cost, new Analytics(reb.getPriceGroup()).computeTransactionCost(reb.getTransactionCostModel(),
                sol.getInitialHoldings(), sol.getFinalHoldings()), 1e-6);
        return sol.getFinalHoldings();
    }

    private double shares(Holdings h, String asset) {
        return h.getShares(ws_.getAsset(asset));
    }

    /** Buy and sell slopes; BBB's cost of 5% leaves it out, DDD takes the rest. */
    @Test
    public void linearCostModelDao() throws Exception {
        Holdings h = solve("Linear", 0.01 * 4000 + 0.001 * 4000 + 0.002 * 2000);
        assertEquals(0, shares(h, "BBB"), 1e-6);
        assertEquals(2000, shares(h, "DDD"), 1e-6);
    }

    /**
     * AAA costs 0.1% up to 2000 and 10% beyond, so it stops at 2000; BBB's asymmetric line buys
     * at 0.1% up to 1000 and 0.2% beyond.
     */
    @Test
    public void pieceWiseLinearCostModelDao() throws Exception {
        Holdings h = solve("PieceWise", 0.001 * 2000 + 0.001 * 1000 + 0.002 * 3000);
        assertEquals(2000, shares(h, "AAA"), 1e-6);
        assertEquals(4000, shares(h, "BBB"), 1e-6);
    }

    /**
     * Break points of 1000, 2000 and 4000 shares at 10, 15 and 25 bps (price 1) give slopes of
     * 0.1%, 0.2% and 0.35% from 0, 1000 and 2000; the name cell "Alpha, Corp" is quoted.
     */
    @Test
    public void itgPieceWiseLinearCostModelDao() throws Exception {
        Holdings h = solve("ITG", 0.001 * 1000 + 0.002 * 1000 + 0.0035 * 2000);
        assertEquals(4000, shares(h, "AAA"), 1e-6);
        assertEquals(250000, ws_.getGroup("ITG.21 Day Median Volume").getComposition(ws_.getAsset("AAA")), 1e-6);
    }
}
