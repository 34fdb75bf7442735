/*
 * Runs the database reader and writer utilities against the shared PostgreSQL test database.
 * Before each test, DbDaoTestDb.require loads the schema and data.sql once per JVM, and the writer
 * is fetched from DatabaseUtilsHelper. Each test loads a workspace from the templated
 * workspace.xml with date 20240102, then saves, renames, reads back and deletes strategies or
 * accounts through the same connection parameters. Every test removes the rows it adds, so S1 and
 * P1 stay as data.sql loaded them for later tests.
 */
package com.bravivex.portfolioprecision.dbdao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.bravivex.portfolioprecision.Account;
import com.bravivex.portfolioprecision.Workspace;
import com.bravivex.portfolioprecision.dbdao.helper.DatabaseUtilsHelper;
import com.bravivex.portfolioprecision.dbdao.util.IDataConnection;
import com.bravivex.portfolioprecision.dbdao.util.IDatabaseAccountReaderUtils;
import com.bravivex.portfolioprecision.dbdao.util.IDatabaseStrategyReaderUtils;
import com.bravivex.portfolioprecision.dbdao.util.IDatabaseWriterUtils;
import com.bravivex.portfolioprecision.optimization.Strategy;
import com.google.gson.JsonParser;

import java.io.File;
import java.security.InvalidParameterException;
import java.util.Collection;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The reader and writer utilities that DatabaseUtilsHelper loads by name. */
public class DbDaoUtilsTest {

    @Rule
    public TemporaryFolder tmp_ = new TemporaryFolder();

    /**
     * Built when the test instance is constructed, before server() runs; every reader and writer
     * call in a test takes it.
     */
    private final IDataConnection conn_ = DbDaoTestDb.connection();
    private IDatabaseWriterUtils writer_;

    @Before
    public void server() throws Exception {
        // Skips the test, or fails it when CI=true, if there is no server; it must run before any
        // utility touches the database.
        DbDaoTestDb.require();
        writer_ = DatabaseUtilsHelper.getDatabaseWriterUtils();
    }

    /**
     * The pairs fill the ${...} slots of workspace.xml; account may hold a comma-separated list,
     * as the reload with "P1,P1 copy" does.
     */
    private Workspace load(String account, String strategy) throws Exception {
        return DbDaoTestDb.load(DbDaoTestDb.workspace(tmp_.getRoot(), "dao", "DatabaseMasterProviderDAO", "conn",
                "Database Connection", "date", "20240102", "account", account, "strategy", strategy, "reports", "r"));
    }

    /** A strategy is saved under a new name, renamed through Strategy.setIdentity and deleted; S1 stays. */
    @Test
    public void strategyIsSavedRenamedAndDeleted() throws Exception {
        IDatabaseStrategyReaderUtils reader = DatabaseUtilsHelper.getDatabaseStrategyReaderUtils(null);
        Workspace ws = load("P1", "S1");
        try {
            Strategy s = ws.getStrategy("S1");
            try {
                // Saving under an existing name with overwrite off throws
                // InvalidParameterException and leaves S1 stored unchanged.
                writer_.saveStrategy(conn_, s, false, false);
                fail("S1 exists and overwrite is off");
            } catch (InvalidParameterException e) {
                // expected
            }
            // With false only the in-memory name changes, so the next save stores a new strategy,
            // "S1 copy", next to S1.
            s.setIdentity("S1 copy", false);
            writer_.saveStrategy(conn_, s, false, false);
            assertTrue(reader.getStrategyNames(conn_).contains("S1 copy"));
            // With true the stored strategy is renamed as well: afterwards "S1 renamed" is listed,
            // "S1 copy" is gone and S1 is untouched.
            s.setIdentity("S1 renamed", true);
            Collection<String> names = reader.getStrategyNames(conn_);
            assertTrue(names.contains("S1 renamed") && names.contains("S1") && !names.contains("S1 copy"));
            // The stored JSON carries the new name in its "name" field, not only in the list of
            // names.
            assertEquals("S1 renamed", JsonParser.parseString(writer_.getStrategyJson("S1 renamed", conn_)).getAsJsonObject()
                    .get("name").getAsString());
            writer_.deleteStrategy("S1 renamed", conn_);
            assertFalse(reader.getStrategyNames(conn_).contains("S1 renamed"));
        } finally {
            ws.destroy();
        }
    }

    /** An account is saved with its reference size, read back with it, and deleted. */
    @Test
    public void accountIsSavedAndItsReferenceValueRead() throws Exception {
        IDatabaseAccountReaderUtils reader = DatabaseUtilsHelper.getDatabaseAccountReaderUtils();
        Workspace ws = load("P1", "S1");
        try {
            Account p1 = ws.getAccount("P1");
            // data.sql gives P1 a reference value of 2100.
            assertEquals(2100, reader.getAccountReferenceValue(conn_, p1), 1e-9);
            // Changed before writing, so reading the copy back at 216 shows whether the reference
            // size was saved.
            p1.setReferenceSize(5000);
            writer_.writeAccount(conn_, p1, "P1 copy", true);
            assertTrue(reader.getAccountNames(conn_).contains("P1 copy"));
        } finally {
            ws.destroy();
        }
        // A fresh workspace that lists both accounts, so "P1 copy" is read from the database
        // rather than taken from memory.
        ws = load("P1,P1 copy", "S1");
        try {
            Account copy = ws.getAccount("P1 copy");
            assertEquals(100, copy.getShares(ws.getAsset("AAA")), 1e-9);
            assertEquals(5000, copy.getReferenceSize(), 1e-9);
        } finally {
            ws.destroy();
        }
        writer_.deleteAccount("P1 copy", conn_);
        assertFalse(reader.getAccountNames(conn_).contains("P1 copy"));
        // Deleting a portfolio that no longer exists throws IllegalArgumentException.
        try {
            writer_.deleteAccount("P1 copy", conn_);
            fail("deleted twice");
        } catch (IllegalArgumentException e) {
            // the writer reports a missing portfolio this way
        }
    }
}
