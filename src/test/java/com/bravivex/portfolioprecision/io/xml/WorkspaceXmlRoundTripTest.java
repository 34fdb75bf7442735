/*
 * Checks that a workspace written by WorkspaceWriter reads back to the same content. rich.xml is
 * loaded, written with references on, read from those bytes and written again; sample values and
 * the two texts are compared. The other tests check two details of writing on their own: an
 * account's wash policy surviving a write and read, and a Black-Litterman view's weights in the
 * written model.
 */
package com.bravivex.portfolioprecision.io.xml;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.bravivex.portfolioprecision.Asset;
import com.bravivex.portfolioprecision.BlackLittermanModel;
import com.bravivex.portfolioprecision.BlackLittermanView;
import com.bravivex.portfolioprecision.DenseRiskModel;
import com.bravivex.portfolioprecision.HoldingLot;
import com.bravivex.portfolioprecision.SimpleGroup;
import com.bravivex.portfolioprecision.Unit;
import com.bravivex.portfolioprecision.Workspace;
import com.bravivex.portfolioprecision.io.ProcessingInfo;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

import org.junit.Test;

public class WorkspaceXmlRoundTripTest {

    /** rich.xml written back loads again to the same content: the second writing equals the first. */
    @Test
    public void writtenWorkspaceLoadsToSameContent() throws Exception {
        WorkspaceReader wsr = new WorkspaceReader();
        ProcessingInfo pi = new ProcessingInfo();
        wsr.loadWorkspace(getClass().getResource("/wsxml/rich.xml"), pi);
        assertEquals(pi.getLogMessage(), 0, pi.getErrors());
        String first = write(wsr.getWorkspace());
        wsr.getWorkspace().destroy();

        wsr = new WorkspaceReader();
        // The same ProcessingInfo is reused, so an error count of 0 here means neither load
        // reported an error.
        wsr.loadWorkspace(new ByteArrayInputStream(first.getBytes(StandardCharsets.UTF_8)), pi);
        assertEquals(pi.getLogMessage(), 0, pi.getErrors());
        Workspace ws = wsr.getWorkspace();
        try {
            Asset aaa = ws.getAsset("AAA");
            double lotCost = 0;
            // Tax1's lots of AAA: 100 shares at 40 plus 50 at 55 give a cost of 4000 + 2750 =
            // 6750.
            for (HoldingLot lot : ws.getAccount("Tax1").getHoldingLots(aaa)) {
                lotCost += lot.getShares() * lot.getPrice();
            }
            assertEquals(100 * 40 + 50 * 55, lotCost, 0);
            assertEquals(0.01, ((DenseRiskModel) ws.getRiskModel("DM")).getCovariance(aaa, ws.getAsset("BBB")), 0);
            assertEquals(120000, ws.getAccount("Acct1").getBudgetSize(), 0);
            assertEquals(5, ws.getStrategy("Strat1").getConstraints().size());
            assertEquals(2, ws.getMetagroup("Sectors").getGroups().size());
            // The slope is written with its start and value attributes in this exact form.
            assertTrue(first.contains("<SLOPE starts=\"5.0\" value=\"0.3\"/>"));
            // Writing again gives the identical text, so nothing is lost or reordered when the
            // output is read back.
            assertEquals(first, write(ws));
        } finally {
            ws.destroy();
        }
    }

    /** An account that allows washes still allows them once written and read again. */
    @Test
    public void washPolicySurvivesWriting() throws Exception {
        WorkspaceReader wsr = new WorkspaceReader();
        wsr.loadWorkspace(getClass().getResource("/wsxml/rich.xml"), new ProcessingInfo());
        // Flipped before writing, so the written text must carry the allowed state rather than the
        // file's original policy.
        wsr.getWorkspace().getAccount("Tax1").setDisallowWashes(false);
        String written = write(wsr.getWorkspace());
        wsr.getWorkspace().destroy();

        wsr = new WorkspaceReader();
        wsr.loadWorkspace(new ByteArrayInputStream(written.getBytes(StandardCharsets.UTF_8)), new ProcessingInfo());
        try {
            assertFalse(wsr.getWorkspace().getAccount("Tax1").getDisallowWashes());
        } finally {
            wsr.getWorkspace().destroy();
        }
    }

    /** A Black-Litterman view is written with the weights of its composition. */
    @Test
    public void blackLittermanViewWritesItsWeights() throws Exception {
        WorkspaceReader wsr = new WorkspaceReader();
        wsr.loadWorkspace(getClass().getResource("/wsxml/rich.xml"), new ProcessingInfo());
        Workspace ws = wsr.getWorkspace();
        try {
            // The market group holds AAA and BBB with weights 1 and 2; it uses the dense risk
            // model DM.
            BlackLittermanModel blm = new BlackLittermanModel(ws, "BL", null, ws.getRiskModel("DM"),
                    new SimpleGroup(ws, "Market", Unit.NUMBER, new String[] {"AAA", "BBB"}, new double[] {1, 2}));
            // The view is not kept in a variable; the written model is expected to include it,
            // with AAA at weight 0.5.
            new BlackLittermanView(blm, "V1", new SimpleGroup(ws, "ViewA", Unit.NUMBER, new String[] {"AAA"}, new double[] {0.5}),
                    0.1, 1.0, false);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            IndentedWriter iw = new IndentedWriter(out);
            BlackLittermanModelHandler.writeBlackLittermanModel(blm, iw, false);
            // Flushed so the written bytes reach out before it is read.
            iw.flush();
            assertTrue(out.toString("UTF-8").contains("<ASSET_REF name=\"AAA\" weight=\"0.5\"/>"));
        } finally {
            ws.destroy();
        }
    }

    private static String write(Workspace ws) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        WorkspaceWriter.write(ws, out, true);
        return out.toString("UTF-8");
    }
}
