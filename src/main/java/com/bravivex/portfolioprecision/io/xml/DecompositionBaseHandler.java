/*
 * Reads and writes the element that names a strategy's holdings decomposition base. Reading
 * resolves OBJECTIVE_TERM_REF or CONSTRAINT_REF names against the Strategy given at construction.
 * When the object found implements HoldingsDecompositionBase, it is stored on the strategy's
 * Decomposition; a CONSTRAINT_REF name with no matching constraint is passed to the decomposition
 * as a plain string instead. The resolved base and the last name read are kept in fields that
 * handleError consults. writeDecompositionBase writes whichever form the decomposition holds and
 * picks the tag from its type.
 */
package com.bravivex.portfolioprecision.io.xml;

import com.bravivex.portfolioprecision.optimization.Constraint;
import com.bravivex.portfolioprecision.optimization.Decomposition;
import com.bravivex.portfolioprecision.optimization.HoldingsDecompositionBase;
import com.bravivex.portfolioprecision.optimization.ObjectiveTerm;
import com.bravivex.portfolioprecision.optimization.Strategy;

import java.io.IOException;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * Handler for parsing the Decomposition Base element.
 */
class DecompositionBaseHandler extends WorkspaceElementHandler {

    DecompositionBaseHandler(BaseHandler bh, Strategy strategy) {
        super(bh);
        this.strategy_ = strategy;
    }
      
    /**
     * Attributes.
     */
    static final class Attribute {

        private Attribute() {
            // Prevent instantiation.
        }

        static final String NAME = "name";
    }

    /**
     * Elements which this handler expects.
     */
    static final class Element {

        private Element() {
            // Prevent instantiation.
        }

        static final String OBJECTIVE_TERM_REF = "OBJECTIVE_TERM_REF";

        static final String CONSTRAINT_REF = "CONSTRAINT_REF";
    }

    @Override
    public void endElement(final String namespaceURI,
            final String localName,
            final String qName) {
        // Only the closing DECOMPOSITION_BASE tag ends this handler's turn; end tags of the
        // reference elements are ignored.
        if (qName.equals("DECOMPOSITION_BASE")) {
            super.resetHandler();
        }
    }

    @Override
    void destroy() {
        // Destruction is passed straight to the parent handler rather than handled here.
        getParentHandler().destroy();

    }

    @Override
    void handleError(String message) throws SAXException {
        // Errors are reported only under RESUME or RECOVER, and only while no base has been
        // resolved; in every other case the message is dropped without being reported. The warning
        // names the last id read.
        if (getOnErrorAction() == BaseHandler.OnErrorAction.RESUME
                || getOnErrorAction() == BaseHandler.OnErrorAction.RECOVER
                ) {
            if (decompBase_ == null) {
                // Log recoverable error.
                handleRecoverableError(message);
                handleWarning("Dropping " + id + ". objective-term-ref or constraint-ref doesnt exist in the strategy: " + id);
            }
        }
    }

    @Override
    public void startElement(final String namespaceURI, final String localName,
            final String qName, final Attributes atts)
            throws SAXException {
        if (qName.equals(Element.OBJECTIVE_TERM_REF)) {
            // id keeps the latest name read, which handleError's warning uses later.
            id = atts.getValue(Attribute.NAME);
            ObjectiveTerm objTerm = strategy_.getObjectiveTerm(id);
            if (objTerm != null) {
                // A term found under the name that does not implement HoldingsDecompositionBase is
                // reported as an invalid base, not as a missing objective.
                if (objTerm instanceof HoldingsDecompositionBase) {
                    decompBase_ = objTerm;
                    strategy_.getDecomposition().setHoldingsDecompBase(decompBase_);
                } else {

                    handleError("Objective " + id + " is not a valid decomposition base");
                }
            } else {
                handleError(
                        "Objective " + id + " is not a valid objective ");
            }
        } else if (qName.equals(Element.CONSTRAINT_REF)) {
            id = atts.getValue(Attribute.NAME);
            Constraint con = strategy_.getConstraint(id);
            if (con != null) {
                if (con instanceof HoldingsDecompositionBase) {
                    decompBase_ = con;
                    strategy_.getDecomposition().setHoldingsDecompBase(decompBase_);
                } else {
                    handleError("Constraint " + id + " is not a valid decomposition base");
                }
            } else {
                // unknown constraint: try the name itself as the decomposition base
                try {
                    // decompBase_ is set only after setHoldingsDecompBase accepts the name, so a
                    // rejected name leaves it null and handleError still reports the error.
                    strategy_.getDecomposition().setHoldingsDecompBase(id);
                    decompBase_ = id;
                } catch (IllegalArgumentException ex) {
                    handleError(
                            "Constraint " + id + " is not a valid constraint ");
                }
            }
        }
    }
   
    /**
     * Write the Decomposition base to xml
     *
     * @param strategy - Strategy
     * @param iw       - the writer.
     */
    static void writeDecompositionBase(Strategy strategy, IndentedWriter iw)
            throws IOException {
        String id = null;
        Decomposition decomp = strategy.getDecomposition();
        Object decompBase = decomp.getHoldingsDecompBase();
        iw.write("<");
        // The tag is chosen from the stored base's type. A String base is written as
        // CONSTRAINT_REF, which startElement reads back through its by-name fallback when no
        // constraint has that name.
        if (decompBase instanceof ObjectiveTerm) {
            id = ((ObjectiveTerm) decompBase).getIdentity();
            iw.write(Element.OBJECTIVE_TERM_REF);
        } else if (decompBase instanceof Constraint) {
            id = ((Constraint) decompBase).getIdentity();
            iw.write(Element.CONSTRAINT_REF);
        } else if (decompBase instanceof String) {
            id = (String) decompBase;
            iw.write(Element.CONSTRAINT_REF);
        }
        WorkspaceWriter.writeAttribute(Attribute.NAME, id, iw);
        iw.write("/>");
    }
    String id = null;
    /**
     * Null until a reference is resolved; afterwards it holds a term, a constraint or the raw name
     * string.
     */
    Object decompBase_ = null;
    private Strategy strategy_;
}
