/*
 * Checks that RMatlabUtils.readWorkspace stops with an IllegalArgumentException naming the licence
 * feature. It then loads the same workspace directly through WorkspaceReader. On that workspace,
 * createAssets must fail without adding the asset, and the extraction calls must return arrays in
 * the order of the ids asked for. The ValueExtractor values must agree with the account's shares.
 * The workspace is destroyed in finally, so a failed assertion does not leave it loaded.
 */
package com.bravivex.portfolioprecision;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.bravivex.portfolioprecision.io.ProcessingInfo;
import com.bravivex.portfolioprecision.io.xml.WorkspaceReader;

import java.io.File;
import java.util.Arrays;

import org.junit.Test;

public class RMatlabBridgeTest {

    /** The session's licence-checked calls end at the check; the extractions give arrays in the callers' order. */
    @Test
    public void bridgeEndsAtLicenceAndExtractsArrays() throws Exception {
        File file = new File(getClass().getResource("/risk/workspace.xml").toURI());
        try {
            RMatlabUtils.readWorkspace(file.getPath());
            fail();
        } catch (IllegalArgumentException e) {
            assertTrue(e.getMessage(), e.getMessage().contains(RMatlabUtils.R_MATLAB_FEATURE));
        }
        WorkspaceReader wsr = new WorkspaceReader(false);
        wsr.loadWorkspace(file.toURI().toURL(), new ProcessingInfo(), null);
        Workspace ws = wsr.getWorkspace();
        try {
            try {
                RMatlabUtils.createAssets(ws, new String[] {"NEW"});
                fail();
            } catch (IllegalArgumentException e) {
                assertNull(ws.getAsset("NEW"));
            }
            String[] ids = RMatlabUtils.extractAssetSet(ws.getMasterSet());
            Arrays.sort(ids);
            assertArrayEquals(new String[] {"AAA", "BBB", "CCC"}, ids);
            String[] asked = {"CCC", "XXX", "AAA", "BBB"};
            // Results follow the asked order CCC, XXX, AAA, BBB; the unknown XXX gets the default
            // -1 passed as the last argument.
            assertArrayEquals(new double[] {0, -1, 1.5, 0.5},
                    RMatlabUtils.extractGroup(ws, ws.getGroup("Beta"), asked, -1), 0);
            Account acct = ws.getAccount("Acct1");
            double[] shares = RMatlabUtils.extractHoldings(ws, acct, asked);
            // Here the unknown XXX yields 0 shares rather than a default.
            assertArrayEquals(new double[] {800, 0, 400, 500}, shares, 0);
            // the temporary group of the previous call is gone, so it can be made again
            assertArrayEquals(shares, RMatlabUtils.extractAssetValue(ws, acct.getHoldings(), asked), 0);
            ValueExtractor ve = new ValueExtractor(acct);
            double sum = 0;
            for (int i = 0; i < ve.names().length; i++) {
                assertEquals(acct.getShares(ws.getAsset(ve.names()[i])), ve.values()[i], 0);
                sum += ve.values()[i];
            }
            // 800 + 400 + 500 = 1700, the holdings of the three known assets.
            assertEquals(1700, sum, 0);
        } finally {
            ws.destroy();
        }
    }
}
