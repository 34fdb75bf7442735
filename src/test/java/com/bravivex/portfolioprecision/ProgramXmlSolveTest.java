/*
 * Runs XmlSolve in a child JVM with command-line options and workspace files, and checks its exit
 * code, its console output and the XML it writes. run() merges the child's stdout and stderr into
 * a temporary log and stores the text in out_. block() then pulls the ASSET_REF values of one
 * block out of out_. A test that wants a written solution file reads it into out_ before calling
 * block(), so block() always parses whatever out_ last held. The checks cover strategy limits,
 * exit codes, schema reporting, tax output and round-lot trades.
 */
package com.bravivex.portfolioprecision;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** XmlSolve ends the JVM with its exit code, so each run is a child JVM on the test class path. */
public class ProgramXmlSolveTest {

    /**
     * Relative path, resolved against the current directory, which the child process inherits.
     */
    private static final String WS = "examples/workspace.xml";
    /**
     * Prices of AAA, BBB, CCC, DDD and EEE in that order; each test's ids array uses the same
     * index order.
     */
    private static final double[] PRICES = {50, 40, 25, 80, 20};
    /**
     * Captures the asset name and a plain signed decimal; a value written in exponent notation
     * would not match and would be left out of the map.
     */
    private static final Pattern REF = Pattern.compile("<ASSET_REF name=\"(\\w+)\" value=\"([-0-9.]+)\"/>");

    @Rule
    public TemporaryFolder tmp_ = new TemporaryFolder();

    private String out_;

    /**
     * Starts the child with the same java executable and class path as the test JVM, so it finds
     * XmlSolve and the test resources, then appends the arguments after the main class name.
     */
    private int run(String... args) throws Exception {
        List<String> cmd = new ArrayList<>(Arrays.asList(System.getProperty("java.home") + "/bin/java", "-cp",
                System.getProperty("java.class.path"), XmlSolve.class.getName()));
        cmd.addAll(Arrays.asList(args));
        File log = tmp_.newFile();
        // Sending the output to a file rather than a pipe means a large output cannot block the
        // child while waitFor() waits; the merged streams keep error messages and the status
        // report in one text.
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).redirectOutput(log).start();
        int rc = p.waitFor();
        // Read only after waitFor() returns, so the log is complete.
        out_ = new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8);
        return rc;
    }

    /** Values of the ASSET_REF lines of the block that starts with tag. */
    private Map<String, Double> block(String tag) {
        // Takes the text from the first occurrence of tag up to the first "</" after it; the
        // self-closing ASSET_REF elements end in "/>", so the cut falls at the block's closing
        // tag. A missing tag makes indexOf return -1 and substring throw.
        String b = out_.substring(out_.indexOf(tag), out_.indexOf("</", out_.indexOf(tag)));
        Map<String, Double> m = new HashMap<>();
        for (Matcher mt = REF.matcher(b); mt.find();) {
            // A name that appears twice keeps its last value.
            m.put(mt.group(1), Double.valueOf(mt.group(2)));
        }
        return m;
    }

    /** Solves the example: the currency holdings keep the budget and the strategy's limits. */
    @Test
    public void solvesWorkspaceWithinTheStrategy() throws Exception {
        File sol = new File(tmp_.getRoot(), "sol.xml");
        int rc = run("-t", "-u", "currency", "-s", "examples/substitution.properties", WS, sol.getPath());
        // Passing out_ as the message shows the child's output when the exit code is wrong.
        assertEquals(out_, 0, rc);
        assertTrue(out_, out_.contains("Status              : SolutionFound"));
        // From here on, block() parses the solution file that XmlSolve wrote to its second
        // positional argument.
        out_ = new String(Files.readAllBytes(sol.toPath()), StandardCharsets.UTF_8);
        Map<String, Double> h = block("<HOLDINGS");
        double sum = 0;
        for (double v : h.values()) {
            sum += v;
            assertTrue(v <= 30000 + 1e-3); // MaxAsset 30% of the 100000 portfolio
        }
        assertEquals(100000, sum, 1e-3); // 20000 a stock and 10000 cash, all spent
        assertTrue(h.get("AAA") + h.get("BBB") <= 40000 + 1e-3); // MaxTech 40%
        Map<String, Double> t = block("<TRANSACTIONS");
        double traded = 0;
        for (String a : new String[] {"AAA", "BBB", "CCC", "DDD", "EEE"}) {
            traded += Math.abs(t.get(a));
        }
        assertTrue(traded <= 40000 + 1e-3); // Turnover 40% of the non-cash assets
        // Cash falls by exactly the 10000 it started with, which matches the total of 100000 being
        // fully held in stocks.
        assertEquals(-10000, t.get("CASH"), 1e-3);

        // shares times price give the same holdings, and percent is their share of the total
        assertEquals(0, run("-q", "-d", "6", WS));
        Map<String, Double> shares = block("<HOLDINGS");
        assertEquals(0, run("-q", "-r", "Reb1", "-u", "percent", WS));
        Map<String, Double> pct = block("<HOLDINGS");
        String[] ids = {"AAA", "BBB", "CCC", "DDD", "EEE"};
        for (int i = 0; i < ids.length; i++) {
            // Holdings in currency equal shares times price, for example 400 shares of AAA at 50
            // give 20000.
            assertEquals(h.get(ids[i]), shares.get(ids[i]) * PRICES[i], 1e-2);
            // Percent is currency over the 100000 total times 100, so 20000 becomes 20.
            assertEquals(h.get(ids[i]) / 1000, pct.get(ids[i]), 1e-3);
        }
        assertFalse(out_.contains("Status"));
    }

    /** Exit codes: infeasible 1 with its cause, usage errors 100; -w reports what the schema rejects. */
    @Test
    public void exitCodesAndValidation() throws Exception {
        assertEquals(1, run("examples/infeasible.xml"));
        assertTrue(out_, out_.contains("Infeasible (cause follows)"));
        assertTrue(out_, out_.contains("Constraint Bound Infeasibility"));
        assertEquals(100, run("nosuch.xml"));
        assertEquals(100, run("-s", "nosuch.properties", WS));
        assertEquals(100, run("-q", "-r", "nosuch", WS));
        // -e prints the list of exit codes and succeeds.
        assertEquals(0, run("-e"));
        assertTrue(out_.contains("100: Usage error"));

        File bad = tmp_.newFile("bad.xml");
        // Inserts an unknown BOGUS element before REBALANCINGS; both runs still exit 0, and only
        // the run with -w mentions BOGUS.
        write(bad, new String(Files.readAllBytes(new File(WS).toPath()), StandardCharsets.UTF_8)
                .replace("<REBALANCINGS>", "<BOGUS/><REBALANCINGS>"));
        assertEquals(0, run("-q", "-w", "-l", "error", bad.getPath()));
        assertTrue(out_, out_.contains("BOGUS"));
        assertEquals(0, run("-q", "-l", "error", bad.getPath()));
        assertFalse(out_, out_.contains("BOGUS"));
    }

    /** A taxable account's rebalancing prints the account's own tax rates and its lots. */
    @Test
    public void taxableAccountPrintsItsTaxCode() throws Exception {
        File ws = tmp_.newFile("tax.xml");
        write(ws, new String(Files.readAllBytes(new File(getClass().getResource("/wsxml/rich.xml").toURI()).toPath()),
                StandardCharsets.UTF_8).replace("<ACCOUNT_REF name=\"Acct1\"/><STRATEGY_REF", "<ACCOUNT_REF name=\"Tax1\"/><STRATEGY_REF"));
        int rc = run("-q", ws.getPath());
        assertEquals(out_, 0, rc);
        assertTrue(out_, out_.contains("<RATES short-term-taxrate=\"0.35\" long-term-taxrate=\"0.15\"/>"));
        assertTrue(out_, out_.contains("lot-id=\"L1\" name=\"AAA\" shares=\"100.0000\" acquisition-price=\"40.0000\""));
    }

    /** With -uc, lots of 50 shares round each trade to whole lots and cash takes up what rounding leaves. */
    @Test
    public void roundLotsLeaveTheRemainderInCash() throws Exception {
        File ws = tmp_.newFile("lots.xml");
        write(ws, new String(Files.readAllBytes(new File(WS).toPath()), StandardCharsets.UTF_8)
                .replace("<GROUP group-id=\"Tech\"", "<GROUP group-id=\"Lots\" unit=\"SHARES\"><ASSET_REF name=\"AAA\" weight=\"50\"/>"
                        + "<ASSET_REF name=\"BBB\" weight=\"50\"/><ASSET_REF name=\"CCC\" weight=\"50\"/><ASSET_REF name=\"DDD\" weight=\"50\"/>"
                        + "<ASSET_REF name=\"EEE\" weight=\"50\"/></GROUP><GROUP group-id=\"Tech\"")
                .replace("risk-model=\"RM\"/>", "risk-model=\"RM\" lot-size-group=\"Lots\" lot-size-value=\"0\"/>"));
        assertEquals(out_, 0, run("-uc", "-u", "currency", ws.getPath()));
        Map<String, Double> h = block("<HOLDINGS");
        String[] ids = {"AAA", "BBB", "CCC", "DDD", "EEE"};
        // Starting currency values per asset; they sum to 90000, and cash holds the rest of the
        // 100000.
        double[] initial = {20000, 20000, 20000, 20000, 10000};
        double stocks = 0;
        for (int i = 0; i < ids.length; i++) {
            // Number of lots traded: for example, AAA growing from 20000 to 25000 at a price of 50
            // is 5000 / 2500 = 2 lots, which must be whole.
            double lots = (h.get(ids[i]) - initial[i]) / (50 * PRICES[i]);
            assertEquals(Math.rint(lots), lots, 1e-9);
            stocks += h.get(ids[i]);
        }
        assertTrue(out_, h.containsKey("CASH") && h.get("CASH") > 0);
        assertEquals(100000, stocks + h.get("CASH"), 1e-3);
    }

    private static void write(File f, String s) throws IOException {
        Files.write(f.toPath(), s.getBytes(StandardCharsets.UTF_8));
    }
}
