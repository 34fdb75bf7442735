/*
 * Reads and writes the DECOMPOSITION_GROUPS element of a strategy. On reading,
 * setDecompositionGroupsAttributes applies the element's flags and base set to the Strategy's
 * Decomposition. A DECOMPOSITION_BASE child is passed to a new DecompositionBaseHandler, and each
 * DECOMPOSITION_GROUP child gets its own DecompositionGroupHandler, which builds and fills one
 * group. The closing DECOMPOSITION_GROUPS tag hands control back through resetHandler.
 * writeDecompositionGroups emits the same structure: the flags and base set as attributes, the
 * optional base, then one element per group whose contents DecompositionGroupHandler writes.
 */
package com.bravivex.portfolioprecision.io.xml;

import com.bravivex.portfolioprecision.optimization.Decomposition;
import com.bravivex.portfolioprecision.optimization.DecompositionGroup;
import com.bravivex.portfolioprecision.optimization.Strategy;

import java.io.IOException;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

class DecompositionGroupsHandler //
    extends WorkspaceElementHandler {

    static final class Element {
        private Element() {
            // empty
        }

        static final String DECOMPOSITION_BASE = "DECOMPOSITION_BASE";
        static final String DECOMPOSITION_GROUP = "DECOMPOSITION_GROUP";
    }

    static final class Attribute {
        private Attribute() {
            // empty
        }

        static final String ALPHA_DECOMPOSITION = "alpha-decomposition";
        static final String HOLDINGS_DECOMPOSITION = "holdings-decomposition";
        static final String BASE_SET = "base-set";
    }

    private Strategy strategy_;
    private Decomposition decomp_;

    DecompositionGroupsHandler( //
        BaseHandler bh, Strategy str) {

        super(bh);
        this.strategy_ = str;
        // The Decomposition is fetched once here, and the attribute setters below change this same
        // object.
        this.decomp_ = str.getDecomposition();
    }

    @Override
    public void endElement( //
        String namespaceURI, //
        String localName,  //
        String qName) {

        if (qName.equals("DECOMPOSITION_GROUPS")) {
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
    public void startElement(String namespaceURI //
        , String localName //
        , String qName //
        , Attributes atts) //
        throws SAXException {

        if (qName.equals(Element.DECOMPOSITION_BASE)) {
            // new Handler.
            setContentHandler( //
                new DecompositionBaseHandler( //
                    this, //
                    this.strategy_));

        } else if (qName.equals(Element.DECOMPOSITION_GROUP)) {
            // new Handler and Set the decomposition group's attribute.
            DecompositionGroupHandler dgroupHandler = //
                   new DecompositionGroupHandler( //
                   this, //
                   this.strategy_);
            setContentHandler(dgroupHandler);
            // The group is built from the start tag's attributes at once, before the parser
            // delivers any child reference. The child handler therefore only finds a null group
            // when construction failed.
            dgroupHandler.setDecompositionGroupAttribute(atts);
        }
    }

    /**
     * Set the decomposition group attributes.
     */
    public void setDecompositionGroupsAttributes( //
        Attributes atts) {

        String alphadecomp = atts.getValue(Attribute.ALPHA_DECOMPOSITION);
        // Boolean.parseBoolean is true only for "true" in any letter case. A missing attribute or
        // a value such as "yes" or "1" turns alpha decomposition off instead of keeping the
        // earlier setting.
        if (alphadecomp != null && Boolean.parseBoolean(alphadecomp)) {
            decomp_.setAlphaDecompEnabled(true);
        } else {
            decomp_.setAlphaDecompEnabled(false);
        }

        String holdingsdecomp = atts.getValue(Attribute.HOLDINGS_DECOMPOSITION);
        // The same rule applies to holdings decomposition: anything but "true" turns it off.
        if (holdingsdecomp != null && Boolean.parseBoolean(holdingsdecomp)) {
            decomp_.setHoldingsDecompEnabled(true);
        } else {
            decomp_.setHoldingsDecompEnabled(false);
        }

        String base_set = atts.getValue(Attribute.BASE_SET);
        // The base set changes only when the workspace has an asset set of that name. Otherwise
        // the Decomposition keeps the base set it already had, and no error is raised.
        if (strategy_.getWorkspace().getAssetSet(base_set) != null) {
            decomp_.setDecompositionBaseSet( //
                strategy_.getWorkspace().getAssetSet(base_set));
        }
    }

    /**
     * the decomposition groups consists of a decompositionbase and a collection of several decomposition groups.
     */
    static void writeDecompositionGroups( //
        Strategy str //
        , IndentedWriter iw) //
        throws IOException {

        iw.writeIndents();
        iw.write("<");
        iw.write("DECOMPOSITION_GROUPS");
        WorkspaceWriter.writeAttribute( //
            DecompositionGroupsHandler.Attribute.ALPHA_DECOMPOSITION //
            , str.getDecomposition().isAlphaDecompEnabled(), iw);
        WorkspaceWriter.writeAttribute( //
            DecompositionGroupsHandler.Attribute.HOLDINGS_DECOMPOSITION //
            , str.getDecomposition().isHoldingsDecompEnabled(), iw);
        WorkspaceWriter.writeAttribute( //
            DecompositionGroupsHandler.Attribute.BASE_SET //
            , str.getDecomposition().getDecompositionBaseSet(), iw);
        iw.write(">");

        iw.addIndent();

        // The DECOMPOSITION_BASE block is written only when a holdings decomposition base exists,
        // so reading such a file creates a DecompositionBaseHandler only in that case.
        if (str.getDecomposition().getHoldingsDecompBase() != null) {
            // The decomposition is assumed to be valid.
            iw.write(WorkspaceWriter.NEWLINE);
            iw.writeIndents();
            iw.write("<");
            iw.write(DecompositionGroupsHandler.Element.DECOMPOSITION_BASE);
            iw.write(">");
            // This indent and the removeIndent after writeDecompositionBase put the base's content
            // one level deeper than its tags.
            iw.addIndent();

            iw.write(WorkspaceWriter.NEWLINE);
            iw.writeIndents();
            DecompositionBaseHandler.writeDecompositionBase(str, iw);

            iw.removeIndent();
            iw.write(WorkspaceWriter.NEWLINE);
            iw.writeIndents();
            iw.write("</");
            iw.write(DecompositionGroupsHandler.Element.DECOMPOSITION_BASE);
            iw.write(">");
        }

        iw.write(WorkspaceWriter.NEWLINE);

        for (DecompositionGroup dgroup : str.getDecomposition().getDecompositionGroups()) {
            iw.writeIndents();
            iw.write("<");
            iw.write(DecompositionGroupsHandler.Element.DECOMPOSITION_GROUP);
            WorkspaceWriter.writeAttribute( //
                DecompositionGroupHandler.Attribute.DECOMP_GROUP_ID, //
                dgroup.getIdentity(), iw);

            String description = dgroup.getDescription();
            WorkspaceWriter.writeAttribute( //
                DecompositionGroupHandler.Attribute.DECOMP_GROUP_DESC, //
                description, iw);

            iw.write(">");
            DecompositionGroupHandler.writeDecompositionGroup(dgroup, iw);
            // Removes the indent that writeDecompositionGroup added, so the closing tag lines up
            // with the opening one. A group with no members still gets the newline written inside
            // that method.
            iw.removeIndent();

            iw.writeIndents();
            iw.write("</");
            iw.write(DecompositionGroupsHandler.Element.DECOMPOSITION_GROUP);
            iw.write(">");
            iw.write(WorkspaceWriter.NEWLINE);
        }

        // Balances the addIndent made before the base block.
        iw.removeIndent();
        iw.writeIndents();
        iw.write("</");
        iw.write("DECOMPOSITION_GROUPS");
        iw.write(">");
        iw.write(WorkspaceWriter.NEWLINE);
    }
}
