/*
 * Writes a DbMeta.xml catalogue and checks MetaHelper's date-based answers against it, including
 * the risk model details found through a DbModel jar. It also checks DbMetaFileManager's lock and
 * release, and the error it raises for a directory without a catalogue. The master path names a
 * DbMaster file that is never created, and the catalogue is found in that file's directory. Dates
 * are yyyyMMdd strings and thru dates count as valid.
 */
package com.bravivex.portfolioprecision.dao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.axioma.flatfilereader.dbmeta.model.AxiomaDbMetaData;
import com.bravivex.portfolioprecision.dao.MetaHelper.RiskModelRegion;

import java.io.File;
import java.io.FileNotFoundException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** DbMetaFileManager and MetaHelper on a DbMeta.xml catalogue written by the test. */
public class DataDirMetaTest {

    /**
     * Gives each test a fresh folder that is removed afterwards.
     */
    @Rule
    public TemporaryFolder tmp_ = new TemporaryFolder();

    /**
     * What is valid on a date (thru dates inclusive): factor models, indexes and their families, classifications;
     * the model details by region with their jar files; the composite families of a model; the catalogue's lock.
     */
    @Test
    public void catalogueAnswersByDate() throws Exception {
        File dir = tmp_.newFolder("data");
        // US1 ends on 2019-12-31 and US2 starts the next day, so the two dates checked below fall
        // on either side of that boundary.
        Files.write(new File(dir, "DbMeta.xml").toPath(), ("<DbMeta>\n"
                + "<FactorModel name=\"US1\" region=\"US\" description=\"US one\" fromDate=\"2010-01-01\" thruDate=\"2019-12-31\"/>\n"
                + "<FactorModel name=\"US2\" region=\"US\" description=\"US two\" fromDate=\"2020-01-01\" thruDate=\"2099-12-31\"/>\n"
                + "<FactorModel name=\"EU1\" region=\"Europe\" fromDate=\"2015-01-01\" thruDate=\"2099-12-31\"/>\n"
                + "<IndexFamily name=\"FAM\"><Index name=\"IDX1\" fromDate=\"2010-01-01\" thruDate=\"2019-12-31\"/>\n"
                + "<Index name=\"IDX2\" fromDate=\"2018-01-01\" thruDate=\"2099-12-31\"/></IndexFamily>\n"
                + "<IndexFamily name=\"OLD\"><Index name=\"IDX0\" fromDate=\"2000-01-01\" thruDate=\"2009-12-31\"/></IndexFamily>\n"
                + "<CompositeFamily name=\"ETF-US\"><Model name=\"US2\"/></CompositeFamily>\n"
                + "<Classification name=\"GICS\" fromDate=\"2000-01-01\" thruDate=\"2019-12-31\"/>\n"
                + "</DbMeta>\n").getBytes(StandardCharsets.UTF_8));
        // An empty jar is enough, because only its name is checked, and only US2 has one.
        Files.write(new File(dir, "DbModel-US2-20200101.jar").toPath(), new byte[0]);
        String master = new File(dir, "DbMaster").getPath();

        // On 20191231 US1 is still valid, since its thru date is inclusive.
        assertEquals(Arrays.asList("US1", "EU1"), MetaHelper.getRegionNames(master, "20191231", null));
        assertEquals(Arrays.asList("US2", "EU1"), MetaHelper.getRegionNames(master, "20200101", null));
        // A non-null list is returned as given, so X comes back even though no model has that
        // name.
        assertEquals(Arrays.asList("X"), MetaHelper.getRegionNames(master, "20200101", Arrays.asList("X")));

        Map<String, String> families = MetaHelper.getIndexFamilyMapping("20190101", master);
        // On 20190101 both IDX1 and IDX2 (valid from 2018) map to FAM, while IDX0 has expired.
        // TreeMap copies make the comparison independent of order.
        assertEquals(new TreeMap<>(Map.of("IDX1", "FAM", "IDX2", "FAM")), new TreeMap<>(families));
        // 20091231 is IDX0's last day, so OLD is still listed.
        assertEquals(Arrays.asList("OLD"), MetaHelper.getIndexFamilyNames("20091231", master));
        assertEquals(Arrays.asList("GICS"), MetaHelper.getClassificationNames("20191231", master));
        assertEquals(Collections.emptyList(), MetaHelper.getClassificationNames("20200101", master));

        // Region keys are the catalogue's region attributes, and on 20200101 US is expected to
        // hold the expired US1 as well.
        TreeMap<String, RiskModelRegion> regions = MetaHelper.getRiskModelDetails("20200101", null, new File(dir, "DbModel").getPath());
        assertEquals(new TreeSet<>(Arrays.asList("Europe", "US")), regions.keySet());
        assertEquals(new TreeSet<>(Arrays.asList("US1", "US2")), regions.get("US").getAllRiskModels().keySet());
        assertTrue(regions.get("US").getAllRiskModels().get("US2").isRiskModelExists());
        assertFalse(regions.get("US").getAllRiskModels().get("US1").isRiskModelExists());
        // The display name is the description, two spaces, then the model name in parentheses.
        assertEquals("US two  (US2)", regions.get("US").getAllRiskModels().get("US2").getDisplayName());

        // Passing true leaves the catalogue locked until releaseData.
        AxiomaDbMetaData data = DbMetaFileManager.getMetaData(master, true);
        assertTrue(DbMetaFileManager.isLocked(master));
        List<String> composites = MetaHelper.getSupportedCompositeFamilyNames(data, new HashSet<>(Arrays.asList("US2")));
        assertEquals(Arrays.asList("ETF-US"), composites);
        // ETF-US lists only US2, so a set holding only US1 supports no family.
        assertEquals(Collections.emptyList(), MetaHelper.getSupportedCompositeFamilyNames(data, Collections.singleton("US1")));
        DbMetaFileManager.releaseData(master);
        assertFalse(DbMetaFileManager.isLocked(master));

        // This folder has no DbMeta.xml, so the lookup must fail with a message that names the
        // master path.
        String elsewhere = new File(tmp_.newFolder("other"), "DbMaster").getPath();
        try {
            DbMetaFileManager.getMetaData(elsewhere, false);
            throw new AssertionError("found a DbMeta.xml for " + elsewhere);
        } catch (FileNotFoundException e) {
            assertTrue(e.getMessage().contains(elsewhere));
        }
    }
}
