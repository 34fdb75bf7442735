/*
 * Copies examples/batch-workspace.xml to a temporary folder, with its report path redirected
 * there, and runs BatchProcessor in process. The main test runs every batch job with reports,
 * reloads the written-back workspace to get the final holdings, and checks report figures against
 * values worked out by hand from the data. Another test runs one named job and then the
 * CSV-configured scheduler. batch() resets log4j after each run, and csv() and num() look report
 * cells up by row name and column.
 */
package com.bravivex.portfolioprecision.job;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.bravivex.portfolioprecision.Asset;
import com.bravivex.portfolioprecision.AssetValue;
import com.bravivex.portfolioprecision.Holdings;
import com.bravivex.portfolioprecision.Workspace;
import com.bravivex.portfolioprecision.io.xml.WorkspaceReader;
import com.bravivex.portfolioprecision.job.reports.contentcalculator.AccountContentCalculator;

import java.io.File;
import java.io.FileInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.LogManager;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** BatchProcessor on a copy of examples/batch-workspace.xml, run in process (no JVM exit). */
public class ProgramBatchProcessorTest {

    /** Initial account: 20000 in each of AAA, BBB, CCC, DDD, 10000 in EEE and 10000 cash. */
    private static final double[] ALPHA = {0.08, 0.06, 0.05, 0.03, 0.07};
    /**
     * Paired by index with ALPHA: AAA 0.08 up to EEE 0.07.
     */
    private static final String[] IDS = {"AAA", "BBB", "CCC", "DDD", "EEE"};

    @Rule
    public TemporaryFolder tmp_ = new TemporaryFolder();

    private File ws_;
    private File reports_;
    private String text_;

    @Before
    public void copyWorkspace() throws Exception {
        // Not created here; the test with one job relies on it still not existing after an
        // Optimize-only run.
        reports_ = new File(tmp_.getRoot(), "reports");
        ws_ = new File(tmp_.getRoot(), "batch-workspace.xml");
        String xml = read(new File("examples/batch-workspace.xml"));
        // Reports are sent into the temporary folder instead of target/reports.
        Files.write(ws_.toPath(), xml.replace("target/reports", reports_.getPath()).getBytes(StandardCharsets.UTF_8));
    }

    /** -a -r: both batch jobs run, the reports hold figures computed from the data, the workspace is written back. */
    @Test
    public void runsAllBatchJobsWithReports() throws Exception {
        batch("-q", "-a", "-r", ws_.getPath());
        text_ = read(ws_);
        assertTrue(text_.contains("job-status=\"SolutionFound\""));
        assertTrue(text_.contains("job-status=\"4 Solutions Found\""));
        assertTrue(text_.contains("job-status=\"Reports Complete\""));

        // the final holdings, as written back with the rebalancing's solution
        Map<String, Double> fin = new HashMap<>();
        WorkspaceReader wsr = new WorkspaceReader();
        wsr.loadWorkspace(ws_.toURI().toURL());
        Workspace ws = wsr.getWorkspace();
        try {
            // The solution's final holdings are written back into the workspace file, and
            // reloading it gives them.
            Holdings h = ws.getRebalancing("Reb1").getSolution().getFinalHoldings();
            for (AssetValue av : h.getHoldings()) {
                Asset a = av.getAsset();
                // Value = shares × price from the Prices group.
                fin.put(a.getIdentity(), h.getShares(a) * ws.getGroup("Prices").getComposition(a));
            }
        } finally {
            ws.destroy();
        }
        double finalReturn = 0;
        for (int i = 0; i < IDS.length; i++) {
            // The final portfolio is worth 100000 in total, as the Net Value check below confirms,
            // so value / 100000 is each asset's weight.
            finalReturn += ALPHA[i] * fin.get(IDS[i]) / 100000;
        }

        Map<String, String[]> summary = csv("Optimize__Reb1__Initial Vs. Final Portfolio Summary.csv");
        // Initial expected return: 0.08·0.2 + 0.06·0.2 + 0.05·0.2 + 0.03·0.2 + 0.07·0.1 = 0.016 +
        // 0.012 + 0.010 + 0.006 + 0.007 = 0.051; cash adds nothing.
        assertEquals(0.051, num(summary, "Expected Return", 1), 1e-12);
        assertEquals(finalReturn, num(summary, "Expected Return", 2), 1e-9);
        // factor variance of exposures (0.9, 0.25) plus specific variance of the weights
        double var = 0.9 * 0.9 * 0.03 + 0.25 * 0.25 * 0.01 + 2 * 0.9 * 0.25 * 0.002
                + 0.04 * (0.0625 + 0.04 + 0.0225 + 0.0144) + 0.01 * 0.09;
        // In the summary, column 1 is the initial portfolio and column 2 the final one; Total Risk
        // is the square root of var, with each AAA to DDD weight 0.2 squared to 0.04 and EEE's 0.1
        // squared to 0.01.
        assertEquals(Math.sqrt(var), num(summary, "Total Risk", 1), 1e-12);
        assertEquals(0.88, num(summary, "Historical Beta (from risk model)", 1), 1e-12);
        assertEquals(100000, num(summary, "Net Value", 2), 1e-6);
        assertEquals(0.1, num(summary, "Active Share", 1), 1e-12);

        Map<String, String[]> rd = csv("Optimize__Reb1__Initial Risk Decomposition.csv");
        // The risk decomposition's column 6 holds the variance itself, not its square root.
        assertEquals(var, num(rd, "Total Risk", 6), 1e-12);
        // The leading spaces are part of the row name, so they are needed for the lookup.
        assertEquals(-0.1, num(rd, "      Market", 2), 1e-12);
        assertEquals(-0.03, num(rd, "      Growth", 2), 1e-12);

        Map<String, String[]> trades = csv("Optimize__Reb1__Trades.csv");
        double net = 0;
        for (int i = 0; i < IDS.length; i++) {
            double initial = i < 4 ? 20000 : 10000;
            // Column 4 of the trades report is the traded value: final value minus initial value,
            // with 20000 for AAA to DDD and 10000 for EEE.
            assertEquals(fin.get(IDS[i]) - initial, num(trades, IDS[i], 4), 1e-6);
            net += num(trades, IDS[i], 4);
        }
        // The cash row offsets the net of the asset trades.
        assertEquals(-net, num(trades, "CSH_USD__", 4), 1e-6);
        try (HSSFWorkbook wb = new HSSFWorkbook(new FileInputStream(new File(reports_, "Optimize__Reb1.xls")))) {
            Sheet s = wb.getSheet("Trades");
            // Row 1, after the header, is AAA; its cell 4 must equal the CSV's trade value.
            Row r = s.getRow(1);
            assertEquals("AAA", r.getCell(0).getStringCellValue());
            assertEquals(num(trades, "AAA", 4), r.getCell(4).getNumericCellValue(), 1e-9);
        }
        assertTrue(read(new File(reports_, "Optimize__Reb1__Strategy Summary Report.csv")).contains("Limit Turnover,Turnover,Yes"));

        Map<String, String[]> acct = csv("AccountReports__Acct1__Summary.csv");
        assertEquals(0.051, num(acct, "Expected Return", 1), 1e-12);
        assertEquals(Math.sqrt(var), num(acct, "Total Risk", 1), 1e-12);
        // over the assets with risk (not the cash), the account's universe is the local universe of the rebalancing
        assertEquals(num(summary, "Transfer Coefficient (Over Local Universe)", 1), num(acct, "Transfer Coefficient (Over Universe)", 1),
                1e-12);
        assertTrue(new File(reports_, "AccountReports__Acct1.xls").isFile());
    }

    /** -b runs the one batch job named; the CSV scheduler runs the jobs and formats its row names. */
    @Test
    public void singleJobAndCsvScheduler() throws Exception {
        // Only the Optimize job runs, so the status is SolutionFound and no report folder appears.
        batch("-q", "-b", "Optimize", ws_.getPath());
        text_ = read(ws_);
        assertTrue(text_.contains("job-status=\"SolutionFound\""));
        assertFalse(text_.contains("Reports Complete"));
        assertFalse(reports_.exists());

        File conf = tmp_.newFile("config.csv");
        File dir = new File(tmp_.getRoot(), "csvreports");
        // Row c1 runs AccountReports on the copied workspace, in csv format, into dir. Row c2
        // names a missing workspace; only c1 is selected below.
        Files.write(conf.toPath(), ("CONFIG ID,Workspace File,Batch Jobs,Create Reports,Reports Folder,Time Stamp,"
                + "Axioma Data Directory,Asset Map Id,Workspace Date,Report Formats,Alpha Factor Volatility,Add Round Lot Cash\n"
                + "c1," + ws_.getPath() + ",AccountReports,true," + dir.getPath() + ",false,,,,csv,,false\n"
                + "c2,nosuch.xml,,true,,,,,,,,\n").getBytes(StandardCharsets.UTF_8));
        batch("-q", "-csvConfigFile", conf.getPath(), "-useConfigId", "c1");
        List<String> files = Arrays.asList(dir.list());
        // The files are listed in the assertion message so a wrong count shows what was written.
        assertEquals(files.toString(), 4, files.size());
        assertTrue(files.contains("AccountReports__Acct1__Summary.csv"));
        assertEquals(0.051, num(csv(new File(dir, "AccountReports__Acct1__Summary.csv")), "Expected Return", 1), 1e-12);
        // The scheduler also writes the job status back into the workspace file.
        assertTrue(read(ws_).contains("job-status=\"Reports Complete\""));
    }

    /** The account calculator over the assets to report keeps the alpha factor and probability level it is given. */
    @Test
    public void accountCalculatorKeepsAlphaFactorAndProbability() throws Exception {
        WorkspaceReader wsr = new WorkspaceReader();
        wsr.loadWorkspace(ws_.toURI().toURL());
        Workspace ws = wsr.getWorkspace();
        try {
            // The nulls leave the other inputs unset; 20.0 is the alpha factor and 0.01 the
            // probability level that are read back.
            AccountContentCalculator c = new AccountContentCalculator(ws.getAccount("Acct1"), ws.getAccount("Acct1").getAssets(), null,
                    null, null, null, 20.0, 0.01, null);
            assertEquals(20.0, c.getAlphaFactor(), 0);
            assertEquals(0.01, c.getProbabilityLevel(), 0);
        } finally {
            ws.destroy();
        }
    }

    /** BatchProcessor adds console and file appenders to the loggers at every run: they are dropped after it. */
    private static void batch(String... args) {
        // false keeps the run in this JVM, as the class comment states.
        new BatchProcessor(args, false);
        // Drops the appenders this run added, so they do not pile up across runs.
        LogManager.resetConfiguration();
    }

    private Map<String, String[]> csv(String name) throws Exception {
        return csv(new File(reports_, name));
    }

    /** Rows of a report by their first cell (the first row of a name wins). */
    private static Map<String, String[]> csv(File f) throws Exception {
        Map<String, String[]> rows = new HashMap<>();
        for (String line : Files.readAllLines(f.toPath(), StandardCharsets.UTF_8)) {
            // Splits on every comma with no quote handling, so column indices count
            // comma-separated pieces.
            String[] cells = line.split(",");
            // putIfAbsent keeps the first row of each name.
            rows.putIfAbsent(cells[0], cells);
        }
        return rows;
    }

    private static double num(Map<String, String[]> rows, String name, int col) {
        // A missing row name makes get return null, and indexing it then throws
        // NullPointerException.
        return Double.parseDouble(rows.get(name)[col]);
    }

    private static String read(File f) throws Exception {
        return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
    }
}
