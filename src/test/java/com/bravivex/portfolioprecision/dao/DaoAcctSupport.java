package com.bravivex.portfolioprecision.dao;

import static org.junit.Assert.assertEquals;

import com.bravivex.portfolioprecision.AssetValue;
import com.bravivex.portfolioprecision.Holdings;
import com.bravivex.portfolioprecision.Workspace;
import com.bravivex.portfolioprecision.io.ProcessingInfo;
import com.bravivex.portfolioprecision.io.xml.WorkspaceReader;
import com.bravivex.portfolioprecision.optimization.Rebalancing;
import com.bravivex.portfolioprecision.optimization.RebalancingBase;

import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;

/**
 * Loads the workspaces of src/test/resources/daoacct as XmlSolve -s does and solves their
 * rebalancings the way XmlSolve does.
 */
final class DaoAcctSupport {

    private static int loads_;

    private DaoAcctSupport() {
    }

    /**
     * @param keyValues substitution parameters, as key, value, key, value...
     * @return the parameters, with dir set to the daoacct folder as a file: URL
     */
    static Properties params(String... keyValues) {
        Properties params = new Properties();
        String dir = DaoAcctSupport.class.getResource("/daoacct/").toString();
        params.setProperty("dir", dir.substring(0, dir.length() - 1));
        for (int i = 0; i < keyValues.length; i += 2) {
            params.setProperty(keyValues[i], keyValues[i + 1]);
        }
        return params;
    }

    /**
     * Loads a workspace under a name of its own, so that a file can be read again while an
     * earlier load still stands.
     */
    static Workspace load(String name, Properties params) throws Exception {
        WorkspaceReader wsr = new WorkspaceReader(false);
        wsr.setWorkspaceName(name + ++loads_);
        wsr.loadWorkspace(DaoAcctSupport.class.getResource("/daoacct/" + name), new ProcessingInfo(), params);
        return wsr.getWorkspace();
    }

    /**
     * Resets and solves a rebalancing as XmlSolve does and checks that a solution was found.
     */
    static Rebalancing solve(Workspace ws, String rebalancingId) {
        Rebalancing reb = ws.getRebalancing(rebalancingId);
        reb.reset();
        assertEquals(RebalancingBase.Status.SolutionFound, reb.solve(reb.getSolution(), false));
        return reb;
    }

    /**
     * Solves a rebalancing of the accounts workspace, whose strategy puts 50% of the value into
     * AAA (price 50), and checks that the value held is its reference size.
     */
    static void assertSolvedAtLimit(Workspace ws, String rebalancingId, double value) {
        Rebalancing reb = solve(ws, rebalancingId);
        assertEquals(value, reb.getReferenceSize(), 1e-9);
        assertEquals(value / 2, reb.getSolution().getFinalHoldings().getShares(ws.getAsset("AAA")) * 50, 1e-6);
    }

    /**
     * @return the shares held by asset name
     */
    static Map<String, Double> holdings(Holdings h) {
        Map<String, Double> shares = new TreeMap<String, Double>();
        for (AssetValue av : h.getHoldings()) {
            shares.put(av.getAsset().getIdentity(), av.getValue());
        }
        return shares;
    }

    /**
     * @param nameValues asset name, shares, asset name, shares...
     * @return the shares by asset name
     */
    static Map<String, Double> map(Object... nameValues) {
        Map<String, Double> shares = new TreeMap<String, Double>();
        for (int i = 0; i < nameValues.length; i += 2) {
            shares.put((String) nameValues[i], ((Number) nameValues[i + 1]).doubleValue());
        }
        return shares;
    }
}
