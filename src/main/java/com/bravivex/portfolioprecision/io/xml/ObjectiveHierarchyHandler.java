/*
 * Reads and writes a strategy's OBJECTIVE_HIERARCHY, a set of objective terms each ranked by
 * priority with a tolerance in percent or absolute units. The constructor clears the strategy's
 * existing hierarchy and sets its enabled flag, so reading replaces rather than merges. Each
 * OBJECTIVE_TERM_REF tag then adds one term found by name in the strategy. The writer emits the
 * same names and writes nothing when there are no terms.
 */
package com.bravivex.portfolioprecision.io.xml;

import com.bravivex.portfolioprecision.optimization.ObjectiveHierarchy;
import com.bravivex.portfolioprecision.optimization.ObjectiveTerm;
import com.bravivex.portfolioprecision.optimization.Strategy;

import java.io.IOException;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

class ObjectiveHierarchyHandler extends WorkspaceElementHandler {

    private ObjectiveHierarchy objectiveHierarchy_;
    private Strategy strategy_;

    static final class Element {
        static final String OBJECTIVE_HIERARCHY = "OBJECTIVE_HIERARCHY";
        static final String OBJECTIVE_TERM_REF = "OBJECTIVE_TERM_REF";

        private Element() {
        }
    }

    static final class Attribute {
        static final String PRIORITY = "priority";
        static final String NAME = "name";
        static final String TOLERANCE = "tolerance";
        static final String TOLERANCE_UNIT = "tolerance-unit";
        // values in tolerance-unit
        static final String PERCENT_TOLERANCE = "PERCENT";
        static final String ABSOLUTE_TOLERANCE = "ABSOLUTE";

        // actual values
        static final int PERCENT = ObjectiveHierarchy.PERCENT;
        static final int ABSOLUTE = ObjectiveHierarchy.ABSOLUTE;

        private Attribute() {
        } // prevent instantiation of solely static class
    }

    ObjectiveHierarchyHandler(BaseHandler bh, Strategy st, boolean enabled) {
        super(bh);
        objectiveHierarchy_ = st.getObjectiveHierarchy();
        // Reset runs before any child element is read, so terms from an earlier load do not
        // survive.
        objectiveHierarchy_.reset();
        objectiveHierarchy_.setEnabled(enabled);
        strategy_ = st;
    }

    @Override
    public void endElement(String namespaceURI, String localName, String qName) {
        if (qName.equals(Element.OBJECTIVE_HIERARCHY))
            super.resetHandler();
    }

    @Override
    void destroy() {
        // This handler is reset before destruction is passed to the parent.
        super.resetHandler();
        getParentHandler().destroy();
    }

    @Override
    public void startElement(String namespaceURI, String localName,
            String qName, Attributes atts) throws SAXException {
        if (qName.equals(Element.OBJECTIVE_TERM_REF)) {
            final String name = atts.getValue(Attribute.NAME);
            final ObjectiveTerm term = strategy_.getObjectiveTerm(name);
            // A name the strategy does not know is skipped silently, with no error reported.
            if (term != null) {
                try {
                    // Integer.parseInt and Double.parseDouble throw NumberFormatException, a
                    // subclass of IllegalArgumentException, so bad numbers are reported by the
                    // same catch as a bad unit.
                    final int pr = Integer.parseInt(atts
                            .getValue(Attribute.PRIORITY));
                    final double tol = Double.parseDouble(atts
                            .getValue(Attribute.TOLERANCE));
                    final int unit;
                    String str = atts.getValue(Attribute.TOLERANCE_UNIT);
                    // ABSOLUTE must match exactly while PERCENT is compared ignoring case:
                    // "percent" is accepted, "absolute" is rejected.
                    if (str.compareTo(Attribute.ABSOLUTE_TOLERANCE) == 0)
                        unit = Attribute.ABSOLUTE;
                    else if (str
                            .compareToIgnoreCase(Attribute.PERCENT_TOLERANCE) == 0)
                        unit = Attribute.PERCENT;
                    else
                        throw new IllegalArgumentException(
                                "tolerance-unit must be either PERCENT or ABSOLUTE");

                    // For example priority="2" tolerance="5" tolerance-unit="PERCENT" adds the
                    // term at priority 2 with tolerance 5 in the PERCENT unit.
                    objectiveHierarchy_.addObjective(term, pr, tol, unit);
                } catch (IllegalArgumentException e) {
                    handleError("error adding objective to hierarchy : " + name
                            + " " + e.getMessage());
                }
            }
        }
    }

    static void writeObjectiveHierarchy(Strategy str, IndentedWriter iw)
            throws IOException {
        final ObjectiveHierarchy hierarchy = str.getObjectiveHierarchy();
        if (hierarchy != null) {
            // Nothing is written for a null or empty hierarchy, not even its enabled flag.
            if (hierarchy.getObjectiveTerms().isEmpty())
                return;

            iw.writeIndents();
            iw.write("<");
            iw.write(Element.OBJECTIVE_HIERARCHY);
            WorkspaceWriter.writeAttribute("enabled", hierarchy
                    .isEnabled(), iw);
            iw.write(">");
            iw.write(WorkspaceWriter.NEWLINE);
            iw.addIndent();

            for (ObjectiveTerm obj : hierarchy.getObjectiveTerms()) {
                iw.writeIndents();
                iw.write("<");
                iw.write(Element.OBJECTIVE_TERM_REF);
                WorkspaceWriter.writeAttribute(Attribute.NAME, obj
                        .getIdentity(), iw);
                WorkspaceWriter.writeAttribute(Attribute.PRIORITY, hierarchy
                        .getPriority(obj), iw);
                WorkspaceWriter.writeAttribute(Attribute.TOLERANCE, hierarchy
                        .getTolerance(obj), iw);
                final int unit = hierarchy.getUnit(obj);
                final String unitStr;
                // Any unit other than ABSOLUTE is written as PERCENT.
                if (unit == Attribute.ABSOLUTE)
                    unitStr = Attribute.ABSOLUTE_TOLERANCE;
                else
                    unitStr = Attribute.PERCENT_TOLERANCE;
                WorkspaceWriter.writeAttribute(Attribute.TOLERANCE_UNIT,
                        unitStr, iw);
                iw.write("/>");
                iw.write(WorkspaceWriter.NEWLINE);
            }

            iw.removeIndent();
            iw.writeIndents();
            iw.write("</");
            iw.write(Element.OBJECTIVE_HIERARCHY);
            iw.write(">");
            iw.write(WorkspaceWriter.NEWLINE);
        }
    }
}
