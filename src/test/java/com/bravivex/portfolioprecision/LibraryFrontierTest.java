package com.bravivex.portfolioprecision;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.bravivex.portfolioprecision.examples.LibraryExample;
import com.bravivex.portfolioprecision.optimization.Frontier;
import com.bravivex.portfolioprecision.optimization.FrontierSolution;
import com.bravivex.portfolioprecision.optimization.RebalancingBase;
import com.bravivex.portfolioprecision.optimization.Strategy;
import com.bravivex.portfolioprecision.optimization.constraints.ConstraintProperties;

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
            f.setFrontierConstraint(s.getConstraint("Turnover"));
            f.setFrontierConstraintProperty(ConstraintProperties.Property.MAX);
            f.setStartValue(30);
            f.setEndValue(10);
            f.setNumberOfPoints(3);
            f.solve();
            List<FrontierSolution> points = f.getSolutions();
            assertEquals(3, points.size());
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
            assertEquals(30.0, s.getConstraint("Turnover").getProperties().getProperty(ConstraintProperties.Property.MAX));
            assertEquals(s, f.getStrategy());
        } finally {
            ws.destroy();
        }
    }
}
