package com.bravivex.portfolioprecision.dao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.bravivex.portfolioprecision.Asset;
import com.bravivex.portfolioprecision.Workspace;
import com.bravivex.portfolioprecision.io.ProcessingInfo;
import com.bravivex.portfolioprecision.io.xml.WorkspaceReader;
import com.bravivex.portfolioprecision.io.xml.WorkspaceWriter;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Set;
import java.util.TreeSet;

import org.apache.commons.io.FileUtils;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class DaoVendorMasterTest {

    @Rule
    public TemporaryFolder tmp_ = new TemporaryFolder();

    private static Set<String> ids(Workspace ws) {
        Set<String> ids = new TreeSet<String>();
        for (Asset a : ws.getAssets()) {
            ids.add(a.getIdentity());
        }
        return ids;
    }

    /**
     * The master file gives ticker-keyed assets (country appended outside the US), the AxiomaID map,
     * currency groups and one cash asset per currency; DDD, left out by the filter, is made when the
     * account holds it. Written back as BatchProcessor does, the workspace names the file and reads
     * back to the same assets.
     */
    @Test
    public void masterFileLoadsAndIsWrittenBack() throws Exception {
        Set<String> expected = new TreeSet<String>(Arrays.asList("AAA", "BBB", "CCC-GB", "CSH_GBP", "CSH_USD", "DDD"));
        File out = tmp_.newFile("master-out.xml");
        Workspace ws = DaoVendorLoader.load("master.xml", new ProcessingInfo());
        try {
            assertEquals(expected, ids(ws));
            Asset ccc = ws.getAsset("CCC-GB");
            assertSame(ccc, ws.getAssetMap("AxiomaID").getAssetMapping("AXC03"));
            assertSame(ws.getAsset("DDD"), ws.getAssetMap("AxiomaID").getAssetMapping("AXD04"));
            assertEquals(1, ws.getGroup("GBP").getComposition(ccc), 0);
            assertTrue(ws.getAsset("CSH_GBP").isCash());
            assertEquals(1, ws.getGroup("Cash").getComposition(ws.getAsset("CSH_GBP")), 0);
            assertEquals(50, ws.getAccount("Acct1").getShares(ws.getAsset("DDD")), 0);
            try (FileOutputStream fos = new FileOutputStream(out)) {
                WorkspaceWriter.write(ws, fos, true);
            }
        } finally {
            ws.destroy();
        }
        String xml = FileUtils.readFileToString(out, StandardCharsets.UTF_8);
        assertTrue(xml.contains("Master.20240628.idm"));
        assertFalse(xml.contains("asset-id="));
        WorkspaceReader wsr = new WorkspaceReader(false);
        wsr.loadWorkspace(out.toURI().toURL(), new ProcessingInfo(), null);
        Workspace back = wsr.getWorkspace();
        try {
            assertEquals(expected, ids(back));
            assertEquals(50, back.getAccount("Acct1").getShares(back.getAsset("DDD")), 0);
        } finally {
            back.destroy();
        }
    }

    /** A master file that is not there ends the load with its name. */
    @Test
    public void missingMasterFileFails() throws Exception {
        RuntimeException e = DaoVendorLoader.loadFails("master.xml", "DaoVendorMaster", "${dir}Master", "${dir}NoMaster");
        assertTrue(e.getMessage(), e.getMessage().contains("NoMaster.20240628.idm"));
    }
}
