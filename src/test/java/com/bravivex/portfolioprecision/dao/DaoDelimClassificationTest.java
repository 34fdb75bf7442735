package com.bravivex.portfolioprecision.dao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.bravivex.portfolioprecision.Holdings;
import com.bravivex.portfolioprecision.Metagroup;
import com.bravivex.portfolioprecision.Workspace;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The hierarchical and weighted classification DAOs, loaded from daodelim/classifications.xml.
 * Its rebalancing maximizes alphas (8, 6, 5, 3%) under a 40% asset cap, at most 50% in each
 * member of the Sector level and at most 26% in Blend (0.6 Software + 0.4 "Chips, Memory"),
 * which gives AAA 30, BBB 20, CCC 40 and DDD 10 percent.
 */
public class DaoDelimClassificationTest {

    private static final double EPS = 1e-4;

    private static Workspace ws_;
    private static Holdings holdings_;

    @BeforeClass
    public static void load() throws Exception {
        ws_ = DaoDelim.load("classifications.xml", DaoDelim.params(), null);
        holdings_ = DaoDelim.solve(ws_, "Reb1").getFinalHoldings();
    }

    @AfterClass
    public static void destroy() {
        ws_.destroy();
    }

    private static double percent(String asset) {
        return DaoDelim.percent(holdings_, asset, null, ws_);
    }

    /**
     * Level metagroups Sector and Industry; the prefixes keep the levels apart and the quoted
     * cell "Chips, Memory" holds the delimiter.
     */
    @Test
    public void hierarchicalDelimitedDao() {
        Metagroup tech = ws_.getMetagroup("S_Tech");
        assertTrue(ws_.getMetagroup("Sector").containsMetagroup(tech));
        assertTrue(tech.containsGroup(ws_.getGroup("I_Chips, Memory")));
        assertEquals(2, ws_.getGroup("I_Oil").getAssetCount());
        assertEquals(50, percent("AAA") + percent("BBB"), EPS);
        assertEquals(50, percent("CCC") + percent("DDD"), EPS);
    }

    @Test
    public void weightedClassificationDao() {
        Metagroup blend = ws_.getMetagroup("Blend");
        assertEquals(0.4, blend.getWeight(ws_.getGroup("I_Chips, Memory")), EPS);
        assertEquals(26, 0.6 * percent("AAA") + 0.4 * percent("BBB"), EPS);
        assertEquals(30, percent("AAA"), EPS);
    }

    /** Preprocessing rejects a file whose group (I_Oil) or metagroup (S_Tech) id already exists. */
    @Test
    public void hierarchicalDelimitedDaoPreProcessRejectsExistingIds() throws Exception {
        String[][] cases = {{"AAA,New,Oil", "I_Oil"}, {"AAA,Tech,New", "S_Tech"}};
        for (String[] c : cases) {
            Path f = Files.createTempFile("hierarchy", ".csv");
            Files.write(f, ("METAGROUP NAME,Sector2,Industry2\nNAME PREFIX,S_,I_\n\n" + c[0] + "\n").getBytes(StandardCharsets.UTF_8));
            Properties props = new Properties();
            props.setProperty("url", f.toUri().toString());
            props.setProperty("delimiter", ",");
            try {
                new HierarchicalDelimitedDAO().preProcess(props, ws_, null);
                fail("accepted " + c[0]);
            } catch (RuntimeException e) {
                assertTrue(e.getMessage(), e.getMessage().contains("Invalid identity \"" + c[1]));
            }
        }
    }
}
