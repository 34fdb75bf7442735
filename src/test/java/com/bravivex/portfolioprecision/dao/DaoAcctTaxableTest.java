/*
 * Loads accounts.xml once through DaoAcctSupport with the daoacct resource folder as ${dir}, then
 * checks the taxable accounts built from the CSV files. It checks their holding lots, transaction
 * lots, realized losses, tax rates, lot selection and properties, and solves their rebalancings.
 * The last test copies the whole folder to a temporary directory, overwrites txlots.csv with one
 * five-field row and loads again under a new workspace name. It then checks that the row is
 * dropped while the holding lots still load.
 */
package com.bravivex.portfolioprecision.dao;

import static com.bravivex.portfolioprecision.dao.DaoAcctSupport.assertSolvedAtLimit;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.bravivex.portfolioprecision.Account;
import com.bravivex.portfolioprecision.HoldingLot;
import com.bravivex.portfolioprecision.Workspace;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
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

    /**
     * Shared by all tests of the class; solving a rebalancing through DaoAcctSupport resets it
     * first, so test order does not matter.
     */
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
        // A lot without an id prints as "null"; the sorted strings put it after "L2" because
        // lowercase letters sort after uppercase.
        assertEquals(Arrays.asList("L1 AAA 100.0 40.0", "L2 AAA 50.0 55.0", "null CASH 3000.0 1.0"), lots(a));
        assertEquals(1, a.getTransactionLots().size());
        assertEquals(50, a.getInitialRealizedGainsLosses().getTaxShortTermLosses(), 0);
        assertEquals(0.2, a.getTaxCode().getTaxRateLongTerm(), 0);
        assertEquals(Account.LotSelection.FIFO, a.getLotSelection());
        // 150 AAA shares at 50 plus 3000 cash give a reference size of 10500, half of it in AAA.
        assertSolvedAtLimit(ws_, "R-TX", 150 * 50 + 3000);
    }

    /** mlots.csv: lots by account; mprops.csv: T2's description, date, reference size and alpha group (not its betas). */
    @Test
    public void multiTaxableAccounts() {
        Account t2 = ws_.getAccount("T2");
        assertEquals(Arrays.asList("A BBB 60.0 35.0", "B CASH 1000.0 1.0"), lots(t2));
        assertEquals(Arrays.asList("null CCC 10.0 20.0"), lots(ws_.getAccount("T3")));
        assertEquals("Fund two", t2.getDescription());
        assertEquals("20240601", new SimpleDateFormat("yyyyMMdd").format(t2.getDate()));
        // 5000 comes from mprops.csv, not from the value of T2's lots.
        assertEquals(5000, DaoAcctSupport.solve(ws_, "R-T2").getReferenceSize(), 0);
        assertTrue(t2.hasSpecificAlphas());
        assertFalse(t2.hasSpecificBetas());
    }

    /** A transaction lot row of five fields is reported and skipped; the load goes on. */
    @Test
    public void shortTransactionLotRowIsSkipped() throws Exception {
        Path dir = Files.createTempDirectory("daoacct");
        // Every file is copied, so the other DAOs of accounts.xml still find their data in the new
        // folder.
        for (File f : new File(DaoAcctSupport.class.getResource("/daoacct/").toURI()).listFiles()) {
            Files.copy(f.toPath(), dir.resolve(f.getName()));
        }
        Files.write(dir.resolve("txlots.csv"), "BBB,2024-02-01,2024-05-01,10,30\n".getBytes(StandardCharsets.UTF_8));
        // The directory URI ends in "/", which is cut off so that ${dir} has the same form
        // params() gives by default.
        String url = dir.toUri().toString();
        Workspace ws = DaoAcctSupport.load("accounts.xml", DaoAcctSupport.params("dir", url.substring(0, url.length() - 1)));
        try {
            assertEquals(0, ws.getAccount("TX").getTransactionLots().size());
            // The three holding lots of lots.csv are unaffected by the dropped transaction row.
            assertEquals(3, ws.getAccount("TX").getHoldingLots().size());
        } finally {
            ws.destroy();
        }
    }

    private static List<String> lots(Account a) {
        List<String> lots = new ArrayList<String>();
        for (HoldingLot lot : a.getHoldingLots()) {
            lots.add(lot.getIdentity() + " " + lot.getAsset().getIdentity() + " " + lot.getShares() + " " + lot.getPrice());
        }
        // Sorted, so the comparison does not depend on the order in which the account returns its
        // lots.
        Collections.sort(lots);
        return lots;
    }
}
