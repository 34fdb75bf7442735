/*
 * Builds a one-day data directory with the generator, adds a composite family to its catalogue and
 * writes a contracts file and a series file for futures beside it. It then opens a workspace on
 * that directory and checks the future assets it yields. The checks cover the contract and series
 * columns, the contract price scaled by contract size, the index composition and the
 * closest-to-expiration set.
 */
package com.bravivex.portfolioprecision.dao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.bravivex.portfolioprecision.Asset;
import com.bravivex.portfolioprecision.FutureAsset;
import com.bravivex.portfolioprecision.TextGroup;
import com.bravivex.portfolioprecision.Workspace;
import com.bravivex.portfolioprecision.dao.util.DbWorkspaceFactory;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * FuturesFileHelper, through DbMasterProviderDAO, on version 4 futures files written by the test into a generated
 * data directory whose catalogue gains the composite family ETF-DEMO (futures family EIF-DEMO).
 */
public class DataDirFuturesTest {

    /**
     * One date serves as the generator's day, the suffix of both futures file names and the
     * workspace date, so all three agree.
     */
    private static final String DAY = "20240102";

    @Rule
    public TemporaryFolder tmp_ = new TemporaryFolder();

    /**
     * Creates or overwrites the file with the text's UTF-8 bytes.
     */
    private static void write(File file, String text) throws Exception {
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Fails with ClassCastException if the named group is not a TextGroup.
     */
    private static String text(Workspace ws, String group, Asset a) {
        return ((TextGroup) ws.getGroup(group)).getTextComposition(a);
    }

    /**
     * A contract gets its series' columns under its own, the V4 columns become groups and a set, its price is the
     * contract price times the contract size, and its composition is the index the series names.
     */
    @Test
    public void futuresFilesGiveFutureAssets() throws Exception {
        File dir = tmp_.newFolder("data");
        DerbyDataDirectoryGenerator.generate(dir, DAY);
        Path meta = new File(dir, "DbMeta.xml").toPath();
        // Inserts the family just before the closing tag, and the family's model is DEMO-RM, the
        // generator's model.
        write(meta.toFile(), new String(Files.readAllBytes(meta), StandardCharsets.UTF_8).replace("</DbMeta>",
                "<CompositeFamily name=\"ETF-DEMO\"><Model name=\"DEMO-RM\"/></CompositeFamily></DbMeta>"));
        // Both contracts share series S1, and only the first carries '*' in the last field.
        write(new File(dir, "Composite-EIF-DEMO-CONTRACTS." + DAY + ".att"), "#Version: 4\n"
                + "#Columns: axioma_id|series_id|ticker|name|last_trading_date|price|contract_size|Bloomberg Ticker"
                + "|Closest To Expiration Flag\n"
                + "FUTDEMO01|S1|DFH4|Demo Five Mar 2024|2024-03-15|1234.5|50|DFH4 Index|*\n"
                + "FUTDEMO02|S1|DFM4|Demo Five Jun 2024|2024-06-21|1240.25|10|DFM4 Index|\n");
        // The series' contract_size is 99, yet the contracts expect 50 and 10, so a contract's own
        // column takes precedence over its series' column.
        write(new File(dir, "Composite-EIF-DEMO-SERIES." + DAY + ".att"), "#Version: 4\n"
                + "#Columns: series_id|currency|asset_class|asset_type|trading_country|future_family_id|stock_exchange"
                + "|five_day_adv|distributed_index_name|contract_size|Bloomberg Ticker Prefix|Index Type|Index Currency\n"
                + "S1|USD|Future|Index Future|US|DF|XDEM|1500|DEMO5|99|DF|Equity|USD\n");

        // The directory path is passed with a trailing separator.
        Workspace ws = new DbWorkspaceFactory(dir.getPath() + File.separator)
                .createWorkspace("DataDirFutures", "", new SimpleDateFormat("yyyyMMdd").parse(DAY));
        try {
            FutureAsset near = (FutureAsset) ws.findAsset("FUTDEMO01");
            Asset far = ws.findAsset("FUTDEMO02");
            assertEquals("DEMO5", near.getBenchmarkContainingComposition());
            // Five is the number of assets the generator writes for DEMO5.
            assertEquals(5, near.getAssetCompositionGroup().getAssets().size());
            assertEquals(50, ws.getGroup("Contract Size").getComposition(near), 0);
            assertEquals(10, ws.getGroup("Contract Size").getComposition(far), 0);
            assertEquals(1234.5, ws.getGroup("Local Contract Price").getComposition(near), 0);
            // 1234.5 times 50 is 61725, compared with a tolerance of 1e-9.
            assertEquals(1234.5 * 50, ws.getGroup("Price").getComposition(near), 1e-9);
            // The far contract has no ADV column of its own, so 1500 comes from series S1.
            assertEquals(1500, ws.getGroup("5-Day Series ADV").getComposition(far), 0);
            assertEquals(1, ws.getGroup("Future").getComposition(near), 0);
            assertEquals("Future", text(ws, "AssetClass", near));
            assertEquals("USD", text(ws, "Currency", near));
            assertEquals("2024-06-21", text(ws, "Last Trading Date", far));
            assertEquals("DFH4 Index", text(ws, "Bloomberg Ticker", near));
            assertEquals("DF", text(ws, "Bloomberg Ticker Prefix", far));
            assertEquals("Equity", text(ws, "Index Type", near));
            assertTrue(ws.getAssetSet("Closest To Expiration").getAssets().contains(near));
            assertFalse(ws.getAssetSet("Closest To Expiration").getAssets().contains(far));
        } finally {
            // Runs even when an assertion fails, so the workspace is always destroyed.
            ws.destroy();
        }
    }
}
