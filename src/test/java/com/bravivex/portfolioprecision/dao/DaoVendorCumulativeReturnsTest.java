package com.bravivex.portfolioprecision.dao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.bravivex.portfolioprecision.Group;
import com.bravivex.portfolioprecision.Metagroup;
import com.bravivex.portfolioprecision.Workspace;
import com.bravivex.portfolioprecision.io.ProcessingInfo;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.Test;

public class DaoVendorCumulativeReturnsTest {

    /**
     * With the next period's files, the risk model gives each asset's period return through the
     * corporate actions of the days between (AAA splits 2:1, BBB pays a scrambled 0.8 USD dividend
     * into CSH_USD) and each factor's period return from the cumulative returns; the price of AXE05,
     * new in the next period, is kept under the ticker the next period's ids give it.
     */
    @Test
    public void periodReturnsFollowCorporateActions() throws Exception {
        Workspace ws = DaoVendorLoader.load("cumret.xml", new ProcessingInfo());
        try {
            Group ret = ws.getGroup("Period Return");
            assertEquals(2 * 26 / 50.0 - 1, ret.getComposition(ws.getAsset("AAA")), 1e-12);
            assertEquals((41 + 0.8) / 40 - 1, ret.getComposition(ws.getAsset("BBB")), 1e-12);
            // GBP at 1.25 on both days
            assertEquals(22 * 1.25 / (20 * 1.25) - 1, ret.getComposition(ws.getAsset("CCC-GB")), 1e-12);
            assertEquals(0, ret.getComposition(ws.getAsset("DDD")), 1e-12);
            assertEquals(33, ws.getNextPeriodBasePrices().get("EEE"), 0);
            Metagroup factors = ws.getMetagroup("RM.Period Returns");
            assertEquals((102 / 100.0 - 1) * 100, factors.getWeight(ws.getGroup("RM.Market")), 1e-9);
            assertEquals((199 / 200.0 - 1) * 100, factors.getWeight(ws.getGroup("RM.Growth")), 1e-9);
        } finally {
            ws.destroy();
        }
    }

    /** Without a corporate action file for any day of the period the load ends. */
    @Test
    public void missingCorporateActionFilesFail() throws Exception {
        RuntimeException e = DaoVendorLoader.loadFails("cumret.xml", "DaoVendorCumRet", "CorpActions", "NoActions");
        assertTrue(e.getMessage(), e.getMessage().contains("no Corporate Action Files"));
    }

    /** A corporate action file that cannot be read ends the load and names the file. */
    @Test
    public void malformedCorporateActionFileFails() throws Exception {
        Path dir = Files.createTempDirectory("corpactions");
        Files.write(dir.resolve("CorpActions.20240701.xml"), "<corporate_actions><ex_dt".getBytes(StandardCharsets.UTF_8));
        RuntimeException e = DaoVendorLoader.loadFails("cumret.xml", "DaoVendorCumRet", "${dir}CorpActions", dir.toUri() + "CorpActions");
        assertTrue(e.getMessage(), e.getMessage().contains("Problem Reading") && e.getMessage().contains("CorpActions.20240701.xml"));
    }
}
