/*
 * Reads and writes the OBJECTIVES block of a strategy. During parsing, each OBJECTIVE tag creates
 * an Objective in the given strategy. The OBJECTIVE_TERM_REF tags that follow add weighted
 * references to terms looked up in that strategy, and the closing OBJECTIVE tag clears the current
 * objective and the error flag. When the error policy allows recovery, an error in a non-active
 * objective drops that objective instead of going to the base error handling. The static writers
 * produce the element and attribute names that the reader expects.
 */
package com.bravivex.portfolioprecision.io.xml;

import com.bravivex.portfolioprecision.optimization.Objective;
import com.bravivex.portfolioprecision.optimization.ObjectiveTerm;
import com.bravivex.portfolioprecision.optimization.Strategy;

import java.io.IOException;
import java.util.Collection;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

class ObjectiveHandler extends WorkspaceElementHandler {

    private Strategy strategy;
    /**
     * The objective being filled; null between OBJECTIVE elements, which is how handleError tells
     * whether there is anything to drop.
     */
    private Objective currentObjective = null;
    /**
     * Identity from the constructor; the objective with this id is never dropped, so its errors
     * always take the base handling.
     */
    private String activeObjectiveId;
    /**
     * Cleared once the current objective is dropped, so its remaining term references are skipped
     * until the closing OBJECTIVE tag sets it back.
     */
    private boolean objectiveOk = true;
    
    ObjectiveHandler(BaseHandler bh, Strategy str, String aoid) {
        super(bh);
        strategy = str;
        activeObjectiveId = aoid;

    }  

    @Override
    public void endElement(String namespaceURI, String localName, String qName) {
        if (qName.equals("OBJECTIVES"))
            super.resetHandler();
        else if (qName.equals(Element.OBJECTIVE)){
            currentObjective = null;
            objectiveOk = true;
        }
        
    }

    @Override
    void destroy() {
        getParentHandler().destroy();
    }
    
    @Override
    void handleError(String s) throws SAXException {
        // a non-active objective with errors is dropped when recovery is allowed
        if (currentObjective != null) {
            // Dropping needs both a RESUME or RECOVER policy and an objective other than the
            // active one. The dropped objective is removed through destroyElement and then
            // destroyed itself.
            if ((getOnErrorAction() == BaseHandler.OnErrorAction.RESUME ||
                    getOnErrorAction() == BaseHandler.OnErrorAction.RECOVER)
                    && !currentObjective.getIdentity().equals(activeObjectiveId)) {
                handleRecoverableError(s);
                handleWarning("Non-active objective will be destroyed: " + currentObjective.getIdentity());
                destroyElement(currentObjective.getIdentity());
                currentObjective.destroy();
                objectiveOk = false;
            } else
                super.handleError(s);
       } else
           super.handleError(s);
    }
    
    static final class Element {

        static final String OBJECTIVE = "OBJECTIVE";

        static final String OBJECTIVE_TERM_REF = "OBJECTIVE_TERM_REF";

        private Element() {
        }
    }

    @Override
    public void startElement(String namespaceURI, String localName,
            String qName, Attributes atts) throws SAXException {
        if (qName.equals(Element.OBJECTIVE)) {
            final String id = atts.getValue(Attribute.OBJECTIVE_ID);
            final String target = atts.getValue(Attribute.TARGET);
            final String desc = atts.getValue(Attribute.DESCRIPTION);
            try {
                // Assigned before the target is checked, so a missing or unknown target reaches
                // handleError with this objective as current and can be dropped.
                currentObjective = new Objective(strategy, id, desc);
                // A missing target is reported directly; an unknown name makes valueOf throw
                // IllegalArgumentException, which lands in the catch below.
                if (target == null)
                    handleError("missing target for objective: " + id);
                else
                    currentObjective.setTarget(Objective.Target.valueOf(target));
            } catch (IllegalArgumentException e) {
                handleError(e.getMessage());
            }
        } else if (qName.equals(Element.OBJECTIVE_TERM_REF) && objectiveOk) {
            // Reached only while objectiveOk holds, so references inside a dropped objective are
            // ignored.
            String name = atts.getValue(Attribute.NAME);
            String weight = atts.getValue(Attribute.WEIGHT);
            try {
                // An absent weight defaults to 1.0; weight="abc" throws NumberFormatException and
                // goes to handleError.
                final double w = weight == null ? 1.0 : Double.parseDouble(weight);
                // Terms are resolved in the same strategy; a name it does not know is reported as
                // an invalid reference.
                ObjectiveTerm ot = strategy.getObjectiveTerm(name);
                if (ot == null)
                    handleError("invalid reference to objective term: " + name);
                else
                    currentObjective.addObjectiveTerm(ot, w);
            } catch (NumberFormatException e) {
                handleError(e.getMessage());
            } catch (IllegalArgumentException e) {
                handleError(e.getMessage());
            }
        }
    }

    static final class Attribute {

        static final String NAME = "name";

        static final String WEIGHT = "weight";

        static final String OBJECTIVE_ID = "objective-id";
        static final String TARGET = "target";
        static final String DESCRIPTION = "desc";

        private Attribute() {
        }
    }

    static void writeObjectives(Strategy str, IndentedWriter iw)
            throws IOException {
        final Collection<Objective> objectives = str.getObjectives();
        // An empty collection is written as a self-closing OBJECTIVES tag; active-objective
        // appears only when the strategy has an active objective.
        if (!objectives.isEmpty()) {
            iw.writeIndents();
            iw.write("<");
            iw.write("OBJECTIVES");
            final Objective act = str.getActiveObjective();
            if (act != null)
                WorkspaceWriter.writeAttribute("active-objective", act
                    .getIdentity(), iw);
            iw.write(">");
            iw.write(WorkspaceWriter.NEWLINE);
            iw.addIndent();

            for (Objective obj : objectives) {
                writeObjective(obj, iw);
            }
            iw.removeIndent();
            iw.writeIndents();
            iw.write("</");
            iw.write("OBJECTIVES");
            iw.write(">");
            iw.write(WorkspaceWriter.NEWLINE);
        } else {
            iw.writeIndents();
            iw.write("<");
            iw.write("OBJECTIVES");
            iw.write("/>");
            iw.write(WorkspaceWriter.NEWLINE);
        }

    }

    static void writeObjective(Objective obj, IndentedWriter iw)
            throws IOException {
        iw.writeIndents();
        iw.write("<");
        iw.write(Element.OBJECTIVE);
        WorkspaceWriter.writeAttribute(Attribute.OBJECTIVE_ID, obj.getIdentity(),
                iw);
        WorkspaceWriter
                .writeAttribute(Attribute.DESCRIPTION, obj.getDescription(), iw);
        WorkspaceWriter.writeAttribute(Attribute.TARGET, obj.getTarget().toString(), iw);
        iw.write(">");
        iw.write(WorkspaceWriter.NEWLINE);
        iw.addIndent();
        for (ObjectiveTerm ot : obj.getObjectiveTerms()) {
            // Every term is written with its weight, so files written here never use the reader's
            // 1.0 default.
            final double weight = obj.getObjectiveTermWeight(ot);
            iw.writeIndents();
            iw.write("<");
            iw.write(Element.OBJECTIVE_TERM_REF);
            WorkspaceWriter.writeAttribute(Attribute.NAME, ot.getIdentity(), iw);
            WorkspaceWriter.writeAttribute(Attribute.WEIGHT, weight, iw);
            iw.write("/>");
            iw.write(WorkspaceWriter.NEWLINE);
        }
        iw.removeIndent();
        iw.writeIndents();
        iw.write("</");
        iw.write(Element.OBJECTIVE);
        iw.write(">");
        iw.write(WorkspaceWriter.NEWLINE);
    }
}
