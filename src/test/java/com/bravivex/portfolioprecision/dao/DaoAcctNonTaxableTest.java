package com.bravivex.portfolioprecision.dao;

import static com.bravivex.portfolioprecision.dao.DaoAcctSupport.assertSolvedAtLimit;
import static com.bravivex.portfolioprecision.dao.DaoAcctSupport.holdings;
import static com.bravivex.portfolioprecision.dao.DaoAcctSupport.map;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.bravivex.portfolioprecision.Account;
import com.bravivex.portfolioprecision.Workspace;

import java.text.SimpleDateFormat;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The non-taxable account DAOs of accounts.xml, each account then rebalanced.
 */
public class DaoAcctNonTaxableTest {

    private static Workspace ws_;

    @BeforeClass
    public static void load() throws Exception {
        ws_ = DaoAcctSupport.load("accounts.xml", DaoAcctSupport.params());
    }

    /** hold.csv without the unknown ZZZ; its value is what the rebalancing holds. */
    @Test
    public void nonTaxableAccount() {
        assertEquals(map("AAA", 100, "BBB", 50, "CASH", 3000), holdings(ws_.getAccount("NT")));
        assertSolvedAtLimit(ws_, "R-NT", 100 * 50 + 50 * 40 + 3000);
    }

    /** dated.csv: the latest date at most 5 days before the workspace date gives holdings and date. */
    @Test
    public void datedNonTaxableAccount() {
        Account a = ws_.getAccount("DT");
        assertEquals(map("AAA", 20, "CASH", 1000), holdings(a));
        assertEquals("20240627", new SimpleDateFormat("yyyyMMdd").format(a.getDate()));
        assertSolvedAtLimit(ws_, "R-DT", 20 * 50 + 1000);
    }

    /** multi.csv: an account a name (one a date when it has two), and the aggregate of all rows. */
    @Test
    public void multiNonTaxableAccounts() {
        assertEquals(map("AAA", 100, "CASH", 2000), holdings(ws_.getAccount("M1")));
        assertEquals(map("AAA", 40, "CCC", 80), holdings(ws_.getAccount("M2")));
        assertEquals(map("BBB", 5), holdings(ws_.getAccount("M3-1")));
        assertEquals(map("BBB", 6), holdings(ws_.getAccount("M3-2")));
        assertEquals(map("AAA", 140, "BBB", 11, "CASH", 2000, "CCC", 80), holdings(ws_.getAccount("AGG")));
        assertSolvedAtLimit(ws_, "R-M1", 100 * 50 + 2000);
    }

    /** trades.csv applied to the holdings of NT gives NT2. */
    @Test
    public void nontaxableTradeUpdate() {
        assertEquals(map("AAA", 100 - 40, "BBB", 50, "CASH", 3000, "CCC", 30), holdings(ws_.getAccount("NT2")));
        assertSolvedAtLimit(ws_, "R-NT2", 60 * 50 + 50 * 40 + 3000 + 30 * 25);
    }

    /** A holdings file that is not there stops the load. */
    @Test
    public void missingHoldingsFile() throws Exception {
        try {
            DaoAcctSupport.load("accounts.xml", DaoAcctSupport.params("dir", "file:/no-such-daoacct"));
            fail();
        } catch (RuntimeException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("hold.csv"));
        }
    }
}
