package com.bravivex.portfolioprecision.io.xml;

import static org.junit.Assert.assertEquals;

import com.bravivex.portfolioprecision.Workspace;
import com.bravivex.portfolioprecision.io.ProcessingInfo;
import com.bravivex.utilities.xml.Encode;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Properties;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class WorkspaceXmlDaoTest {

    @Rule
    public TemporaryFolder tmp_ = new TemporaryFolder();

    private interface Fragment {
        void write(OutputStream os) throws IOException;
    }

    /**
     * daos.xml names the XML fragment DAOs for the data, accounts and strategy of rich.xml, each url under ${dir}.
     * The fragments are rich.xml's elements as WorkspaceWriter writes them; the workspace read through the DAOs
     * writes back as rich.xml does.
     */
    @Test
    public void loadsWorkspaceThroughFragmentDaos() throws Exception {
        File dir = tmp_.getRoot();
        WorkspaceReader wsr = new WorkspaceReader();
        wsr.loadWorkspace(getClass().getResource("/wsxml/rich.xml"));
        Workspace ws = wsr.getWorkspace();
        for (String g : new String[] {"Prices", "Alphas", "Bench", "Tech", "Energy"}) {
            fragment(g, os -> WorkspaceWriter.write(ws.getGroup(g), os));
        }
        fragment("RM", os -> WorkspaceWriter.write(ws.getRiskModel("RM"), os));
        fragment("DM", os -> WorkspaceWriter.write(ws.getRiskModel("DM"), os));
        fragment("Tickers", os -> WorkspaceWriter.write(ws.getAssetMap("Tickers"), ws, os));
        fragment("Sectors", os -> WorkspaceWriter.write(ws.getMetagroup("Sectors"), os));
        fragment("Picks", os -> WorkspaceWriter.write(ws.getAssetSet("Picks"), os));
        fragment("TC", os -> WorkspaceWriter.write(ws.getTransactionCostModel("TC"), os));
        fragment("Acct1", os -> WorkspaceWriter.writeAccount(ws.getAccount("Acct1"), os));
        fragment("Tax1", os -> WorkspaceWriter.writeAccount(ws.getAccount("Tax1"), os));
        fragment("Strat1", os -> WorkspaceWriter.writeStrategy(ws.getStrategy("Strat1"), os));
        Files.write(new File(dir, "data.xml").toPath(), ("<DATA xmlns=\"http://bravivex.com/portfolioprecision\"><MASTER>"
                + "<ASSET asset-id=\"AAA\"/><ASSET asset-id=\"BBB\"/><ASSET asset-id=\"CCC\"/><ASSET asset-id=\"CASH\"/>"
                + "</MASTER><CASH_ASSETS><ASSET_REF name=\"CASH\"/></CASH_ASSETS></DATA>").getBytes(StandardCharsets.UTF_8));
        String expected = write(ws, true);
        ws.destroy();

        wsr = new WorkspaceReader();
        ProcessingInfo pi = new ProcessingInfo();
        Properties params = new Properties();
        params.setProperty("dir", dir.toURI().toString());
        wsr.loadWorkspace(getClass().getResource("/wsxml/daos.xml"), pi, params);
        assertEquals(pi.getLogMessage(), 0, pi.getErrors());
        String actual = write(wsr.getWorkspace(), false);
        wsr.getWorkspace().destroy();
        String end = "<REBALANCINGS";
        assertEquals(expected.substring(0, expected.indexOf(end)), actual.substring(0, actual.indexOf(end)));
    }

    /** ${yyyy}${mm}${dd} in the example's account date: the workspace date unless parameters give it. */
    @Test
    public void substitutesParameters() throws Exception {
        Properties params = new Properties();
        assertEquals("20240628", accountDate(params));
        params.setProperty("dd", "27");
        assertEquals("20240627", accountDate(params));
    }

    private static String accountDate(Properties params) throws Exception {
        WorkspaceReader wsr = new WorkspaceReader();
        wsr.loadWorkspace(new File("examples/workspace.xml").toURI().toURL(), null, params);
        try {
            return Encode.getXmlDate(wsr.getWorkspace().getAccount("Acct1").getDate());
        } finally {
            wsr.getWorkspace().destroy();
        }
    }

    private void fragment(String name, Fragment f) throws IOException {
        try (OutputStream os = new FileOutputStream(new File(tmp_.getRoot(), name + ".xml"))) {
            f.write(os);
        }
    }

    private static String write(Workspace ws, boolean references) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        WorkspaceWriter.write(ws, out, references);
        return out.toString("UTF-8");
    }
}
