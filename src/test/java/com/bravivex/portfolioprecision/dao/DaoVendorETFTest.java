package com.bravivex.portfolioprecision.dao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.bravivex.portfolioprecision.CompositeAsset;
import com.bravivex.portfolioprecision.Group;
import com.bravivex.portfolioprecision.Workspace;
import com.bravivex.portfolioprecision.io.ProcessingInfo;

import org.junit.Test;

public class DaoVendorETFTest {

    /**
     * Once the master and the risk model are there, the fund files make ETF01 a composite of its
     * constituents (weights in percent), map its ticker, price it, and give its period return with
     * the 0.9 USD dividend of 2024-07-01.
     */
    @Test
    public void fundFilesMakeACompositeWithItsReturn() throws Exception {
        Workspace ws = DaoVendorLoader.load("etf.xml", new ProcessingInfo());
        try {
            CompositeAsset fund = (CompositeAsset) ws.getAsset("ETF01");
            Group composition = fund.getAssetCompositionGroup();
            assertEquals(60, composition.getComposition(ws.getAsset("AXA01")), 1e-12);
            assertEquals(40, composition.getComposition(ws.getAsset("AXB02")), 1e-12);
            assertSame(fund, ws.getAssetMap("Ticker").getAssetMapping("FUND"));
            assertEquals(45, ws.getGroup("Price").getComposition(fund), 0);
            assertEquals((46 + 0.9) / 45 - 1, ws.getGroup("Period Return").getComposition(fund), 1e-12);
        } finally {
            ws.destroy();
        }
    }

    /** An identifier file whose first column is not AxiomaID ends the load. */
    @Test
    public void identifierFileMustStartWithAxiomaId() throws Exception {
        RuntimeException e = DaoVendorLoader.loadFails("etf.xml", "DaoVendorETF", "ETF.20240628.idm", "ETF.20240628.cst");
        assertTrue(e.getMessage(), e.getMessage().contains("verify the file format") && e.getMessage().contains("ETF.20240628.cst"));
    }
}
