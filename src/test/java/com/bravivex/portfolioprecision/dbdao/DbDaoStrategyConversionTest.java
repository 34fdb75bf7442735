/*
 * Tests strategies saved through the database writer and read back through the database master
 * provider. load builds a workspace file for P1 on 2024-01-02 with a comma-separated list of
 * strategies and loads it; xml serialises the strategy named Rich so two loads can be compared as
 * text. The round-trip test loads a strategy from an XML resource, saves it, destroys that
 * workspace and loads again with Rich in the list before solving it. The other tests insert a raw
 * JSON strategy row, or strip the risk model reference from the workspace file, before loading.
 */
package com.bravivex.portfolioprecision.dbdao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.bravivex.portfolioprecision.Workspace;
import com.bravivex.portfolioprecision.dbdao.helper.DatabaseUtilsHelper;
import com.bravivex.portfolioprecision.io.ProcessingInfo;
import com.bravivex.portfolioprecision.io.dao.xml.XmlStrategyDAO;
import com.bravivex.portfolioprecision.io.xml.WorkspaceWriter;
import com.bravivex.portfolioprecision.modelutils.strategy.GenericConstraintOutputRO;
import com.bravivex.portfolioprecision.modelutils.strategy.SolverUtils;
import com.bravivex.portfolioprecision.optimization.Rebalancing;
import com.bravivex.portfolioprecision.optimization.RebalancingBase;
import com.bravivex.portfolioprecision.optimization.RebalancingSolution;
import com.bravivex.portfolioprecision.optimization.objectives.MarketImpactTerm;
import com.bravivex.portfolioprecision.optimization.objectives.MarketImpactType;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Strategies to and from the data controller's key/value form, and the constraint output of a solution. */
public class DbDaoStrategyConversionTest {

    @Rule
    public TemporaryFolder tmp_ = new TemporaryFolder();

    @Before
    public void server() throws Exception {
        DbDaoTestDb.require();
    }

    /**
     * The reports path "r" is relative; strategies is a comma-separated list of names to load.
     */
    private Workspace load(String strategies) throws Exception {
        return DbDaoTestDb.load(DbDaoTestDb.workspace(tmp_.getRoot(), "dao", "DatabaseMasterProviderDAO", "conn",
                "Database Connection", "date", "20240102", "account", "P1", "strategy", strategies, "reports", "r"));
    }

    private static String xml(Workspace ws) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        WorkspaceWriter.writeStrategy(ws.getStrategy("Rich"), out);
        return out.toString("UTF-8");
    }

    /**
     * A strategy of many kinds of parts, saved and loaded back, writes the same XML; solved, its constraint output
     * gives the budget, the AAA trade in shares at its bound of 5 shares and AAA's percent of the budget under its cap.
     */
    @Test
    public void roundTripAndConstraintOutput() throws Exception {
        Workspace ws = load("S1");
        String before;
        try {
            Properties p = new Properties();
            p.setProperty("url", getClass().getResource("/dbdao/rich-strategy.xml").toString());
            // Reads the strategy from the url property and adds it to the open workspace, ready to
            // be saved.
            new XmlStrategyDAO().process(p, ws, new ProcessingInfo());
            // The XML is captured before saving, as the baseline the reloaded strategy must
            // reproduce.
            before = xml(ws);
            DatabaseUtilsHelper.getDatabaseWriterUtils().saveStrategy(DbDaoTestDb.connection(), ws.getStrategy("Rich"), true,
                    false);
        } finally {
            // The first workspace is destroyed before the reload, so the second load reads Rich
            // from the database and not from memory.
            ws.destroy();
        }
        ws = load("S1,Rich");
        try {
            // Compared as whole strings, so any change in order or formatting of the written XML
            // fails the test.
            assertEquals(before, xml(ws));

            Rebalancing reb = new Rebalancing(ws, ws.getAccount("P1"), "Rich", null, ws.getDate());
            reb.setRiskModel(ws.getRiskModel("M"));
            reb.setStrategy(ws.getStrategy("Rich"));
            assertEquals(RebalancingBase.Status.SolutionFound, reb.solve());
            RebalancingSolution sol = reb.getSolution();
            sol.evaluate();
            // Rows keyed by constraint name; a repeated name would keep only the last row.
            Map<String, GenericConstraintOutputRO> rows = new HashMap<>();
            for (GenericConstraintOutputRO ro : SolverUtils.populateOutputConstraints(reb, sol, null)) {
                rows.put(ro.getName(), ro);
            }
            assertEquals(2100, rows.get("Budget").getFinalValue(), 1e-6);
            // Only the first selection row is read; the test expects it to be AAA.
            GenericConstraintOutputRO aaa = rows.get("Trade").getSelectionData().iterator().next();
            assertEquals("AAA", aaa.getName());
            // the minimum-variance sale of AAA is more than the 5 shares allowed, so the trade stops at -5
            assertTrue(100 - DbDaoTestDb.minVarianceWeightOfAAA() * 2100 / 10 > 5);
            assertEquals(-5, aaa.getFinalValue(), 1e-6);
            assertEquals(95, sol.getFinalHoldings().getShares(ws.getAsset("AAA")), 1e-6);
            assertEquals(-5, aaa.getAppliedMin(), 1e-9);
            assertEquals(5, aaa.getAppliedMax(), 1e-9);
            GenericConstraintOutputRO cap = rows.get("Cap").getSelectionData().iterator().next();
            assertEquals("AAA", cap.getName());
            // 95 shares at 10 are 950, which is 950 * 100 / 2100, about 45.24 percent of the
            // budget, below the cap of 80.
            assertEquals(95 * 10 * 100 / 2100.0, cap.getFinalValue(), 1e-6);
            assertEquals(80, cap.getAppliedMax(), 1e-9);
        } finally {
            ws.destroy();
        }
    }

    /** A stored market impact term without a market-impact-type is loaded with the QUADRATIC default. */
    @Test
    public void marketImpactTermWithoutTypeKeepsTheDefault() throws Exception {
        // ON CONFLICT DO NOTHING keeps any row already named MI, so a rerun on the same database
        // leaves the first stored body in place.
        try (Connection c = DbDaoTestDb.jdbc(); PreparedStatement st = c.prepareStatement(
                "INSERT INTO dc_strategy (name, body) VALUES ('MI', ?) ON CONFLICT (name) DO NOTHING")) {
            // The objective term has empty properties, so no market-impact-type is stored.
            st.setString(1, "{\"name\":\"MI\",\"date\":\"2024-01-02\",\"options\":{},\"localUniverse\":{\"entries\":[]},"
                    + "\"objectiveTerms\":[{\"name\":\"Impact\",\"type\":\"MARKET_IMPACT\",\"properties\":{}}],"
                    + "\"objectives\":[],\"constraints\":[]}");
            st.executeUpdate();
        }
        Workspace ws = load("MI");
        try {
            assertEquals(MarketImpactType.QUADRATIC, ((MarketImpactTerm) ws.getStrategy("MI").getObjectiveTerm("Impact")).getType());
        } finally {
            ws.destroy();
        }
    }

    /** A risk model that strategy S1 names but the workspace does not load is loaded from the data source. */
    @Test
    public void strategyLoadsItsMissingRiskModel() throws Exception {
        File f = DbDaoTestDb.workspace(tmp_.getRoot(), "dao", "DatabaseMasterProviderDAO", "conn", "Database Connection",
                "date", "20240102", "account", "P1", "strategy", "S1", "reports", "r");
        String xml = new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
        // Both the riskmodel-id property and the risk-model attribute are removed, so only
        // strategy S1 still names M; a string that is not found is left as it was.
        Files.write(f.toPath(), xml.replace("<PROPERTY name=\"riskmodel-id\" value=\"M\"/>", "").replace(" risk-model=\"M\"", "")
                .getBytes(StandardCharsets.UTF_8));
        Workspace ws = DbDaoTestDb.load(f);
        try {
            assertNotNull(ws.getRiskModel("M"));
        } finally {
            ws.destroy();
        }
    }
}
