/*
 * Checks that a vendor factor risk model loaded from riskmodel.xml matches numbers restated here
 * from its files, then solves the workspace's rebalancing on it. The per-asset checks compare the
 * loaded groups with sqrt(e'Fe + s^2), built from EXP, COV and SPEC. The portfolio check builds
 * the initial holdings' exposures and specific variance in USD and compares the resulting risk
 * with Analytics. A second test breaks the exposure file reference and expects the load to fail.
 */
package com.bravivex.portfolioprecision.dao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.bravivex.portfolioprecision.Analytics;
import com.bravivex.portfolioprecision.Asset;
import com.bravivex.portfolioprecision.AssetValue;
import com.bravivex.portfolioprecision.FactorRiskModel;
import com.bravivex.portfolioprecision.Group;
import com.bravivex.portfolioprecision.Workspace;
import com.bravivex.portfolioprecision.io.ProcessingInfo;
import com.bravivex.portfolioprecision.optimization.Rebalancing;
import com.bravivex.portfolioprecision.optimization.RebalancingBase.Status;

import org.junit.Test;

public class DaoVendorRiskModelTest {

    /**
     * Row k of EXP, SPEC and PRICE belongs to TICKERS[k]; the loop below relies on that order.
     */
    private static final String[] TICKERS = {"AAA", "BBB", "CCC-GB", "DDD"};
    /** From the files: covariances / 10000, exposures, specific risks / 100, prices in USD (GBP at 1.25). */
    private static final double[][] COV = {{0.03, 0.002}, {0.002, 0.01}};
    private static final double[][] EXP = {{1.2, 1.0}, {1.1, 0.8}, {0.9, -0.2}, {0.8, -0.5}};
    private static final double[] SPEC = {0.25, 0.2, 0.15, 0.12};
    private static final double[] PRICE = {50, 40, 25, 80};

    /**
     * Gives e'COV e for a two-factor exposure vector, either one asset's exposures or the
     * portfolio's USD exposures. For AAA, {1.2, 1.0} gives 1.44*0.03 + 2*1.2*0.002 + 0.01 = 0.058,
     * and adding 0.25^2 makes a total risk of sqrt(0.1205), about 0.347.
     */
    private static double factorVariance(double[] e) {
        double v = 0;
        for (int i = 0; i < 2; i++) {
            for (int j = 0; j < 2; j++) {
                v += e[i] * COV[i][j] * e[j];
            }
        }
        return v;
    }

    /**
     * The model files, matched to the ticker-keyed master through the .idm file, give each asset's
     * total risk and, with the AAA-BBB specific covariance, the initial portfolio's risk (the .rsk
     * file lists its Total Risk column before Specific Risk); the rebalancing solved on them keeps
     * the budget and the 35% bound.
     */
    @Test
    public void modelFilesFeedTheRebalancing() throws Exception {
        Workspace ws = DaoVendorLoader.load("riskmodel.xml", new ProcessingInfo());
        try {
            FactorRiskModel rm = (FactorRiskModel) ws.getRiskModel("RM");
            double[] portfolioExposure = new double[2];
            double specificVariance = 0;
            for (int k = 0; k < TICKERS.length; k++) {
                Asset a = ws.getAsset(TICKERS[k]);
                assertEquals(Math.sqrt(factorVariance(EXP[k]) + SPEC[k] * SPEC[k]), ws.getGroup("RM.Total Risk").getComposition(a), 1e-12);
                assertEquals(PRICE[k], ws.getGroup("Price").getComposition(a), 1e-12);
                // each holding is worth 20000 USD
                portfolioExposure[0] += 20000 * EXP[k][0];
                // Over the four assets the exposures add to 4.0 and 1.1, so the sums reach 80000
                // USD and 22000 USD.
                portfolioExposure[1] += 20000 * EXP[k][1];
                // Specific variance scales with the square of the holding's value, so it stays in
                // USD squared like the factor part.
                specificVariance += 20000 * 20000 * SPEC[k] * SPEC[k];
            }
            assertEquals(1.1, ws.getGroup("RM.Predicted Beta").getComposition(ws.getAsset("AAA")), 0);
            assertEquals(-0.25, ws.getMetagroup("RM.Factor Returns").getWeight(ws.getGroup("RM.Growth")), 0);
            assertEquals(2, ws.getMetagroup("RM.All Factors").getGroups().size());
            assertEquals(3, ws.getAssetSet("RM.Estimation Universe").getAssets().size());

            Rebalancing reb = ws.getRebalancing("Reb1");
            // The solve must report SolutionFound before the solution's initial and final holdings
            // are read.
            assertEquals(Status.SolutionFound, reb.solve(reb.getSolution(), false));
            Analytics analytics = new Analytics(ws.getGroup("Price"));
            // The last term adds the AAA-BBB specific covariance twice, once for each order of the
            // pair.
            double variance = factorVariance(portfolioExposure) + specificVariance + 2 * 20000 * 20000 * 0.004;
            assertEquals(Math.sqrt(variance), analytics.computeTotalRisk(rm, reb.getSolution().getInitialHoldings()), 1e-6);
            double total = 0;
            Group price = ws.getGroup("Price");
            for (AssetValue av : reb.getSolution().getFinalHoldings().getHoldings()) {
                double value = av.getValue() * price.getComposition(av.getAsset());
                // Cash is exempt from the 35% bound, which is 31500 USD of the 90000 total; 1e-6
                // absorbs solver rounding.
                assertTrue(av.getAsset().isCash() || value <= 0.35 * 90000 + 1e-6);
                total += value;
            }
            assertEquals(90000, total, 1e-6);
        } finally {
            ws.destroy();
        }
    }

    /** Exposure columns that are not factors of the covariance file end the load. */
    @Test
    public void exposureColumnsMustBeCovarianceFactors() throws Exception {
        // Turning the quoted .exp reference into .att makes the model read exposure columns the
        // covariance file lacks; loadFails destroys the half-loaded DaoVendorRiskModel workspace.
        RuntimeException e = DaoVendorLoader.loadFails("riskmodel.xml", "DaoVendorRiskModel", ".exp\"", ".att\"");
        assertTrue(e.getMessage(), e.getMessage().contains("Exposure column Currency is not present in covariance file"));
    }
}
