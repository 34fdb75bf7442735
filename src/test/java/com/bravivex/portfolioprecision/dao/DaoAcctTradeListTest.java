package com.bravivex.portfolioprecision.dao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * The trade-list DAOs of tradelist.xml export rebalancing R: A holds 100 AAA, 50 BBB and 3000
 * CASH; the solution holds 80.126 AAA, -20 BBB and 128 CCC.
 */
public class DaoAcctTradeListTest {

    @Rule
    public TemporaryFolder tmp_ = new TemporaryFolder();

    /** One line a trade: final minus initial shares, rounded to 2 decimals, sales negative. */
    @Test
    public void exportSimpleTradeList() throws Exception {
        load("R");
        List<String> lines = Files.readAllLines(new File(tmp_.getRoot(), "trades.csv").toPath());
        assertEquals(Arrays.asList("id;type;quantity;price;lot-id", "AAA;SSM;" + round(80.126 - 100) + ";50.0;",
                "BBB;SAS;" + round(-20 - 50) + ";40.0;", "CASH;SAL;" + round(0 - 3000) + ";1.0;",
                "CCC;BNW;" + round(128 - 0) + ";25.0;"), lines);
    }

    /**
     * The same trades unsigned, with the initial shares and the account's reference size; BBB's
     * crossover is split into selling all 50 and selling 20 short.
     */
    @Test
    public void processXmlTradeList() throws Exception {
        load("R");
        Element trades = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new File(tmp_.getRoot(), "trades.xml")).getDocumentElement();
        assertEquals(100 * 50 + 50 * 40 + 3000, Double.parseDouble(trades.getAttribute("ref-size")), 0);
        NodeList list = trades.getElementsByTagName("TRADE");
        assertEquals(5, list.getLength());
        assertTrade((Element) list.item(0), "AAA SSM", round(100 - 80.126), 100);
        assertTrade((Element) list.item(1), "BBB SAL", round(50), 50);
        assertTrade((Element) list.item(2), "BBB SSH", round(20), 0);
        assertTrade((Element) list.item(3), "CASH SAL", round(3000), 3000);
        assertTrade((Element) list.item(4), "CCC BNW", round(128), 0);
    }

    /** A trade list of a rebalancing that is not solved stops the load before anything is written. */
    @Test
    public void unsolvedRebalancing() throws Exception {
        try {
            load("Unsolved");
            fail();
        } catch (RuntimeException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("is unsolved"));
        }
        assertFalse(new File(tmp_.getRoot(), "trades.csv").exists());
    }

    private void load(String rebalancingId) throws Exception {
        DaoAcctSupport.load("tradelist.xml", DaoAcctSupport.params("reb", rebalancingId, "out", tmp_.getRoot().getPath()));
    }

    private static String round(double quantity) {
        return Double.toString(Math.round(quantity * 100) / 100.0);
    }

    private static void assertTrade(Element trade, String idType, String quantity, double initial) {
        assertEquals(idType, trade.getAttribute("id") + " " + trade.getAttribute("type"));
        assertEquals(quantity, trade.getAttribute("quantity"));
        assertEquals(initial, Double.parseDouble(trade.getAttribute("initial")), 0);
    }
}
