package com.bravivex.portfolioprecision.dao;

import static com.bravivex.portfolioprecision.dao.DaoAcctSupport.assertSolvedAtLimit;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.bravivex.portfolioprecision.Account;
import com.bravivex.portfolioprecision.HoldingLot;
import com.bravivex.portfolioprecision.Workspace;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The taxable account DAOs of accounts.xml, each account then rebalanced.
 */
public class DaoAcctTaxableTest {

    private static Workspace ws_;

    @BeforeClass
    public static void load() throws Exception {
        ws_ = DaoAcctSupport.load("accounts.xml", DaoAcctSupport.params());
    }

    /** lots.csv (a row without a lot id has none), txlots.csv and the tax properties. */
    @Test
    public void taxableAccount() {
        Account a = ws_.getAccount("TX");
        assertTrue(a.isTaxable());
        assertEquals(Arrays.asList("L1 AAA 100.0 40.0", "L2 AAA 50.0 55.0", "null CASH 3000.0 1.0"), lots(a));
        assertEquals(1, a.getTransactionLots().size());
        assertEquals(50, a.getInitialRealizedGainsLosses().getTaxShortTermLosses(), 0);
        assertEquals(0.2, a.getTaxCode().getTaxRateLongTerm(), 0);
        assertEquals(Account.LotSelection.FIFO, a.getLotSelection());
        assertSolvedAtLimit(ws_, "R-TX", 150 * 50 + 3000);
    }

    /** mlots.csv: lots by account; mprops.csv: T2's description, date and reference size. */
    @Test
    public void multiTaxableAccounts() {
        Account t2 = ws_.getAccount("T2");
        assertEquals(Arrays.asList("A BBB 60.0 35.0", "B CASH 1000.0 1.0"), lots(t2));
        assertEquals(Arrays.asList("null CCC 10.0 20.0"), lots(ws_.getAccount("T3")));
        assertEquals("Fund two", t2.getDescription());
        assertEquals("20240601", new SimpleDateFormat("yyyyMMdd").format(t2.getDate()));
        assertEquals(5000, DaoAcctSupport.solve(ws_, "R-T2").getReferenceSize(), 0);
    }

    private static List<String> lots(Account a) {
        List<String> lots = new ArrayList<String>();
        for (HoldingLot lot : a.getHoldingLots()) {
            lots.add(lot.getIdentity() + " " + lot.getAsset().getIdentity() + " " + lot.getShares() + " " + lot.getPrice());
        }
        Collections.sort(lots);
        return lots;
    }
}
