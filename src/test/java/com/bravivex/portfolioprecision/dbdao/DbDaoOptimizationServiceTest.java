/*
 * Runs the optimization service against the test database, once through the example program and
 * once by calling the solver directly. Before each test the database is required and a direct data
 * controller is opened; the tests use it to check what was saved back. The first test captures the
 * JSON the example prints, compares holdings with the minimum-variance split of the 2100 USD
 * budget and checks that risk, budget and summary figures agree. The second builds the input JSON
 * by hand, turns the solver's result into a JSON tree and checks the path where the strategy
 * cannot be met.
 */
package com.bravivex.portfolioprecision.dbdao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.axioma.datalayer.ro.optimization.OptimizationInputRO;
import com.axioma.idatacontroller.IDataController;
import com.axioma.model.task.TaskType;
import com.bravivex.portfolioprecision.dbdao.manager.DataControllerManager;
import com.bravivex.portfolioprecision.examples.OptimizationServiceExample;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.joda.time.LocalDate;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** OptimizationSolver.optimize with the controller its host hands it. */
public class DbDaoOptimizationServiceTest {

    @Rule
    public TemporaryFolder tmp_ = new TemporaryFolder();

    private IDataController dc_;

    @Before
    public void server() throws Exception {
        DbDaoTestDb.require();
        // A direct controller on the test database with the given type, schema and credentials.
        dc_ = DataControllerManager.getDirectDataController(DbDaoTestDb.HOST, DbDaoTestDb.PORT, "postgresql", DbDaoTestDb.DB,
                "axioma", "analyst", "secret", false);
    }

    /**
     * Returns the first element whose key holds the value; a missing entry throws AssertionError
     * naming the value and the array, so the test fails at that point.
     */
    private static JsonObject find(JsonElement array, String key, String value) {
        for (JsonElement e : array.getAsJsonArray()) {
            if (e.getAsJsonObject().get(key).getAsString().equals(value)) {
                return e.getAsJsonObject();
            }
        }
        throw new AssertionError(value + " not in " + array);
    }

    /**
     * The example rebalances P1 with S1: minimum-variance holdings, objective, budget and risk figures in the output;
     * the final portfolio and the optimization task are saved back.
     */
    @Test
    public void exampleOptimizesAndSavesBack() throws Exception {
        PrintStream out = System.out;
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        // Standard output is swapped for a UTF-8 buffer and restored in finally, even if the
        // example throws.
        System.setOut(new PrintStream(buf, true, "UTF-8"));
        try {
            OptimizationServiceExample.main(new String[] {DbDaoTestDb.HOST, DbDaoTestDb.PORT, DbDaoTestDb.DB});
        } finally {
            System.setOut(out);
        }
        String printed = buf.toString("UTF-8");
        // Anything printed before the first brace is skipped; the rest must parse as one JSON
        // object.
        JsonObject o = JsonParser.parseString(printed.substring(printed.indexOf('{'))).getAsJsonObject();
        assertEquals("SolutionFound", o.get("status").getAsString());
        JsonObject h = o.getAsJsonObject("finalPortfolio").getAsJsonObject("holdings").getAsJsonObject("values");
        double w = DbDaoTestDb.minVarianceWeightOfAAA();
        // The fraction w of 2100 at AAA's price of 10 gives shares: w = 0.6 gives 126; the rest
        // buys BBB at 22, so 0.4 gives about 38.18.
        assertEquals(w * 2100 / 10, h.get("AAA").getAsDouble(), 1e-3);
        assertEquals((1 - w) * 2100 / 22, h.get("BBB").getAsDouble(), 1e-3);
        assertEquals(2100, find(o.get("constraints"), "name", "Budget").get("finalValue").getAsDouble(), 1e-6);
        double variance = find(o.get("objectives"), "name", "Risk").get("finalValue").getAsDouble();
        JsonElement summary = o.getAsJsonObject("tradeAnalytics").get("summary");
        // The Risk objective reports a variance, so the summary's Total Risk must be its square
        // root.
        assertEquals(Math.sqrt(variance), find(summary, "label", "Total Risk").get("finalValue").getAsDouble(), 1e-9);
        assertFalse(o.has("errors"));

        // The saved portfolio's holdings are keyed by asset objects, so AAA is fetched from the
        // controller before the lookup.
        assertEquals(w * 2100 / 10, (Double) dc_.getPortfolio("P1-Rebalanced", new LocalDate(2024, 1, 2)).getHoldings()
                .get(dc_.getAsset("AAA")), 1e-3);
        // The saved task's name joins portfolio, strategy and date.
        assertTrue(dc_.taskExists("P1-S1-2024-01-02", TaskType.OPTIMIZATION));
    }

    /**
     * A strategy from a file that cannot hold: no solution, its cause in the output, no portfolio saved, the
     * workspace written to a plain file path.
     */
    @Test
    public void strategyFileThatCannotHold() throws Exception {
        // Allowing special floating-point values keeps Gson from throwing if the result holds NaN
        // or an infinite number.
        Gson gson = new GsonBuilder().serializeSpecialFloatingPointValues().create();
        File ws = new File(tmp_.getRoot(), "capped.xml");
        // Single-quoted JSON parses because Gson's fromJson reads leniently; the strategy path is
        // the URL of a classpath resource.
        String input = "{'portfolioName':'P1','date':'2024-01-02','baseCurrencyCode':'USD','strategyFilePath':'"
                + getClass().getResource("/dbdao/infeasible-strategy.xml") + "','rebalancingDefaults':{'riskModelName':'M'},"
                + "'outputOptions':{'returnDetailedOutput':true,'finalPortfolioName':'P1-Capped','workspaceFileURL':'"
                + ws.getPath() + "'}}";
        JsonObject o = gson.toJsonTree(new OptimizationSolver(dc_).optimize(gson.fromJson(input, OptimizationInputRO.class)))
                .getAsJsonObject();
        assertEquals("NoSolutionFound", o.get("status").getAsString());
        String cause = o.getAsJsonObject("infeasibility").getAsJsonObject("cause1").get("name").getAsString();
        // Either constraint may be reported as the first cause.
        assertTrue(cause, cause.equals("Budget") || cause.equals("Cap"));
        assertFalse(o.has("finalPortfolio"));
        // With no solution, the name asked for as the final portfolio must not exist in the
        // database.
        assertFalse(dc_.portfolioExists("P1-Capped"));
        assertFalse(o.has("errors"));
        // The workspace is still written to the plain path, and it holds the strategy taken from
        // the file.
        assertTrue(new String(Files.readAllBytes(ws.toPath()), StandardCharsets.UTF_8).contains("strategy-id=\"Capped\""));
    }
}
