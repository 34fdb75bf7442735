package com.bravivex.portfolioprecision.test;

import com.bravivex.portfolioprecision.Workspace;
import com.bravivex.portfolioprecision.io.xml.WorkspaceReader;
import com.bravivex.utilities.io.UTF8Reader;
import com.bravivex.utilities.test.RetryOnLicenseError;
import com.opencsv.CSVReader;

import java.io.File;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Logger;
import org.apache.log4j.PropertyConfigurator;
import org.junit.Assert;
import org.junit.Rule;

/**
 * Base for JUnit tests: configures log4j, builds or loads a workspace and compares CSV output. The
 * RetryOnLicenseError rule applies to every test method.
 */
public abstract class TestCaseBase {
    @Rule
    public RetryOnLicenseError retry = new RetryOnLicenseError();

    // When comparing floating point numbers we assume a plus or minus EPSILON tolerance is
    // acceptable.
    protected static final double ACCURACY = 1.0E-6;

    // Used by most unit testing classes.
    protected static final String LOG_CONFIG = "/test.l4j";

    // Use this date in quantitative testing.
    protected static final Date DATE = new Date();

    /**
     * The workspace.
     */
    protected Workspace ws_;

    /**
     * The title for the workspace.
     */
    protected String name_;

    /**
     * The logger to use in test cases.
     */
    protected Logger logger_;

    /**
     * log4j is configured only when LOG_CONFIG resolves to an existing file; a URISyntaxException
     * is printed and construction still completes.
     */
    public TestCaseBase(String name) {
        name_ = name;

        logger_ = Logger.getLogger(getClass());

        // Configure log4j from the test resource only if it is present as a file.
        URL configUrl = getClass().getResource(LOG_CONFIG);
        try {
            if (configUrl != null && new File(configUrl.toURI()).exists()) {
                PropertyConfigurator.configure(configUrl);
            }
        } catch (URISyntaxException e) {
            e.printStackTrace();
        }
    }

    /**
     * Build a basic workspace.
     */
    protected void buildBasicWorkspace() {
        logger_.debug("creating workspace - " + name_);
        // All tests share DATE, fixed once when the class loads, so date-dependent results agree
        // within a run.
        ws_ = new Workspace(name_, null, DATE);
    }

    /**
     * The utility to remove all workspaces. Must be called at the end of your test as good hygiene
     * preventing clutter in the static Workspace list.
     */
    protected void destroyAllWorkspaces() {
        // Walks the static registry of every workspace, not just ws_, so workspaces created
        // elsewhere in the test are destroyed too.
        for (String wsId : Workspace.getInstanceIdentifiers()) {
            logger_.debug("destroying ws - " + wsId);
            Workspace.getInstance(wsId).destroy();
        }
    }

    /**
     * On failure the test fails with the exception message; ws_ is set only when loading succeeds.
     */
    protected Workspace loadWorkspace(String resourcePath) {
        WorkspaceReader wsr = new WorkspaceReader();

        try {
            wsr.loadWorkspace(getClass().getResource(resourcePath));
            ws_ = wsr.getWorkspace();

        } catch (Exception e) {
            e.printStackTrace();
            Assert.fail(e.getMessage());
        }

        return wsr.getWorkspace();
    }

    /**
     * This method will compare two comma separated data files. The basic rules are:
     * <P>
     * <ol>
     * <li>The first headerRows rows must match exactly; if filePathInCol is true, the cells in
     * column filePathColNo of every header row but the first are compared by file name only</li>
     * <li>Before dataColsStartsFrom, data values must match as strings unless the actual value is
     * NA</li>
     * <li>From dataColsStartsFrom on, data values must match to the ACCURACY factor if both are
     * numeric, otherwise as strings; actual values of N/A and NA are not checked</li>
     * </ol>
     *
     * @param expectedData location of the test data file
     * @param actualData location of the new data file
     * @param headerRows number of header cells rows
     * @param dataColsStartsFrom column offset for the first data column that is compared with
     *            tolerance
     * @param emptyCellValuesAccepatable currently not used
     * @throws Exception
     */
    public void assertData(String expectedData,
                           String actualData,
                           int headerRows,
                           int dataColsStartsFrom,
                           boolean emptyCellValuesAccepatable,
                           boolean filePathInCol,
                           int filePathColNo)
                                   throws Exception {

        String delimiter = ",";
        // Load the two files into memory
        CSVReader expectedReader = new CSVReader(new UTF8Reader(expectedData), delimiter.charAt(0));
        CSVReader actualReader = null;
        try {
        actualReader = new CSVReader(new UTF8Reader(actualData), delimiter.charAt(0));

        List<String[]> expectedList, actualList;
        expectedList = expectedReader.readAll();
        actualList = actualReader.readAll();

        // Rows are paired by position. The loop runs over expected rows, so extra rows in the
        // actual file are never checked.
        Iterator<String[]> eit = expectedList.iterator();
        Iterator<String[]> ait = actualList.iterator();

        boolean isHeader = true; // While over headers
        int header = 0; // Number of header rows already read
        while (eit.hasNext()) {
            String[] actual = ait.next();
            String[] expected = eit.next();

            if (isHeader) {
                // Header cells are compared over the width of the actual row.
                for (int i = 0; i < actual.length; i++) {
                    // header != 0 keeps the first header row exact. Later rows compare only the
                    // last path part, e.g. /tmp/run1/out.csv and /data/out.csv both give out.csv.
                    if (filePathInCol && i == filePathColNo && header != 0) { // Location of file
                                                                              // path is only
                                                                              // compared by file name
                        Assert.assertEquals(new File(actual[i]).getName(),
                                            new File(expected[i]).getName());
                    }
                    else {
                        Assert.assertEquals(actual[i], expected[i]);
                    }
                }
                // Pre-increment counts the current row: with headerRows 2, rows 0 and 1 are
                // headers. With headerRows 0 the count never equals it, so every row is compared
                // as a header.
                if (++header == headerRows) {
                    isHeader = false;
                }
                continue;
            }

            // Loop over special columns that need absolute matching
            for (int i = 0; i < dataColsStartsFrom; i++) {
                // Now compare data
                if (actual[i].compareToIgnoreCase("NA") != 0) { // Skip over known missing value
                    // Only the actual cell is tested for NA, ignoring case; an NA in expected
                    // still has to match the actual text.
                    Assert.assertEquals(actual[i], expected[i]);
                }
            }

            // Now compare everything since absolute value not needed
            for (int i = dataColsStartsFrom; i < actual.length; i++) {
                // An actual N/A or NA skips the cell whatever expected holds.
                if (actual[i].compareToIgnoreCase("N/A") != 0
                        && actual[i].compareToIgnoreCase("NA") != 0) {
                    try {
                        // Both numeric: they match within ACCURACY, so 1.0000004 against 1.0
                        // passes and 1.00001 against 1.0 fails.
                        Assert.assertEquals(Double.parseDouble(actual[i]),
                                            Double.parseDouble(expected[i]),
                                            ACCURACY);
                    }
                    catch (NumberFormatException e) {
                        // If either side is not a number, the two cells must be equal as strings.
                        Assert.assertEquals(expected[i], actual[i]);
                    }
                }
            }
        }
        } finally {
            try {
                expectedReader.close();
            } finally {
                if (actualReader != null) {
                    actualReader.close();
                }
            }
        }
    }
}
