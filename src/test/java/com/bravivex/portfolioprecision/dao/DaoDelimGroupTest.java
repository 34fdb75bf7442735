package com.bravivex.portfolioprecision.dao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.bravivex.portfolioprecision.Asset;
import com.bravivex.portfolioprecision.Benchmark;
import com.bravivex.portfolioprecision.Group;
import com.bravivex.portfolioprecision.Holdings;
import com.bravivex.portfolioprecision.TextGroup;
import com.bravivex.portfolioprecision.Workspace;
import com.bravivex.portfolioprecision.io.ProcessingInfo;
import com.bravivex.portfolioprecision.io.xml.WorkspaceReader;
import com.bravivex.portfolioprecision.io.xml.WorkspaceWriter;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The master, map, group, benchmark, multi-group, price-group and set DAOs, loaded from
 * daodelim/groups.xml. Its rebalancing maximizes the mapped alphas under a 40% asset cap, the
 * dated Tech group (AAA+BBB at most 45%) and the Favs set (BBB+CCC at most 42%), which gives
 * AAA 40, BBB 5, CCC 37 and DDD 18 percent. The benchmarks and the multi-group elements are
 * checked in the workspace as written back by WorkspaceWriter and read again.
 */
public class DaoDelimGroupTest {

    private static final double EPS = 1e-4;

    private static ProcessingInfo pi_ = new ProcessingInfo();
    private static Workspace ws_;
    private static Workspace written_;
    private static Holdings holdings_;
    private static Group prices_;

    @BeforeClass
    public static void load() throws Exception {
        ws_ = DaoDelim.load("groups.xml", DaoDelim.params("onerror", "warn"), pi_);
        prices_ = ws_.getGroup("Prices");
        holdings_ = DaoDelim.solve(ws_, "Reb1").getFinalHoldings();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        WorkspaceWriter.write(ws_, out);
        WorkspaceReader wsr = new WorkspaceReader(false);
        wsr.setWorkspaceName("Written");
        wsr.loadWorkspace(new ByteArrayInputStream(out.toByteArray()));
        written_ = wsr.getWorkspace();
    }

    @AfterClass
    public static void destroy() {
        ws_.destroy();
        written_.destroy();
    }

    private static double percent(String asset) {
        return DaoDelim.percent(holdings_, asset, prices_, ws_);
    }

    private static double value(Workspace ws, String group, String asset) {
        return ws.getGroup(group).getComposition(ws.getAsset(asset));
    }

    /** One asset a line: name, then an optional description; the solution spends the budget. */
    @Test
    public void masterDao() {
        assertEquals(4, ws_.getNonCashAssetCount());
        assertEquals("Beta Inc", ws_.getAsset("BBB").getDescription());
        assertEquals("", ws_.getAsset("DDD").getDescription());
        double value = 0;
        for (Asset a : ws_.getMasterSet().getAssets()) {
            value += holdings_.getShares(a) * prices_.getComposition(a);
        }
        assertEquals(10000, value, EPS);
    }

    /** Asset and identifiers; ZZZ is not in the workspace and is only warned about. */
    @Test
    public void singleMapDao() {
        assertSame(ws_.getAsset("CCC"), ws_.getAssetMap("Ticker").getAssetMapping("T-C"));
        assertNull(ws_.getAssetMap("Ticker").getAssetMapping("T-Z"));
    }

    /**
     * Values read through the Ticker map; the line "T-Z,n/a" (unknown asset, bad value) is only
     * warned about with on-error=warn: 3 warnings with the ZZZ line of the map.
     */
    @Test
    public void singleGroupDao() {
        assertEquals(0.08, value(ws_, "Alphas", "AAA"), EPS);
        assertEquals(0.03, value(ws_, "Alphas", "DDD"), EPS);
        assertEquals(4, ws_.getGroup("Alphas").getAssetCount());
        assertEquals(3, pi_.getWarnings());
        assertEquals(40, percent("AAA"), EPS);
    }

    /** With on-error=fatal the bad value ends the load. */
    @Test
    public void singleGroupDaoOnErrorFatal() throws Exception {
        try {
            DaoDelim.load("groups.xml", DaoDelim.params("onerror", "fatal"), null);
            fail("loaded a bad value");
        } catch (RuntimeException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("n/a"));
        }
    }

    /** A missing file ends the load at the first DAO and names the file. */
    @Test
    public void missingFile() throws Exception {
        try {
            DaoDelim.load("groups.xml", DaoDelim.params("onerror", "warn", "dir", "file:/nonexistent/"), null);
            fail("loaded a missing file");
        } catch (RuntimeException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("master.csv"));
        }
    }

    /** The lines dated 20240628 (the workspace date) are used, not those of 0627 or 0701. */
    @Test
    public void datedSingleGroupDao() {
        assertEquals(1, value(ws_, "Tech", "AAA"), EPS);
        assertEquals(2, ws_.getGroup("Tech").getAssetCount());
        assertEquals(45, percent("AAA") + percent("BBB"), EPS);
    }

    @Test
    public void singleBenchmarkDao() {
        assertTrue(written_.getGroup("Bench") instanceof Benchmark);
        assertEquals(30, value(written_, "Bench", "CCC"), EPS);
    }

    @Test
    public void datedSingleBenchmarkDao() {
        Group bench = written_.getGroup("DatedBench");
        assertTrue(bench instanceof Benchmark);
        assertEquals(50, value(written_, "DatedBench", "DDD"), EPS);
        assertEquals(2, bench.getAssetCount());
        assertEquals("20240628", new SimpleDateFormat("yyyyMMdd").format(bench.getDate()));
    }

    /**
     * ';' taken from the first line, numbers as "1234,56"; the empty Beta cell of BBB leaves BBB
     * out of the group.
     */
    @Test
    public void multiGroupDao() {
        assertEquals(1.1, value(written_, "Beta", "AAA"), EPS);
        assertEquals(0.9, value(written_, "Beta", "CCC"), EPS);
        assertFalse(written_.getGroup("Beta").containsAsset(written_.getAsset("BBB")));
        assertEquals("Tech", ((TextGroup) written_.getGroup("Sector")).getTextComposition(written_.getAsset("BBB")));
        assertSame(written_.getAsset("CCC"), written_.getAssetMap("Sedol").getAssetMapping("S3"));
    }

    /**
     * The quoted cell "1,234.50" holds the delimiter (the blank line and the header line are
     * skipped without a warning); BBB's 5% of 10000 buys 500/1234.5 shares.
     */
    @Test
    public void priceGroupDao() {
        assertEquals(1234.5, value(ws_, "Prices", "BBB"), EPS);
        assertEquals(500 / 1234.5, holdings_.getShares(ws_.getAsset("BBB")), EPS);
    }

    /** With on-error=warn a price that is not a number leaves its asset without a price. */
    @Test
    public void priceGroupDaoSkipsABadPrice() throws Exception {
        Path dir = Files.createTempDirectory("daodelim");
        for (File f : new File(DaoDelim.class.getResource("/daodelim/").toURI()).listFiles()) {
            Files.copy(f.toPath(), dir.resolve(f.getName()));
        }
        Files.write(dir.resolve("prices.csv"), "Asset,Price\nAAA,50\nBBB,40\nCCC,n/a\nDDD,80\nCASH,1\n".getBytes(StandardCharsets.UTF_8));
        Workspace ws = DaoDelim.load("groups.xml", DaoDelim.params("onerror", "warn", "dir", dir.toUri().toString()), null);
        try {
            assertEquals(40, value(ws, "Prices", "BBB"), EPS);
            assertFalse(ws.getGroup("Prices").containsAsset(ws.getAsset("CCC")));
        } finally {
            ws.destroy();
        }
    }

    /** Identifiers read through the Sedol map of the multi-group file. */
    @Test
    public void singleSetDao() {
        assertEquals(2, ws_.getAssetSet("Favs").getAssetCount());
        assertEquals(42, percent("BBB") + percent("CCC"), EPS);
        assertEquals(18, percent("DDD"), EPS);
    }
}
