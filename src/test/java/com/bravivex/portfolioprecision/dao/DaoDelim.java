package com.bravivex.portfolioprecision.dao;

import static org.junit.Assert.assertEquals;

import com.bravivex.portfolioprecision.Asset;
import com.bravivex.portfolioprecision.Group;
import com.bravivex.portfolioprecision.Holdings;
import com.bravivex.portfolioprecision.SimpleGroup;
import com.bravivex.portfolioprecision.Unit;
import com.bravivex.portfolioprecision.Workspace;
import com.bravivex.portfolioprecision.io.ProcessingInfo;
import com.bravivex.portfolioprecision.io.xml.WorkspaceReader;
import com.bravivex.portfolioprecision.optimization.Rebalancing;
import com.bravivex.portfolioprecision.optimization.RebalancingBase;
import com.bravivex.portfolioprecision.optimization.RebalancingSolution;

import java.util.Properties;

/**
 * Loads the workspaces of the delimited-file DAO tests from src/test/resources/daodelim, whose
 * DAO urls start with ${dir}, and solves their rebalancings the way XmlSolve does.
 */
final class DaoDelim {

    private static int loads_;

    private DaoDelim() {
    }

    /**
     * @param keyValues further substitution parameters, as key, value, key, value...
     * @return the parameters, with dir set to the folder of the test data
     */
    static Properties params(String... keyValues) {
        Properties params = new Properties();
        params.setProperty("dir", DaoDelim.class.getResource("/daodelim/").toString());
        for (int i = 0; i < keyValues.length; i += 2) {
            params.setProperty(keyValues[i], keyValues[i + 1]);
        }
        return params;
    }

    /**
     * Loads a workspace as XmlSolve does, under a name of its own so that a file can be loaded
     * again while an earlier load (or a failed one) still stands.
     *
     * @param name the file name under daodelim
     * @param params the substitution parameters
     * @param pi receives the error and warning counts
     * @return the workspace
     */
    static Workspace load(String name, Properties params, ProcessingInfo pi) throws Exception {
        WorkspaceReader wsr = new WorkspaceReader(false);
        wsr.setWorkspaceName(name + ++loads_);
        wsr.loadWorkspace(DaoDelim.class.getResource("/daodelim/" + name), pi, params);
        return wsr.getWorkspace();
    }

    /**
     * Solves a rebalancing as XmlSolve does (with a price of 1 for every asset when there is no
     * price group) and checks that a solution was found.
     *
     * @return the solution
     */
    static RebalancingSolution solve(Workspace ws, String rebalancingId) {
        Rebalancing reb = ws.getRebalancing(rebalancingId);
        if (reb.getPriceGroup() == null) {
            Group prices = new SimpleGroup(ws, Unit.PRICE);
            for (Asset a : ws.getMasterSet().getAssets()) {
                prices.setComposition(a, 1);
            }
            ws.setDefaultPriceGroup(prices);
        }
        reb.reset();
        assertEquals(RebalancingBase.Status.SolutionFound, reb.solve(reb.getSolution(), false));
        return reb.getSolution();
    }

    /**
     * @return the percent weight of an asset in holdings valued with a price group (null for unit
     *         prices)
     */
    static double percent(Holdings h, String asset, Group prices, Workspace ws) {
        Asset a = ws.getAsset(asset);
        double price = prices == null ? 1 : prices.getComposition(a);
        double total = 0;
        for (Asset b : ws.getMasterSet().getAssets()) {
            total += h.getShares(b) * (prices == null ? 1 : prices.getComposition(b));
        }
        return 100 * h.getShares(a) * price / total;
    }
}
