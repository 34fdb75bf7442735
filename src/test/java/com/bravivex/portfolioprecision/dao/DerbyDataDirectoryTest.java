/*
 * Builds a throwaway data directory for two consecutive days once per class and checks three
 * consumers of it: the workspace factory, the example workspace under XmlSolve and BatchProcessor,
 * and a request for a day the directory lacks. The workspace helper opens a factory on that
 * directory for one day, optionally adding price returns measured up to today. benchmarkRisk
 * recomputes DEMO5's risk from the loaded exposures, specific risks and the covariance table,
 * giving a hand figure to compare with the library's analytics and report. The example tests share
 * a rewritten copy of the example XML dated yesterday whose reports go to the temporary folder.
 */
package com.bravivex.portfolioprecision.dao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.bravivex.portfolioprecision.Analytics;
import com.bravivex.portfolioprecision.Asset;
import com.bravivex.portfolioprecision.Group;
import com.bravivex.portfolioprecision.Workspace;
import com.bravivex.portfolioprecision.XmlSolve;
import com.bravivex.portfolioprecision.dao.util.DbWorkspaceFactory;
import com.bravivex.portfolioprecision.job.BatchProcessor;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.LogManager;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The Derby data directory jobs on the data DerbyDataDirectoryGenerator writes for yesterday and today:
 * DbWorkspaceFactory, examples/derby-workspace.xml under XmlSolve and BatchProcessor, and a missing date.
 */
public class DerbyDataDirectoryTest {

    /**
     * A class rule, not a per-test rule, because the data made once in generate must outlive every
     * test; a per-test folder would be deleted after the first test.
     */
    @ClassRule
    public static final TemporaryFolder TMP = new TemporaryFolder();

    /**
     * BASIC_ISO_DATE gives yyyyMMdd, so 2024-01-02 becomes "20240102", the form of both the
     * generator's day arguments and the example's date attribute.
     */
    private static final DateTimeFormatter DAY = DateTimeFormatter.BASIC_ISO_DATE;
    /**
     * Read once at class load, and both days derive from it, so the generated data and every test
     * agree even if the run crosses midnight.
     */
    private static final LocalDate TODAY = LocalDate.now();
    private static final LocalDate YESTERDAY = TODAY.minusDays(1);
    private static final String[] IDS = {"DEMO00001", "DEMO00002", "DEMO00003", "DEMO00004", "DEMO00005"};
    /** The factor covariances the generator writes. */
    private static final double[][] COV = {{0.0324, 0.0018}, {0.0018, 0.0049}};
    /**
     * Captures the name and value of each asset reference the solver prints; the value class
     * allows a sign and a decimal point but no exponent.
     */
    private static final Pattern REF = Pattern.compile("<ASSET_REF name=\"(\\w+)\" value=\"([-0-9.]+)\"/>");

    private static File dir_;

    @BeforeClass
    public static void generate() throws Exception {
        dir_ = TMP.newFolder("data");
        DerbyDataDirectoryGenerator.generate(dir_, DAY.format(YESTERDAY), DAY.format(TODAY));
    }

    private static Date date(LocalDate day) {
        // The factory takes java.util.Date, so the day is turned into local midnight in the system
        // time zone.
        return Date.from(day.atStartOfDay(ZoneId.systemDefault()).toInstant());
    }

    private static Workspace workspace(String name, LocalDate day, boolean cumReturns) throws Exception {
        DbWorkspaceFactory factory = new DbWorkspaceFactory(dir_.getPath() + File.separator);
        factory.addRiskModel("DEMO-RM");
        factory.addBenchmark("DEMO5");
        factory.setIncludeClassifications(true);
        if (cumReturns) {
            // Only yesterday's workspace asks for this; with the end date set to today it yields
            // the Next Period Price and Period Return groups the first test checks.
            factory.addAssetCumReturns(AssetReturnStrategy.PRICE_RETURN, date(TODAY), "Price");
        }
        return factory.createWorkspace(name, "", date(day));
    }

    /** Total risk of DEMO5 by hand: exposures and specific risks of the workspace, the generator's covariances. */
    private static double benchmarkRisk(Workspace ws) {
        // Benchmark exposures to the two factors, indexed like the rows and columns of COV.
        double[] x = new double[2];
        double specific = 0;
        for (String id : IDS) {
            Asset a = ws.getAsset(id);
            // DEMO5's composition is a percent, so 25 becomes a holding of 0.25.
            double h = ws.getGroup("DEMO5").getComposition(a) / 100;
            x[0] += h * ws.getGroup("DEMO-RM.Global Market").getComposition(a);
            x[1] += h * ws.getGroup("DEMO-RM.Value").getComposition(a);
            // Specific variance adds only squared terms, taking each asset's specific risk as
            // independent of the others.
            specific += Math.pow(h * ws.getGroup("DEMO-RM.Specific Risk").getComposition(a), 2);
        }
        double var = specific;
        for (int i = 0; i < 2; i++) {
            for (int j = 0; j < 2; j++) {
                // Adds x'COV x; with x = (1.0, 0.5) this is 0.0324 + 2 * 0.5 * 0.0018 + 0.25 *
                // 0.0049 = 0.035425.
                var += x[i] * COV[i][j] * x[j];
            }
        }
        return Math.sqrt(var);
    }

    /**
     * DbWorkspaceFactory: the benchmark holds the US dollar cap weights, its risk is sqrt(h'Qh + specific),
     * and yesterday's next-period prices and period returns come from today's prices.
     */
    @Test
    public void factoryBuildsWorkspaceFromDirectory() throws Exception {
        Workspace ws = workspace("DerbyYesterday", YESTERDAY, true);
        // Today's workspace is built only to read the prices that yesterday's next-period figures
        // must match.
        Workspace next = workspace("DerbyToday", TODAY, false);
        try {
            assertEquals(7, ws.getAssets().size()); // five stocks and the USD and EUR cash
            Group price = ws.getGroup("Price");
            Group cap = ws.getGroup("Market Cap"); // in US dollars
            // Total capitalisation of the five stocks only; the two cash assets are left out.
            double total = 0;
            for (String id : IDS) {
                total += cap.getComposition(ws.getAsset(id));
            }
            for (String id : IDS) {
                Asset a = ws.getAsset(id);
                // Each benchmark weight is the stock's share of total cap in percent: caps of 30,
                // 20, 20, 20 and 10 give the first stock 30.
                assertEquals(100 * cap.getComposition(a) / total, ws.getGroup("DEMO5").getComposition(a), 1e-9);
                double nextPrice = next.getGroup("Price").getComposition(next.getAsset(id));
                assertEquals(nextPrice, ws.getGroup("Next Period Price").getComposition(a), 1e-9);
                // A price of 50 today after 50 yesterday gives 0; a move from 50 to 51 gives 51 /
                // 50 - 1 = 0.02.
                assertEquals(nextPrice / price.getComposition(a) - 1, ws.getGroup("Period Return").getComposition(a), 1e-12);
            }
            // The library's total risk of DEMO5 against DEMO-RM, priced by the Price group, must
            // match the hand figure to 1e-12.
            assertEquals(benchmarkRisk(ws), new Analytics(price).computeTotalRisk(ws.getRiskModel("DEMO-RM"),
                    ws.getGroup("DEMO5"), 1), 1e-12);
            assertEquals(3, ws.getGroup("Technology-S").getAssets().size());
        } finally {
            // Destroyed in finally so both workspaces are released even when an assertion fails.
            ws.destroy();
            next.destroy();
        }
    }

    private File exampleCopy() throws Exception {
        // Read relative to the working directory, so the test must run from the project root.
        String xml = new String(Files.readAllBytes(new File("examples/derby-workspace.xml").toPath()), StandardCharsets.UTF_8);
        File ws = TMP.newFile();
        // Two text swaps: the fixed example date becomes yesterday so the generated data is used,
        // and the reports path moves into the temporary folder; a string that is not found is left
        // as it was.
        Files.write(ws.toPath(), xml.replace("date=\"20240102\"", "date=\"" + DAY.format(YESTERDAY) + "\"")
                .replace("target/reports-derby", new File(TMP.getRoot(), "reports").getPath()).getBytes(StandardCharsets.UTF_8));
        return ws;
    }

    /**
     * examples/derby-workspace.xml: XmlSolve (a child JVM, as it ends the JVM) solves it within the 20% bound;
     * BatchProcessor with -date MOST_RECENT_DATE runs it on today's data and reports DEMO5's risk.
     */
    @Test
    public void exampleSolvesAndRunsOnMostRecentDate() throws Exception {
        File ws = exampleCopy();
        File props = TMP.newFile();
        // Backslashes become forward slashes because a properties file treats a backslash as an
        // escape; the value ends in a slash.
        Files.write(props.toPath(), ("AxiomaDataDir=" + dir_.getPath().replace('\\', '/') + "/\n").getBytes(StandardCharsets.UTF_8));
        // A fresh JVM with the same java binary and class path, so XmlSolve's exit does not end
        // the test JVM.
        List<String> cmd = List.of(System.getProperty("java.home") + "/bin/java", "-cp",
                System.getProperty("java.class.path"), XmlSolve.class.getName(), "-u", "percent", "-s", props.getPath(), ws.getPath());
        File log = TMP.newFile();
        // Standard error is merged into the log so the checks below see everything the child
        // printed.
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).redirectOutput(log).start();
        assertEquals(0, p.waitFor());
        String out = new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8);
        // The whole output is the failure message, so a failed solve shows its log.
        assertTrue(out, out.contains("Status              : SolutionFound"));
        double sum = 0;
        for (Matcher m = REF.matcher(out); m.find();) {
            double pct = Double.parseDouble(m.group(2));
            // Cash references, named with a CSH prefix, are exempt from the 20 percent bound; the
            // rest may exceed it by 1e-3 at most.
            assertTrue(m.group(1), m.group(1).startsWith("CSH") || pct <= 20 + 1e-3);
            sum += pct;
        }
        // All references, cash included, must add up to the whole portfolio.
        assertEquals(100, sum, 1e-3);

        // MOST_RECENT_DATE makes the run use today's data and rewrite the workspace file with that
        // date and its job status.
        new BatchProcessor(new String[] {"-q", "-a", "-r", "-axiomaDataDir", dir_.getPath(), "-date", "MOST_RECENT_DATE",
            ws.getPath()}, false);
        // Resets log4j so the logging the batch run set up does not carry into later tests.
        LogManager.resetConfiguration();
        String xml = new String(Files.readAllBytes(ws.toPath()), StandardCharsets.UTF_8);
        assertTrue(xml.contains("date=\"" + DAY.format(TODAY) + "\""));
        assertTrue(xml.contains("job-status=\"SolutionFound\""));
        double reported = Double.NaN;
        // The last Benchmark Risk line wins; if none is found reported stays NaN and the
        // comparison below fails.
        for (String line : Files.readAllLines(new File(TMP.getRoot(), "reports/Optimize__Reb1__Initial Vs. Final Portfolio Summary.csv").toPath())) {
            if (line.startsWith("Benchmark Risk,")) {
                reported = Double.parseDouble(line.split(",")[1]);
            }
        }
        // A separate workspace on today gives the expected figure from the same data the batch run
        // used.
        Workspace today = workspace("DerbyReport", TODAY, false);
        try {
            assertEquals(benchmarkRisk(today), reported, 1e-12);
        } finally {
            today.destroy();
        }
    }

    /**
     * A date the directory lacks: BatchProcessor tries it once, reports the index provider's error and leaves the
     * workspace file as it was.
     */
    @Test
    public void missingDateIsReported() throws Exception {
        File ws = exampleCopy();
        byte[] before = Files.readAllBytes(ws.toPath());
        // Kept so standard error can be restored in finally whatever the batch run does.
        PrintStream err = System.err;
        ByteArrayOutputStream captured = new ByteArrayOutputStream();
        System.setErr(new PrintStream(captured, true, "UTF-8"));
        try {
            new BatchProcessor(new String[] {"-q", "-a", "-axiomaDataDir", dir_.getPath(), "-date",
                TODAY.plusDays(1).format(DateTimeFormatter.ofPattern("MM/dd/yyyy")), ws.getPath()}, false);
        } finally {
            System.setErr(err);
            LogManager.resetConfiguration();
        }
        // Exact equality: the captured error output must be this message alone, with no line break
        // or other text.
        assertEquals("Benchmark name index map doesnt have a value for the specified date", captured.toString("UTF-8"));
        // The workspace file must be byte-for-byte unchanged after the failed run.
        assertTrue(Arrays.equals(before, Files.readAllBytes(ws.toPath())));
        // tried once: one backup of the workspace, taken before the load
        assertEquals(1, TMP.getRoot().list((d, n) -> n.endsWith("__" + ws.getName())).length);
    }
}
