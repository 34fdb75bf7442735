/*
 * Reads and writes the OPTIONS block of a strategy as a list of empty flag elements. On read, each
 * recognised flag element turns the matching strategy setting on. Unrecognised elements are
 * ignored, and nothing here turns a setting off, so a missing element leaves the strategy's
 * current value. The writer emits an element only for settings that are on, between OPTIONS open
 * and close tags that are always written.
 */
package com.bravivex.portfolioprecision.io.xml;

import com.bravivex.portfolioprecision.optimization.Strategy;

import java.io.IOException;

import org.xml.sax.Attributes;

class OptionsHandler extends WorkspaceElementHandler {

    private Strategy strategy;

    OptionsHandler(BaseHandler bh, Strategy str) {
        super(bh);
        strategy = str;
    }

    @Override
    public void endElement(String namespaceURI, String localName, String qName) {
        // Only the closing OPTIONS tag hands control back; the empty flag elements need no end
        // handling.
        if (qName.equals("OPTIONS"))
            resetHandler();
    }

    @Override
    public void startElement(String namespaceURI, String localName,
            String qName, Attributes atts) {
        // Attributes are ignored; the presence of the element alone sets the flag.
        if (qName.equals(Element.ALLOW_SHORTING))
            strategy.setAllowShorting(true);
        else if (qName.equals(Element.IGNORE_COMPLIANCE))
            strategy.setIgnoreCompliance(true);
        else if (qName.equals(Element.IGNORE_ROUNDLOTS))
            strategy.setIgnoreRoundLots(true);
        else if (qName.equals(Element.ALLOW_GRANDFATHERING))
            strategy.setAllowGrandfathering(true);
        else if (qName.equals(Element.ALLOW_CROSSOVER))
            strategy.setAllowCrossover(true);
    }

    static final class Element {

        static final String ALLOW_SHORTING = "ALLOW_SHORTING";
        static final String IGNORE_COMPLIANCE = "IGNORE_COMPLIANCE";

        static final String IGNORE_ROUNDLOTS = "IGNORE_ROUNDLOTS";
        static final String ALLOW_GRANDFATHERING = "ALLOW_GRANDFATHERING";

        static final String EXCLUDE_REALIZED_GAINS = "EXCLUDE_REALIZED_GAINS";

        static final String ALLOW_CROSSOVER = "ALLOW_CROSSOVER";

        private Element() {
        }
    }

    @Override
    void destroy() {
        // Destruction is passed straight to the parent without resetting this handler.
        getParentHandler().destroy();
    }

    static void writeOptions(Strategy str, IndentedWriter iw)
            throws IOException {
        iw.writeIndents();
        iw.write("<");
        iw.write("OPTIONS");
        iw.write(">");
        iw.write(WorkspaceWriter.NEWLINE);
        iw.addIndent();

        // The write order differs from the read branches, which does not matter because each
        // element is matched on its own.
        if (str.isAllowShorting()) {
            iw.writeIndents();
            iw.write("<");
            iw.write(Element.ALLOW_SHORTING);
            iw.write("/>");
            iw.write(WorkspaceWriter.NEWLINE);
        }
        
        if (str.isAllowGrandfathering()) {
            iw.writeIndents();
            iw.write("<");
            iw.write(Element.ALLOW_GRANDFATHERING);
            iw.write("/>");
            iw.write(WorkspaceWriter.NEWLINE);
        }
        
        if (str.isAllowCrossover()) {
            iw.writeIndents();
            iw.write("<");
            iw.write(Element.ALLOW_CROSSOVER);
            iw.write("/>");
            iw.write(WorkspaceWriter.NEWLINE);
        }
        
        if (str.isIgnoreRoundLots()) {
            iw.writeIndents();
            iw.write("<");
            iw.write(Element.IGNORE_ROUNDLOTS);
            iw.write("/>");
            iw.write(WorkspaceWriter.NEWLINE);
        }

        if (str.isIgnoreCompliance()) {
            iw.writeIndents();
            iw.write("<");
            iw.write(Element.IGNORE_COMPLIANCE);
            iw.write("/>");
            iw.write(WorkspaceWriter.NEWLINE);
        }
        iw.removeIndent();
        iw.writeIndents();
        iw.write("</");
        iw.write("OPTIONS");
        iw.write(">");
        iw.write(WorkspaceWriter.NEWLINE);

    }
}
