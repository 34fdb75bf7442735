package com.bravivex.portfolioprecision.dbdao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.bravivex.portfolioprecision.Account;
import com.bravivex.portfolioprecision.Asset;
import com.bravivex.portfolioprecision.Holdings;
import com.bravivex.portfolioprecision.ITextGroup;
import com.bravivex.portfolioprecision.Workspace;
import com.bravivex.portfolioprecision.job.BatchProcessor;
import com.bravivex.portfolioprecision.optimization.Rebalancing;
import com.bravivex.portfolioprecision.optimization.RebalancingBase;
import com.bravivex.utilities.collections.MissingDataDetailsTable.Reason;
import com.bravivex.utilities.collections.MissingDataDetailsTable.Type;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import org.apache.log4j.LogManager;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** A workspace whose DAO_MASTER is a data-controller provider, loaded and solved as XmlSolve and BatchProcessor do. */
public class DbDaoMasterProviderTest {

    @Rule
    public TemporaryFolder tmp_ = new TemporaryFolder();

    @Before
    public void server() throws Exception {
        DbDaoTestDb.require();
    }

    private File workspace(String date, String account, String strategy) throws Exception {
        return workspace("DatabaseMasterProviderDAO", "Database Connection", date, account, strategy);
    }

    private File workspace(String dao, String conn, String date, String account, String strategy) throws Exception {
        return DbDaoTestDb.workspace(tmp_.getRoot(), "dao", dao, "conn", conn, "date", date, "account", account,
                "strategy", strategy, "reports", new File(tmp_.getRoot(), "reports").getPath());
    }

    /**
     * Both providers load assets, prices (EUR converted), risk model M, benchmark, classifications, account P1 and
     * strategy S1; the rebalancing gives the minimum-variance mix of AAA and BBB within the 2100 USD budget.
     */
    @Test
    public void loadsAndSolvesTheStoredData() throws Exception {
        for (File ws : new File[] {workspace("20240102", "P1", "S1"),
                workspace("WebServiceMasterProviderDAO", "Web Services", "20240102", "P1", "S1")}) {
            Workspace w = DbDaoTestDb.load(ws);
            try {
                Asset a = w.getAsset("AAA");
                Asset b = w.getAsset("BBB");
                Account p1 = w.getAccount("P1");
                assertEquals(100, p1.getShares(a), 1e-9);
                assertEquals(50, p1.getShares(b), 1e-9);
                assertEquals(22, w.getDefaultPriceGroup().getComposition(b), 1e-9); // 20 EUR at 1.10
                assertEquals(100 * 10 + 50 * 22, p1.getReferenceSize(), 1e-9);
                assertEquals(1.1, w.getGroup("M.Size").getComposition(a), 1e-12);
                assertEquals(40, w.getGroup("BM1").getComposition(b), 1e-9);
                assertEquals("Health", ((ITextGroup) w.getGroup("market.GICS.Sectors")).getTextComposition(b));
                assertEquals(1, w.getGroup("MyClass.Big").getComposition(a), 0);
                assertEquals(1, w.getGroup("MyClass.Small").getComposition(b), 0);
                assertNotNull(w.getStrategy("S1").getProvider());

                Rebalancing reb = w.getRebalancing("R1");
                assertEquals(RebalancingBase.Status.SolutionFound, reb.solve(reb.getSolution(), false));
                Holdings h = reb.getSolution().getFinalHoldings();
                double valueA = h.getShares(a) * 10;
                assertEquals(2100, valueA + h.getShares(b) * 22, 1e-3);
                assertEquals(DbDaoTestDb.minVarianceWeightOfAAA(), valueA / 2100, 1e-4);
            } finally {
                w.destroy();
            }
        }
    }

    /** Asked for 2024-01-03, the model falls back to 2024-01-02 and P1 and BM1 are rolled forward with the returns. */
    @Test
    public void lookBackRollsStaleDataForward() throws Exception {
        Workspace w = DbDaoTestDb.load(workspace("20240103", "P1", "S1"));
        try {
            Account p1 = w.getAccount("P1");
            assertEquals("2024-01-03", new org.joda.time.LocalDate(p1.getDate()).toString());
            // AAA: 12 % total return over a 10 % price rise; BBB: no return in EUR
            assertEquals(100 * 1.12 / 1.10, p1.getShares(w.getAsset("AAA")), 1e-9);
            assertEquals(50, p1.getShares(w.getAsset("BBB")), 1e-9);
            // weights grow with the USD returns: AAA 1.12, BBB the EUR rise 1.12 / 1.10
            double grownA = 0.6 * 1.12;
            assertEquals(100 * grownA / (grownA + 0.4 * 1.12 / 1.10), w.getGroup("BM1").getComposition(w.getAsset("AAA")), 1e-9);
            assertNotNull(w.getRiskModel("M"));
        } finally {
            w.destroy();
        }
    }

    /** An unknown account and strategy are looked up once each and listed in the missing-data table. */
    @Test
    public void unknownNamesAreReportedOnce() throws Exception {
        Workspace w = DbDaoTestDb.load(workspace("20240102", "P1,NOPE", "S1,NOSTRAT"));
        try {
            assertEquals(List.of("NOPE"), w.getMissingDataDetails().get(Type.ACCOUNT, Reason.DOES_NOT_EXIST));
            assertEquals(List.of("NOSTRAT"), w.getMissingDataDetails().get(Type.STRATEGY, Reason.DOES_NOT_EXIST));
            assertEquals(2, w.getMissingDataDetails().size());
        } finally {
            w.destroy();
        }
    }

    /** BatchProcessor runs the rebalancing of the workspace and reports its trades. */
    @Test
    public void batchProcessorRunsTheRebalancing() throws Exception {
        File f = workspace("20240102", "P1", "S1");
        new BatchProcessor(new String[] {"-q", "-a", "-r", f.getPath()}, false);
        LogManager.resetConfiguration();
        assertTrue(new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8).contains("job-status=\"SolutionFound\""));
        String trades = new String(Files.readAllBytes(new File(tmp_.getRoot(), "reports/Opt__R1__Trades.csv").toPath()),
                StandardCharsets.UTF_8);
        String aaa = trades.substring(trades.indexOf("\nAAA,") + 1);
        double shares = Double.parseDouble(aaa.split(",")[2]);
        assertEquals(DbDaoTestDb.minVarianceWeightOfAAA() * 2100 / 10 - 100, shares, 1e-3);
    }
}
