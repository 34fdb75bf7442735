package com.bravivex.portfolioprecision.dao;

import static org.junit.Assert.assertEquals;

import com.bravivex.portfolioprecision.Holdings;
import com.bravivex.portfolioprecision.Workspace;
import com.bravivex.portfolioprecision.optimization.RebalancingSolution;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The factor and dense risk model DAOs, loaded from daodelim/riskmodels.xml. Each rebalancing
 * invests 10000 in AAA..DDD at minimum variance; its objective, the variance of the percent
 * weights, must equal the variance computed here from the numbers in the files.
 */
public class DaoDelimRiskModelTest {

    private static final String[] ASSETS = {"AAA", "BBB", "CCC", "DDD"};

    private static Workspace ws_;

    @BeforeClass
    public static void load() throws Exception {
        ws_ = DaoDelim.load("riskmodels.xml", DaoDelim.params(), null);
    }

    @AfterClass
    public static void destroy() {
        ws_.destroy();
    }

    /** Solves a rebalancing and checks its objective against w'Cw; returns the weights. */
    private static double[] solve(String rebalancing, double[][] cov) {
        RebalancingSolution sol = DaoDelim.solve(ws_, rebalancing);
        Holdings h = sol.getFinalHoldings();
        double[] w = new double[ASSETS.length];
        double sum = 0;
        for (int i = 0; i < w.length; i++) {
            w[i] = DaoDelim.percent(h, ASSETS[i], null, ws_);
            sum += w[i];
        }
        double variance = 0;
        for (int i = 0; i < w.length; i++) {
            for (int j = 0; j < w.length; j++) {
                variance += w[i] * cov[i][j] * w[j];
            }
        }
        assertEquals(100, sum, 1e-6);
        assertEquals(variance, sol.getFinalObjectiveValue(), 1e-6 * variance);
        return w;
    }

    /**
     * Covariances given as a lower triangle, exposures after an asset description column,
     * specific risks last: C = X F X' + diag(s^2).
     */
    @Test
    public void factorRiskModelDao() {
        double[][] x = {{1.2, 1.0}, {1.1, 0.8}, {0.9, -0.2}, {0.8, -0.5}};
        double[][] f = {{0.03, 0.002}, {0.002, 0.01}};
        double[] s = {0.25, 0.2, 0.15, 0.12};
        double[][] cov = new double[4][4];
        for (int i = 0; i < 4; i++) {
            for (int j = 0; j < 4; j++) {
                for (int k = 0; k < 2; k++) {
                    for (int l = 0; l < 2; l++) {
                        cov[i][j] += x[i][k] * f[k][l] * x[j][l];
                    }
                }
            }
            cov[i][i] += s[i] * s[i];
        }
        // the minimum-variance weights C^-1 1 / 1'C^-1 1, worked out from the same numbers
        assertEquals(61.5499, solve("Factor", cov)[3], 1e-3);
    }

    /** An asset-by-asset matrix given as a lower triangle. */
    @Test
    public void denseRiskModelMatrixDao() {
        double[][] cov = {{0.04, 0.01, 0.005, 0}, {0.01, 0.09, 0.01, 0}, {0.005, 0.01, 0.0225, 0.002},
                {0, 0, 0.002, 0.0144}};
        assertEquals(16.1250, solve("Dense", cov)[0], 1e-3);
    }
}
