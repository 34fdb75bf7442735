/*
 * Loads workspaces whose parts are supplied by XML fragment DAOs rather than written inline. The
 * first test splits rich.xml into one fragment file per element, reloads it through daos.xml with
 * ${dir} pointing at those files, and compares the rewritten text. The second test builds a
 * workspace string whose DAO elements come from dao(), which writes each fragment to <cls>.xml in
 * the temporary folder. load() then reads it the way XmlSolve does. Two smaller tests cover date
 * parameters in the example workspace and in urls.
 */
package com.bravivex.portfolioprecision.io.xml;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.bravivex.portfolioprecision.Asset;
import com.bravivex.portfolioprecision.License;
import com.bravivex.portfolioprecision.Workspace;
import com.bravivex.portfolioprecision.io.ProcessingInfo;
import com.bravivex.portfolioprecision.io.dao.DAOParameters;
import com.bravivex.portfolioprecision.io.dao.xml.XmlSimpleStrategyDAO;
import com.bravivex.portfolioprecision.optimization.ComplianceAccount;
import com.bravivex.portfolioprecision.optimization.Rebalancing;
import com.bravivex.portfolioprecision.optimization.Strategy;
import com.bravivex.portfolioprecision.optimization.constraints.ConstraintProperties.Property;
import com.bravivex.utilities.xml.Encode;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.Properties;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.xml.sax.SAXException;

public class WorkspaceXmlDaoTest {

    @Rule
    public TemporaryFolder tmp_ = new TemporaryFolder();

    /**
     * The workspace namespace as an attribute, with its leading space; dao() and load() insert it
     * into root elements.
     */
    private static final String NS = " xmlns=\"http://bravivex.com/portfolioprecision\"";

    /**
     * Lets the lambdas below throw IOException, which a standard functional interface would not
     * allow.
     */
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
        // Each fragment is stored as <id>.xml in the temporary folder, so the ids must match the
        // file names the urls in daos.xml expect under ${dir}.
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
        // The data section is written by hand: four master assets, with CASH as the only cash
        // asset.
        Files.write(new File(dir, "data.xml").toPath(), ("<DATA xmlns=\"http://bravivex.com/portfolioprecision\"><MASTER>"
                + "<ASSET asset-id=\"AAA\"/><ASSET asset-id=\"BBB\"/><ASSET asset-id=\"CCC\"/><ASSET asset-id=\"CASH\"/>"
                + "</MASTER><CASH_ASSETS><ASSET_REF name=\"CASH\"/></CASH_ASSETS></DATA>").getBytes(StandardCharsets.UTF_8));
        // The original is written with references on and the DAO-loaded workspace with them off;
        // the two texts must still agree.
        String expected = write(ws, true);
        ws.destroy();

        wsr = new WorkspaceReader();
        ProcessingInfo pi = new ProcessingInfo();
        Properties params = new Properties();
        // As a file URI, it fills ${dir} in the urls of daos.xml.
        params.setProperty("dir", dir.toURI().toString());
        wsr.loadWorkspace(getClass().getResource("/wsxml/daos.xml"), pi, params);
        // The log message is the failure text, so the reader's complaints show when errors is not
        // 0.
        assertEquals(pi.getLogMessage(), 0, pi.getErrors());
        String actual = write(wsr.getWorkspace(), false);
        wsr.getWorkspace().destroy();
        String end = "<REBALANCINGS";
        // Only the text before the first <REBALANCINGS is compared. If either text lacks that tag,
        // indexOf gives -1 and substring throws.
        assertEquals(expected.substring(0, expected.indexOf(end)), actual.substring(0, actual.indexOf(end)));
    }

    /**
     * The other fragment DAOs, each named by a DAO element of a workspace read as XmlSolve reads it: a set, a shortfall
     * and an alpha uncertainty model, diff data, an account group, constraints of a strategy and of a compliance
     * account, a rebalancing. A strategy template adds nothing to the workspace; a risk uncertainty model ends at the
     * licence check.
     */
    @Test
    public void loadsThroughOtherFragmentDaos() throws Exception {
        // Constraint H caps each asset of MASTER at 60 percent. It is reused in template strategy
        // T and in both Constraints fragments.
        String limit = "<CONSTRAINTS><LIMIT_HOLDING constraint-id=\"H\" scope=\"ASSET\" unit=\"PERCENT\" max=\"60\">"
                + "<SET_REF name=\"MASTER\"/></LIMIT_HOLDING></CONSTRAINTS>";
        // Each dao() call writes its fragment file while this string is built, before load()
        // writes ws.xml. Both Constraints calls write Constraints.xml, and the second overwrites
        // the first; this only works because both write the same limit text.
        Workspace ws = load("<DATA><MASTER><ASSET asset-id=\"A\"/><ASSET asset-id=\"B\"/></MASTER><GROUPS><GROUP "
                + "group-id=\"G\" unit=\"NUMBER\"><ASSET_REF name=\"A\" weight=\"1\"/></GROUP></GROUPS><SETS>"
                + dao("DAO_SET", "AssetSet", "<SET set-id=\"P\"><ASSET_REF name=\"B\" action=\"include\"/></SET>")
                + "</SETS><GS_SHORTFALL_MODELS>" + dao("DAO_GS_SHORTFALL_MODEL", "GoldmanSachsShortfallModel",
                        "<GS_SHORTFALL_MODEL gss-id=\"GS\"><ASSET_REF name=\"A\" cipher-data=\"x\" checksum=\"7\"/></GS_SHORTFALL_MODEL>")
                + "</GS_SHORTFALL_MODELS><ALPHA_UNCERTAINTY_MODELS>" + dao("ALPHA_UNCERTAINTY_DAO", "AlphaUncertaintyModel",
                        "<ALPHA_UNCERTAINTY_MODEL alpha-uncertainty-model-id=\"AU\" unit=\"NUMBER\"><DEFAULT uncertainty=\"0.1\"/>"
                        + "<ASSET_REF name=\"A\" uncertainty=\"0.2\"/></ALPHA_UNCERTAINTY_MODEL>")
                + "</ALPHA_UNCERTAINTY_MODELS></DATA>"
                + dao("DAO_DATA", "DiffData", "<DIFF_DATA><GROUP_REF name=\"G\" asset-ref=\"B\" value=\"3\"/></DIFF_DATA>")
                + "<ACCOUNTS><ACCOUNT account-id=\"Acct\"><HOLDINGS><ASSET_REF name=\"A\" value=\"10\"/></HOLDINGS><COMPLIANCE/>"
                + "</ACCOUNT></ACCOUNTS><ACCOUNT_GROUPS>" + dao("DAO_ACCOUNT_GROUP", "AccountGroup",
                        "<ACCOUNT_GROUP account-group-id=\"AG\"><ACCOUNT_REF name=\"Acct\" weight=\"2\"/></ACCOUNT_GROUP>")
                + "</ACCOUNT_GROUPS><STRATEGIES><STRATEGY strategy-id=\"S\"/>"
                + dao("DAO_STRATEGY", "SimpleStrategy", "<STRATEGY strategy-id=\"T\">" + limit + "</STRATEGY>") + "</STRATEGIES>"
                + dao("DAO_DATA", "Constraints", limit, "strategy-id", "S") + dao("DAO_DATA", "Constraints", limit, "account-id", "Acct")
                + dao("DAO_DATA", "Rebalancing", "<REBALANCING rebalancing-id=\"R\"><ACCOUNT_REF name=\"Acct\"/><STRATEGY_REF name=\"S\"/></REBALANCING>"));
        Asset a = ws.getAsset("A");
        Asset b = ws.getAsset("B");
        assertEquals(Collections.singleton(b), ws.getAssetSet("P").getAssets());
        assertEquals(7, ws.getGoldmanSachsShortfallModel("GS").getShortfallInfo(a).getCheckSum());
        assertEquals(0.2, ws.getAlphaUncertaintyModel("AU").getUncertainty(a), 0);
        // B has no entry of its own, so it falls back to the DEFAULT uncertainty of 0.1.
        assertEquals(0.1, ws.getAlphaUncertaintyModel("AU").getUncertainty(b), 0);
        // G lists only A, but the diff data sets B's composition in G to 3.
        assertEquals(3, ws.getGroup("G").getComposition(b), 0);
        // Acct holds 10 of A and has weight 2 in AG: 2 × 10 = 20.
        assertEquals(20, ws.getAccountGroup("AG").getShares(a), 0);
        Strategy s = ws.getStrategy("S");
        ComplianceAccount acct = (ComplianceAccount) ws.getAccount("Acct");
        // getProperty returns an object, so 60.0 is boxed and compared with equals.
        assertEquals(60.0, s.getConstraint("H").getProperties().getProperty(Property.MAX));
        assertEquals(60.0, acct.getConstraint("H").getProperties().getProperty(Property.MAX));
        Rebalancing r = ws.getRebalancing("R");
        // The references in the rebalancing fragment resolve to the very objects loaded for Acct
        // and S.
        assertSame(acct, r.getAccount());
        assertSame(s, r.getStrategy());
        // The strategy-template DAO adds no strategy T to the workspace.
        assertNull(ws.getStrategy("T"));
        ws.destroy();
        XmlSimpleStrategyDAO template = new XmlSimpleStrategyDAO();
        // SimpleStrategy.xml was written by dao() above and is still in the temporary folder; the
        // template reads it directly.
        try (InputStream in = Files.newInputStream(new File(tmp_.getRoot(), "SimpleStrategy.xml").toPath())) {
            template.process(in, true);
        }
        assertEquals("T", template.getStrategyId());
        assertEquals(Collections.singleton("H"), template.getConstraintIds());
        try {
            // Loading stops with a SAXException that carries the ALPHA_FACTOR licence message, so
            // load's error-count assertion is never reached.
            load("<DATA><RISK_UNCERTAINTY_MODELS>" + dao("RISK_UNCERTAINTY_DAO", "RiskUncertaintyModel",
                    "<RISK_UNCERTAINTY_MODEL risk-uncertainty-model-id=\"RU\"/>") + "</RISK_UNCERTAINTY_MODELS></DATA>");
            fail();
        } catch (SAXException e) {
            assertTrue(e.getMessage(), e.getMessage().contains(License.getErrorMessage(License.ALPHA_FACTOR)));
        }
    }

    /** ${yyyy}${mm}${dd} in the example's account date: the workspace date unless parameters give it. */
    @Test
    public void substitutesParameters() throws Exception {
        Properties params = new Properties();
        // With no parameters, ${dd} takes the workspace date's day, giving 20240628.
        assertEquals("20240628", accountDate(params));
        params.setProperty("dd", "27");
        // Only the day is overridden; year and month still come from the workspace date.
        assertEquals("20240627", accountDate(params));
    }

    /** Each dated part of a url is parameterized once, and a local file url keeps its three slashes. */
    @Test
    public void parameterizesDatedUrl() throws Exception {
        // The full date 20240628 becomes ${yyyymmdd} as a whole, while the separate 2024 and 06
        // path parts become ${yyyy} and ${mm}.
        assertEquals("${yyyy}/${mm}/prices${yyyymmdd}.csv",
                DAOParameters.getDateParameterizedUrl("2024/06/prices20240628.csv", Encode.getXmlDate("20240628")));
        assertEquals("file:///data/${yyyy}/${mm}/prices${yyyymmdd}.csv",
                DAOParameters.getDateParameterizedUrl("file:///data/2024/06/prices20240628.csv", Encode.getXmlDate("20240628")));
    }

    private static String accountDate(Properties params) throws Exception {
        WorkspaceReader wsr = new WorkspaceReader();
        // Relative to the working directory; a null ProcessingInfo is passed.
        wsr.loadWorkspace(new File("examples/workspace.xml").toURI().toURL(), null, params);
        try {
            return Encode.getXmlDate(wsr.getWorkspace().getAccount("Acct1").getDate());
        } finally {
            wsr.getWorkspace().destroy();
        }
    }

    /** Writes the fragment (namespace added to its root) as cls.xml; returns the DAO element naming Xml{cls}DAO on it. */
    private String dao(String element, String cls, String fragment, String... idProperty) throws IOException {
        File f = new File(tmp_.getRoot(), cls + ".xml");
        // The regex matches the first '>' or space, and $0 puts it back after the namespace. For
        // example, "<SET set-id" becomes "<SET xmlns=... set-id" and "<DIFF_DATA>" becomes
        // "<DIFF_DATA xmlns=...>".
        Files.write(f.toPath(), fragment.replaceFirst(">| ", NS + "$0").getBytes(StandardCharsets.UTF_8));
        // idProperty is an optional name and value pair, such as strategy-id S; only its first two
        // entries are used.
        String id = idProperty.length == 0 ? "" : "<PROPERTY name=\"" + idProperty[0] + "\" value=\"" + idProperty[1] + "\"/>";
        // The object-id names the class Xml<cls>DAO in the io.dao.xml package, and the url
        // property is the fragment file's URI.
        return "<" + element + " object-id=\"com.bravivex.portfolioprecision.io.dao.xml.Xml" + cls + "DAO\"><PROPERTIES>"
                + "<PROPERTY name=\"url\" value=\"" + f.toURI() + "\"/>" + id + "</PROPERTIES></" + element + ">";
    }

    /** Loads a workspace of the given content as XmlSolve does, asserting no error. */
    private Workspace load(String content) throws Exception {
        // Every call writes the same ws.xml, overwriting the previous one; the workspace is named
        // W and dated 20240628.
        File f = new File(tmp_.getRoot(), "ws.xml");
        Files.write(f.toPath(), ("<WORKSPACE" + NS + " name=\"W\" date=\"20240628\">" + content + "</WORKSPACE>")
                .getBytes(StandardCharsets.UTF_8));
        WorkspaceReader wsr = new WorkspaceReader();
        ProcessingInfo pi = new ProcessingInfo();
        wsr.loadWorkspace(f.toURI().toURL(), pi);
        assertEquals(pi.getLogMessage(), 0, pi.getErrors());
        return wsr.getWorkspace();
    }

    private void fragment(String name, Fragment f) throws IOException {
        // Writes <name>.xml in the temporary folder's root, the place the DAO urls point to.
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
