/*
 * Checks that the shortfall model GS loaded from shortfall.xml keeps the file's rows only for
 * master assets, logs the unmatched AXX99, and survives a write and a fresh read. A second test
 * renames the identifier column in the workspace text and expects the load to fail.
 */
package com.bravivex.portfolioprecision.dao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.bravivex.portfolioprecision.GoldmanSachsShortfallModel;
import com.bravivex.portfolioprecision.GoldmanSachsShortfallModel.ShortfallInfo;
import com.bravivex.portfolioprecision.Workspace;
import com.bravivex.portfolioprecision.io.ProcessingInfo;
import com.bravivex.portfolioprecision.io.xml.WorkspaceReader;
import com.bravivex.portfolioprecision.io.xml.WorkspaceWriter;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class DaoVendorShortfallTest {

    @Rule
    public TemporaryFolder tmp_ = new TemporaryFolder();

    /**
     * The shortfall file's rows for master assets are kept as given (AXX99 is reported as missing);
     * the workspace written back holds them and reads back to the same data.
     */
    @Test
    public void shortfallRowsAreKeptAndWrittenBack() throws Exception {
        // Kept so that the load's log can be searched for the unmatched identifier afterwards.
        ProcessingInfo pi = new ProcessingInfo();
        File out = tmp_.newFile("shortfall-out.xml");
        Workspace ws = DaoVendorLoader.load("shortfall.xml", pi);
        try {
            GoldmanSachsShortfallModel gs = ws.getGoldmanSachsShortfallModel("GS");
            // Only rows whose identifiers match assets are counted, and AXX99 is not among them.
            assertEquals(2, gs.getAssets().size());
            ShortfallInfo info = gs.getShortfallInfo(ws.getAsset("AXB02"));
            // The stored string and checksum are compared literally, as the file gives them.
            assertEquals("p0Lm4zB", info.getEncryptedData());
            assertEquals(202, info.getCheckSum());
            assertTrue(pi.getLogMessage(), pi.getLogMessage().contains("AXX99"));
            // Try-with-resources closes the stream before the workspace is destroyed and the file
            // is read back.
            try (FileOutputStream fos = new FileOutputStream(out)) {
                WorkspaceWriter.write(ws, fos, true);
            }
        } finally {
            ws.destroy();
        }
        WorkspaceReader wsr = new WorkspaceReader(false);
        // Read from the written file alone with no parameters, so every value checked below must
        // come from the written XML.
        wsr.loadWorkspace(out.toURI().toURL(), new ProcessingInfo(), null);
        Workspace back = wsr.getWorkspace();
        try {
            GoldmanSachsShortfallModel gs = back.getGoldmanSachsShortfallModel("GS");
            assertEquals(2, gs.getAssets().size());
            assertEquals("k7Hq2xA", gs.getShortfallInfo(back.getAsset("AXA01")).getEncryptedData());
            assertEquals(101, gs.getShortfallInfo(back.getAsset("AXA01")).getCheckSum());
        } finally {
            back.destroy();
        }
    }

    /** An identifier column the file does not have ends the load. */
    @Test
    public void missingIdentifierColumnFails() throws Exception {
        // Swapping the quoted "AXIOMA ID" for "TICKER" names a column the shortfall file lacks;
        // loadFails cleans up the DaoVendorShortfall workspace.
        RuntimeException e = DaoVendorLoader.loadFails("shortfall.xml", "DaoVendorShortfall", "\"AXIOMA ID\"", "\"TICKER\"");
        assertTrue(e.getMessage(), e.getMessage().contains("Identifier column \"TICKER\" does not exist"));
    }
}
