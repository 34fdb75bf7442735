/*
 * Runs ConstraintDocumentor's main with a temporary folder as base directory and checks the two
 * HTML property tables it writes: their row counts, the x marks in the LimitTurnoverConstraint
 * rows, the property names in the header row, and the BudgetConstraint row, which has no
 * selection.
 */
package com.bravivex.portfolioprecision;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.bravivex.portfolioprecision.optimization.constraints.ConstraintProperties;
import com.bravivex.portfolioprecision.optimization.constraints.LimitTurnoverConstraint;
import com.bravivex.portfolioprecision.optimization.constraints.SelectionConstraint;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.regex.Pattern;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ProgramConstraintDocumentorTest {

    @Rule
    public TemporaryFolder tmp_ = new TemporaryFolder();

    /** Both tables are written under the base directory; a constraint's row marks exactly its properties. */
    @Test
    public void writesBothTables() throws Exception {
        // Created first so the tables land in the constraints package path under the temporary
        // root.
        File dir = new File(tmp_.getRoot(), "com/bravivex/portfolioprecision/optimization/constraints");
        dir.mkdirs();
        ConstraintDocumentor.main(new String[] {tmp_.getRoot().getPath()});

        String all = read(new File(dir, "ConstraintPropertiesOverview.html"));
        String sel = read(new File(dir, "SelectionConstraintPropertiesOverview.html"));
        assertEquals(30, count(all, "<TR>"));
        assertEquals(25, count(sel, "<TR>"));
        // the turnover row: one x a supported property, plus the link to its selection row
        String row = row(all, "LimitTurnoverConstraint");
        assertEquals(LimitTurnoverConstraint.getSupportedProperties().size() + 1, count(row, "<B>x</B>"));
        for (ConstraintProperties.Property p : LimitTurnoverConstraint.getSupportedProperties()) {
            // The header row, everything before the first </TR>, names each supported property
            // exactly once in italics.
            assertEquals(1, count(all.substring(0, all.indexOf("</TR>")), "<I>" + p + "</I>"));
        }
        assertEquals(LimitTurnoverConstraint.getSupportedSelectionProperties(SelectionConstraint.SelectionType.GROUP)
                .size(), count(row(sel, "LimitTurnoverConstraint"), "<B>x</B>"));
        // BudgetConstraint has no selection: an empty cell ends its row and it has no selection row
        assertEquals(-1, sel.indexOf("BudgetConstraint"));
        assertTrue(row(all, "BudgetConstraint").endsWith("<TD CLASS=\"NavBarCell1\">&nbsp;</TD>"));
    }

    private static String row(String html, String name) {
        // Cuts from the NAME anchor to the next </TR>; an absent name gives start -1 and substring
        // throws, failing the test.
        int start = html.indexOf("NAME=\"" + name + "\"");
        return html.substring(start, html.indexOf("</TR>", start));
    }

    private static int count(String s, String what) {
        // Limit -1 keeps trailing empty pieces, so a match at the very end still counts:
        // "a<TR>b<TR>" splits into three pieces, giving 2; Pattern.quote makes the text literal.
        return s.split(Pattern.quote(what), -1).length - 1;
    }

    private static String read(File f) throws Exception {
        return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
    }
}
