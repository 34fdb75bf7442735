/*
 * Generates two HTML matrix pages that mark which ConstraintProperties.Property values each
 * constraint type supports. One page covers plain properties; the other covers selection
 * properties queried with the GROUP selection type. main collects each constraint's supported set
 * into TreeMaps keyed by constraint name. It unions those sets into column lists sorted by their
 * toString text, then writes into both files in lockstep: header, table heading row, one row per
 * constraint, footer. Plain-page rows for constraints with selection support link to the matching
 * anchor on the selection page. I/O failures are logged and both writers are closed in a finally
 * block.
 */
package com.bravivex.portfolioprecision;

import com.bravivex.portfolioprecision.optimization.constraints.BudgetConstraint;
import com.bravivex.portfolioprecision.optimization.constraints.ConstraintProperties;
import com.bravivex.portfolioprecision.optimization.constraints.LimitAbsoluteHoldingConstraint;
import com.bravivex.portfolioprecision.optimization.constraints.LimitAlmostLongTermGainsConstraint;
import com.bravivex.portfolioprecision.optimization.constraints.LimitBuyConstraint;
import com.bravivex.portfolioprecision.optimization.constraints.LimitCustomNetTaxGainsConstraint;
import com.bravivex.portfolioprecision.optimization.constraints.LimitHoldingConstraint;
import com.bravivex.portfolioprecision.optimization.constraints.LimitIssuerTradesConstraint;
import com.bravivex.portfolioprecision.optimization.constraints.LimitLongHoldingConstraint;
import com.bravivex.portfolioprecision.optimization.constraints.LimitLongNamesConstraint;
import com.bravivex.portfolioprecision.optimization.constraints.LimitLongShortRatioConstraint;
import com.bravivex.portfolioprecision.optimization.constraints.LimitMinimumHoldingPeriodConstraint;
import com.bravivex.portfolioprecision.optimization.constraints.LimitModelDeviationConstraint;
import com.bravivex.portfolioprecision.optimization.constraints.LimitNamesConstraint;
import com.bravivex.portfolioprecision.optimization.constraints.LimitNetTaxGainsConstraint;
import com.bravivex.portfolioprecision.optimization.constraints.LimitNetTaxLossesConstraint;
import com.bravivex.portfolioprecision.optimization.constraints.LimitNumBuyTradesConstraint;
import com.bravivex.portfolioprecision.optimization.constraints.LimitNumSellTradesConstraint;
import com.bravivex.portfolioprecision.optimization.constraints.LimitNumTradesConstraint;
import com.bravivex.portfolioprecision.optimization.constraints.LimitRelativeMarginalContributionToRiskConstraint;
import com.bravivex.portfolioprecision.optimization.constraints.LimitSellConstraint;
import com.bravivex.portfolioprecision.optimization.constraints.LimitShortHoldingConstraint;
import com.bravivex.portfolioprecision.optimization.constraints.LimitShortNamesConstraint;
import com.bravivex.portfolioprecision.optimization.constraints.LimitTaxLiabilityConstraint;
import com.bravivex.portfolioprecision.optimization.constraints.LimitTotalRiskConstraint;
import com.bravivex.portfolioprecision.optimization.constraints.LimitTradeConstraint;
import com.bravivex.portfolioprecision.optimization.constraints.LimitTurnoverConstraint;
import com.bravivex.portfolioprecision.optimization.constraints.LimitWeightedAvgConstraint;
import com.bravivex.portfolioprecision.optimization.constraints.RobustConstraint;
import com.bravivex.portfolioprecision.optimization.constraints.SelectionConstraint;
import com.bravivex.portfolioprecision.optimization.constraints.ThresholdHoldingConstraint;
import com.bravivex.portfolioprecision.optimization.constraints.ThresholdTradeConstraint;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.apache.log4j.Logger;

/**
 * Writes HTML overviews of the properties supported by each constraint.
 */
public class ConstraintDocumentor {

    /**
     * Platform separator: "/" on Unix, "\" on Windows.
     */
    static final String FS = System.getProperty("file.separator");

    /**
     * DIR starts and ends with a separator, so baseDir + DIR + file name forms a full path. On
     * Unix it is "/com/bravivex/portfolioprecision/optimization/constraints/".
     */
    static final String DIR = FS + "com" + FS + "bravivex" + FS + "portfolioprecision" + FS + "optimization" + FS
            + "constraints" + FS;

    /**
     * Constraint documentor main method.
     * 
     * @param args
     *            the arguments
     */
    @SuppressFBWarnings
    public static void main(final String[] args) {
        // With exactly one argument, that argument replaces the working directory as the base.
        // With zero arguments, or with two or more, user.dir is kept.
        String baseDir = System.getProperty("user.dir");

        if (args.length == 1) {
            baseDir = args[0];
        }

        // Declared outside the try so the finally block can close whichever writers were opened.
        // If the second FileWriter fails, the first is still closed.
        FileWriter fwc = null;
        FileWriter fwsc = null;

        // A TreeMap emits rows in alphabetical key order, whatever the put order. For example,
        // "LimitCustomNetTaxGainsConstraint" is put late but is written before
        // "LimitHoldingConstraint".
        Map<String, Set<ConstraintProperties.Property>> constraintProps = new TreeMap<>();

        // Each key becomes both a link target ("<key>.html") and an anchor name in the output, so
        // it must match the constraint's page name exactly.
        constraintProps.put("BudgetConstraint", BudgetConstraint.getSupportedProperties());
        constraintProps.put("LimitAbsoluteHoldingConstraint", LimitAbsoluteHoldingConstraint.getSupportedProperties());
        constraintProps.put("LimitAlmostLongTermGainsConstraint",
                LimitAlmostLongTermGainsConstraint.getSupportedProperties());
        constraintProps.put("LimitBuyConstraint", LimitBuyConstraint.getSupportedProperties());
        constraintProps.put("LimitHoldingConstraint", LimitHoldingConstraint.getSupportedProperties());
        constraintProps.put("LimitLongHoldingConstraint", LimitLongHoldingConstraint.getSupportedProperties());
        constraintProps.put("LimitIssuerTradesConstraint", LimitIssuerTradesConstraint.getSupportedProperties());
        constraintProps.put("LimitLongNamesConstraint", LimitLongNamesConstraint.getSupportedProperties());
        constraintProps.put("LimitLongShortRatioConstraint", LimitLongShortRatioConstraint.getSupportedProperties());
        constraintProps.put("LimitMinimumHoldingPeriodConstraint",
                LimitMinimumHoldingPeriodConstraint.getSupportedProperties());
        constraintProps.put("LimitModelDeviationConstraint", LimitModelDeviationConstraint.getSupportedProperties());
        constraintProps.put("LimitNamesConstraint", LimitNamesConstraint.getSupportedProperties());
        constraintProps.put("LimitNetTaxGainsConstraint", LimitNetTaxGainsConstraint.getSupportedProperties());
        constraintProps.put("LimitNetTaxLossesConstraint", LimitNetTaxLossesConstraint.getSupportedProperties());
        constraintProps.put("LimitCustomNetTaxGainsConstraint",
                LimitCustomNetTaxGainsConstraint.getSupportedProperties());
        constraintProps.put("LimitNumBuyTradesConstraint", LimitNumBuyTradesConstraint.getSupportedProperties());
        constraintProps.put("LimitNumSellTradesConstraint", LimitNumSellTradesConstraint.getSupportedProperties());
        constraintProps.put("LimitNumTradesConstraint", LimitNumTradesConstraint.getSupportedProperties());
        constraintProps.put("LimitRelativeMarginalContributionToRiskConstraint",
                LimitRelativeMarginalContributionToRiskConstraint.getSupportedProperties());
        constraintProps.put("LimitSellConstraint", LimitSellConstraint.getSupportedProperties());
        constraintProps.put("LimitShortHoldingConstraint", LimitShortHoldingConstraint.getSupportedProperties());
        constraintProps.put("LimitShortNamesConstraint", LimitShortNamesConstraint.getSupportedProperties());
        constraintProps.put("LimitTaxLiabilityConstraint", LimitTaxLiabilityConstraint.getSupportedProperties());
        constraintProps.put("LimitTotalRiskConstraint", LimitTotalRiskConstraint.getSupportedProperties());
        constraintProps.put("LimitTradeConstraint", LimitTradeConstraint.getSupportedProperties());
        constraintProps.put("LimitTurnoverConstraint", LimitTurnoverConstraint.getSupportedProperties());
        constraintProps.put("LimitWeightedAvgConstraint", LimitWeightedAvgConstraint.getSupportedProperties());
        constraintProps.put("RobustConstraint", RobustConstraint.getSupportedProperties());
        constraintProps.put("ThresholdHoldingConstraint", ThresholdHoldingConstraint.getSupportedProperties());
        constraintProps.put("ThresholdTradeConstraint", ThresholdTradeConstraint.getSupportedProperties());

        // Holds a subset of the constraints. BudgetConstraint, LimitNetTaxGainsConstraint,
        // LimitNetTaxLossesConstraint, LimitCustomNetTaxGainsConstraint and
        // LimitTaxLiabilityConstraint have no entry here. On the plain page they get a blank
        // Selection cell, and the selection page has no row for them.
        Map<String, Set<ConstraintProperties.Property>> selectionConstraintProps = new TreeMap<>();

        // Only the GROUP selection type is queried, so the selection page documents properties for
        // that type alone.
        SelectionConstraint.SelectionType type = SelectionConstraint.SelectionType.GROUP;

        selectionConstraintProps.put("LimitAbsoluteHoldingConstraint",
                LimitAbsoluteHoldingConstraint.getSupportedSelectionProperties(type));
        selectionConstraintProps.put("LimitAlmostLongTermGainsConstraint",
                LimitAlmostLongTermGainsConstraint.getSupportedSelectionProperties(type));
        selectionConstraintProps.put("LimitBuyConstraint",
                LimitBuyConstraint.getSupportedSelectionProperties(type));
        selectionConstraintProps.put("LimitHoldingConstraint",
                LimitHoldingConstraint.getSupportedSelectionProperties(type));
        selectionConstraintProps.put("LimitIssuerTradesConstraint",
                LimitIssuerTradesConstraint.getSupportedSelectionProperties(type));
        selectionConstraintProps.put("LimitLongHoldingConstraint",
                LimitLongHoldingConstraint.getSupportedSelectionProperties(type));
        selectionConstraintProps.put("LimitLongNamesConstraint",
                LimitLongNamesConstraint.getSupportedSelectionProperties(type));
        selectionConstraintProps.put("LimitLongShortRatioConstraint",
                LimitLongShortRatioConstraint.getSupportedSelectionProperties(type));
        selectionConstraintProps.put("LimitMinimumHoldingPeriodConstraint",
                LimitMinimumHoldingPeriodConstraint.getSupportedSelectionProperties(type));
        selectionConstraintProps.put("LimitModelDeviationConstraint",
                LimitModelDeviationConstraint.getSupportedSelectionProperties(type));
        selectionConstraintProps.put("LimitNamesConstraint", LimitNamesConstraint.getSupportedSelectionProperties(type));
        selectionConstraintProps.put("LimitNumBuyTradesConstraint",
                LimitNumBuyTradesConstraint.getSupportedSelectionProperties(type));
        selectionConstraintProps.put("LimitNumSellTradesConstraint",
                LimitNumSellTradesConstraint.getSupportedSelectionProperties(type));
        selectionConstraintProps.put("LimitNumTradesConstraint",
                LimitNumTradesConstraint.getSupportedSelectionProperties(type));
        selectionConstraintProps.put("LimitRelativeMarginalContributionToRiskConstraint",
                LimitRelativeMarginalContributionToRiskConstraint.getSupportedSelectionProperties(type));
        selectionConstraintProps.put("LimitSellConstraint",
                LimitSellConstraint.getSupportedSelectionProperties(type));
        selectionConstraintProps.put("LimitShortHoldingConstraint",
                LimitShortHoldingConstraint.getSupportedSelectionProperties(type));
        selectionConstraintProps.put("LimitShortNamesConstraint",
                LimitShortNamesConstraint.getSupportedSelectionProperties(type));
        selectionConstraintProps.put("LimitTotalRiskConstraint",
                LimitTotalRiskConstraint.getSupportedSelectionProperties(type));
        selectionConstraintProps.put("LimitTradeConstraint", LimitTradeConstraint.getSupportedSelectionProperties(type));
        selectionConstraintProps.put("LimitTurnoverConstraint",
                LimitTurnoverConstraint.getSupportedSelectionProperties(type));
        selectionConstraintProps.put("LimitWeightedAvgConstraint",
                LimitWeightedAvgConstraint.getSupportedSelectionProperties(type));
        selectionConstraintProps.put("RobustConstraint", RobustConstraint.getSupportedSelectionProperties(type));
        selectionConstraintProps.put("ThresholdHoldingConstraint",
                ThresholdHoldingConstraint.getSupportedSelectionProperties(type));
        selectionConstraintProps.put("ThresholdTradeConstraint",
                ThresholdTradeConstraint.getSupportedSelectionProperties(type));
        selectionConstraintProps.put("ThresholdTradeConstraint",
                ThresholdTradeConstraint.getSupportedSelectionProperties(type));

        // The union across all constraints becomes the column set. A property supported by several
        // constraints appears in the set once, so it gets a single column.
        Set<ConstraintProperties.Property> allPropSet = new HashSet<>();

        for (Set<ConstraintProperties.Property> conSet : constraintProps.values()) {
            allPropSet.addAll(conSet);
        }

        Set<ConstraintProperties.Property> allSelectionPropSet = new HashSet<>();

        for (Set<ConstraintProperties.Property> conSelSet : selectionConstraintProps.values()) {
            allSelectionPropSet.addAll(conSelSet);
        }

        // HashSet iteration order is unspecified, so the sets are copied into lists and sorted to
        // fix the column order.
        List<ConstraintProperties.Property> allProperties = new ArrayList<>(allPropSet);

        List<ConstraintProperties.Property> selectionProperties = new ArrayList<>(allSelectionPropSet);

        // Sorting by toString, the same text printed in the heading cells, makes the columns read
        // alphabetically.
        Comparator<ConstraintProperties.Property> propertyComparator = new Comparator<ConstraintProperties.Property>() {
            public int compare(final ConstraintProperties.Property o1, final ConstraintProperties.Property o2) {
                return o1.toString().compareTo(o2.toString());
            }
        };

        // The same sorted list must drive both the heading row and every data row, so each "x"
        // lands under its own column.
        Collections.sort(allProperties, propertyComparator);
        Collections.sort(selectionProperties, propertyComparator);

        try {

            // FileWriter overwrites any existing file. If the target directory does not exist, the
            // constructor throws an IOException, which the catch below logs, and nothing is
            // written.
            fwc = new FileWriter(baseDir + DIR + "ConstraintPropertiesOverview.html");

            fwsc = new FileWriter(baseDir + DIR + "SelectionConstraintPropertiesOverview.html");

            // Call order matters: the header opens the TABLE, the heading row and data rows go
            // inside it, and printFooter closes it.
            printConstraintHeader(fwc);

            printSelectionConstraintHeader(fwsc);

            // Only the plain page gets the extra Selection column. Every plain row writes exactly
            // one matching cell, at 399–402 or at 415.
            printTableHeader(allProperties, fwc, true);

            printTableHeader(selectionProperties, fwsc, false);

            for (Map.Entry<String, Set<ConstraintProperties.Property>> entry : constraintProps.entrySet()) {
                String constraint = entry.getKey();

                // The first cell both links to "<constraint>.html" and declares a NAME anchor. For
                // example, "RobustConstraint" gives HREF="RobustConstraint.html"
                // NAME="RobustConstraint".
                fwc.write("<TR><TD CLASS=\"NavBarCell1\"><A HREF=\"");

                fwc.write(constraint);
                fwc.write(".html\" NAME=\"");
                fwc.write(constraint);
                fwc.write("\">");
                fwc.write(constraint);
                fwc.write("</A></TD>");

                printConstraintProps(allProperties, entry.getValue(), fwc);

                // The loop walks constraintProps, so the selection page only gets rows for
                // constraints present in both maps. Those rows keep the same alphabetical order.
                if (selectionConstraintProps.containsKey(constraint)) {
                    // Links to "SelectionConstraintPropertiesOverview.html#<constraint>", which
                    // resolves to the NAME anchor written for this constraint at 406.
                    fwc.write("<TD CLASS=\"NavBarCell1\"><A HREF=\"");
                    fwc.write("SelectionConstraintPropertiesOverview.html#");
                    fwc.write(constraint);
                    fwc.write("\"><B>x</B></A></TD>");

                    fwsc.write("<TR><TD CLASS=\"NavBarCell1\"><A HREF=\"");
                    fwsc.write(constraint);
                    fwsc.write(".html\" NAME=\"");
                    fwsc.write(constraint);
                    fwsc.write("\">");
                    fwsc.write(constraint);
                    fwsc.write("</A></TD>");

                    printConstraintProps(selectionProperties, selectionConstraintProps.get(constraint), fwsc);
                    // The selection row is closed inside this branch. The plain row is closed at
                    // 417, after its Selection cell, in both branches.
                    fwsc.write("</TR>\n");
                } else {
                    // A blank cell keeps this row as wide as the heading row, which includes the
                    // Selection column.
                    fwc.write("<TD CLASS=\"NavBarCell1\">&nbsp;</TD>");
                }
                fwc.write("</TR>\n");
            }
            // If an IOException stops the loop early, the footers are never written and both files
            // are left without closing tags. The writers are still closed in the finally block.
            printFooter(fwc);
            printFooter(fwsc);

        } catch (IOException e) {
            // The exception is logged and not rethrown, so main returns normally even when nothing
            // was written.
            Logger.getLogger(ConstraintDocumentor.class).error(e);
        } finally {

            // Each close has its own try, so a failure closing the first writer does not prevent
            // closing the second. Closing also flushes any buffered output to disk.
            if (fwc != null) {
                try {
                    fwc.close();
                } catch (IOException e) {
                    Logger.getLogger(ConstraintDocumentor.class).error(e);
                }
            }
            if (fwsc != null) {
                try {
                    fwsc.close();
                } catch (IOException e) {
                    Logger.getLogger(ConstraintDocumentor.class).error(e);
                }
            }
        }

    }

    /**
     * Prints the HTML header.
     * 
     * @param w
     *            the writer
     * 
     * @throws IOException
     *             Signals that an I/O exception has occurred.
     */
    static void printConstraintHeader(final Writer w) throws IOException {
        // Leaves the BODY and TABLE open for printTableHeader and the rows. printFooter closes
        // them.
        w.write("<HTML>\n<HEAD>\n");
        // The stylesheet path climbs five levels from the constraints directory (constraints,
        // optimization, portfolioprecision, bravivex, com) to reach the base directory.
        w.write("<LINK REL =\"stylesheet\" TYPE=\"text/css\" " + "HREF=\"../../../../../stylesheet.css\" TITLE=\"Style\">\n");
        w.write("</HEAD>\n<BODY>\n<H1>Constraint Properties</H1>\n<TABLE BORDER=\"1\">\n");

    }

    /**
     * Prints the HTML header.
     * 
     * @param w
     *            the writer
     * 
     * @throws IOException
     *             Signals that an I/O exception has occurred.
     */
    static void printSelectionConstraintHeader(final Writer w) throws IOException {
        w.write("<HTML>\n<HEAD>\n");
        // Uses the same five-level stylesheet path as the plain page, because both files are
        // written to the same directory.
        w.write("<LINK REL =\"stylesheet\" TYPE=\"text/css\" " + "HREF=\"../../../../../stylesheet.css\" TITLE=\"Style\">\n");
        // Differs from the plain header only in the H1 title and the missing newline after BODY.
        w.write("</HEAD>\n<BODY><H1>Selection Constraint Properties</H1>\n<TABLE BORDER=\"1\">\n");
    }

    /**
     * Prints the HTML footer.
     * 
     * @param w
     *            the writer
     * 
     * @throws IOException
     *             Signals that an I/O exception has occurred.
     */
    static void printFooter(final Writer w) throws IOException {
        // Closes the TABLE, BODY and HTML tags opened by either header method, so it must be the
        // last write to a file.
        w.write("</TABLE>\n</BODY>\n</HTML>\n");

    }

    /**
     * Prints a table header.
     * 
     * @param props
     *            the properties
     * @param w
     *            the writer
     * @param inclSel
     *            flag to include the selection column
     * 
     * @throws IOException
     *             Signals that an I/O exception has occurred.
     */
    static void printTableHeader(final List<ConstraintProperties.Property> props, final Writer w, final boolean inclSel)
            throws IOException {
        // The row has a fixed "Constraint Name" cell, then one italic cell per property in list
        // order, then an optional Selection cell. With n properties it has n+1 cells, or n+2 when
        // inclSel is true.
        w.write("<TR BGCOLOR=\"#CCCCFF\" CLASS=\"TableHeadingColor\"><TD><B>Constraint Name</B></TD>");
        for (ConstraintProperties.Property prop : props) {
            w.write("<TD><I>");
            w.write(prop.toString());
            w.write("</I></TD>");
        }
        if (inclSel) {
            w.write("<TD>Selection</TD>");
        }
        w.write("</TR>\n");
    }

    /**
     * Prints the supported properties of a constraint.
     * 
     * @param props
     *            the properties
     * @param suppProps
     *            the supported properties
     * @param w
     *            the writer
     * 
     * @throws IOException
     *             Signals that an I/O exception has occurred.
     */
    static void printConstraintProps(final List<ConstraintProperties.Property> props,
            final Set<ConstraintProperties.Property> suppProps, final Writer w) throws IOException {
        // Iterates the full column list rather than suppProps, so every row has one cell per
        // heading column. Example: for props [A, B, C] and suppProps {B}, the cells are blank, x,
        // blank.
        for (ConstraintProperties.Property prop : props) {
            w.write("<TD CLASS=\"NavBarCell1\">");
            w.write(suppProps.contains(prop) ? "<B>x</B>" : "&nbsp;");
            w.write("</TD>");
        }
    }
}
