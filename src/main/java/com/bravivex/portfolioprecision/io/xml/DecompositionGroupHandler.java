/*
 * Reads the children of one DECOMPOSITION_GROUP element into a DecompositionGroup, and writes a
 * group's members back out as reference elements. The parent handler creates this handler,
 * installs it as content handler and then calls setDecompositionGroupAttribute, which builds the
 * group from the start tag's attributes. After that, each OBJECTIVE_TERM_REF or CONSTRAINT_REF
 * child is looked up by name in the Strategy and added to the group. If the group could not be
 * built, the flag set at that point makes every child be ignored. The closing DECOMPOSITION_GROUP
 * tag hands control back through resetHandler.
 */
package com.bravivex.portfolioprecision.io.xml;

import com.bravivex.portfolioprecision.optimization.Constraint;
import com.bravivex.portfolioprecision.optimization.DecompositionGroup;
import com.bravivex.portfolioprecision.optimization.ObjectiveTerm;
import com.bravivex.portfolioprecision.optimization.Strategy;

import java.io.IOException;

import org.apache.log4j.Logger;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

class DecompositionGroupHandler extends WorkspaceElementHandler {

    static final class Element {
        private Element() {
            // empty
        }

        static final String OBJECTIVE_TERM_REF = "OBJECTIVE_TERM_REF";
        static final String CONSTRAINT_REF = "CONSTRAINT_REF";
    }

    static final class Attribute {
        private Attribute() {
            // empty
        }

        static final String NAME = "name";
        static final String DECOMP_GROUP_ID = "decomposition-group-id";
        static final String DECOMP_GROUP_DESC = "decomposition-group-desc";
    }

    private Strategy strategy_;
    private String id_;
    private DecompositionGroup dgroup_;
    /**
     * Set only when the group could not be constructed; while it is true, startElement skips all
     * children, so no reference is ever added to a null group.
     */
    boolean dgroupCreationError_ = false;

    DecompositionGroupHandler(BaseHandler bh //
        , Strategy str) {

        super(bh);
        this.strategy_ = str;
    }

    @Override
    public void endElement(String namespaceURI //
        , String localName //
        , String qName) {

        if (qName.equals(DecompositionGroupsHandler.Element.DECOMPOSITION_GROUP)) {
            // remove this handler
            resetHandler();
        }
    }

    @Override
    void destroy() {

        // Delegate to the parent handler.
        getParentHandler().destroy();
    }

    @Override
    void handleError(String str) throws SAXException {
        // Only the RESUME and RECOVER actions lead to a report here; for any other action this
        // override returns without reporting. id_ holds the name of the reference being handled,
        // so the warning can say what is dropped.
        if (getOnErrorAction() == BaseHandler.OnErrorAction.RESUME
            || getOnErrorAction() == BaseHandler.OnErrorAction.RECOVER) {
            // Report the error and warn that the referenced item is dropped.
            handleRecoverableError(str);
            handleWarning("Dropping " + id_ + ". " + str);
        }
    }

    @Override
    public void startElement(String namespaceURI //
        , String localName //
        , String qName //
        , Attributes atts) //
        throws SAXException {

        if (!dgroupCreationError_) {
            if (qName.equals(Element.OBJECTIVE_TERM_REF)) {
                id_ = atts.getValue(Attribute.NAME);
                ObjectiveTerm objTerm = strategy_.getObjectiveTerm(id_);
                if (objTerm != null) {
                    dgroup_.addObjectiveTerm(objTerm);
                } else {
                    handleError("Objective " + id_ + " is not a valid objective ");
                }
            } else if (qName.equals(Element.CONSTRAINT_REF)) {
                id_ = atts.getValue(Attribute.NAME);
                Constraint cons = strategy_.getConstraint(id_);
                if (cons != null) {
                    dgroup_.addConstraint(cons);
                } else {
                    // A name the Strategy does not know falls back to the string overload of
                    // addConstraint; its IllegalArgumentException becomes a reported error that
                    // names the constraint.
                    try {
                        // may be a Standard Constraint
                        dgroup_.addConstraint(id_);
                    } catch (IllegalArgumentException iae) {
                        // for if this Constraint does not exist.
                        handleError("Constraint " + id_ + " is not a valid constraint ");
                    }
                }
            }
        }
    }

    /**
     * Creates the decomposition group from the element's attributes.
     */
    public void setDecompositionGroupAttribute( //
            Attributes atts) {

        String dgroupid = atts.getValue(Attribute.DECOMP_GROUP_ID);
        String desc = atts.getValue(Attribute.DECOMP_GROUP_DESC);
        try {
            // The message reported below shows that construction throws IllegalArgumentException
            // when the identity is already taken; the flag then disables all children of this
            // element.
            dgroup_ = new DecompositionGroup(strategy_.getDecomposition(), dgroupid, desc);
        } catch (IllegalArgumentException e) {
            dgroupCreationError_ = true;
            try {
                // id_ is set first so that the warning raised in handleError names this group.
                id_ = dgroupid;
                handleError("Decomposition group '" //
                    + dgroupid //
                    + "' exists already");
            } catch (SAXException se) {
                // We should never get here.
                Logger.getLogger(this.getClass()).error(e);
            }
        }
    }

    static void writeDecompositionGroup( //
        DecompositionGroup dgroup //
        , IndentedWriter iw) //
        throws IOException {

        // This indent is not removed here; writeDecompositionGroups removes it after the call, so
        // the two must stay paired.
        iw.addIndent();

        iw.write(WorkspaceWriter.NEWLINE);

        for (Object obj : dgroup.getElements()) {
            iw.writeIndents();
            iw.write("<");

            final String id;
            if (obj instanceof ObjectiveTerm) {
                id = ((ObjectiveTerm) obj).getIdentity();
                iw.write(DecompositionGroupHandler.Element.OBJECTIVE_TERM_REF);
            } else if (obj instanceof Constraint) {
                id = ((Constraint) obj).getIdentity();
                iw.write(DecompositionGroupHandler.Element.CONSTRAINT_REF);
            } else {
                // Members that are neither ObjectiveTerm nor Constraint are written by their
                // toString text as CONSTRAINT_REF. On reading, that name falls through to the
                // string overload of addConstraint.
                iw.write(DecompositionGroupHandler.Element.CONSTRAINT_REF);
                id = obj.toString(); // should be a StandardConstraint
            }

            WorkspaceWriter.writeAttribute(
                DecompositionGroupHandler.Attribute.NAME, //
                id, iw);

            iw.write(" />");
            iw.write(WorkspaceWriter.NEWLINE);
        }
    }
}
