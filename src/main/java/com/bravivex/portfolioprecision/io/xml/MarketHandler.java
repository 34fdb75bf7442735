/*
 * Reads the ASSET_REF children of a MARKET element into the weighted composition of one Group, and
 * writes a Group back out in the same element shape. The caller must supply the target group
 * through setGroup before any ASSET_REF arrives, because startElement writes straight into it.
 * Each reference is resolved by name through the base handler. Bad names or weights are reported
 * and then skipped. The closing MARKET tag hands control back through resetHandler.
 */
package com.bravivex.portfolioprecision.io.xml;

import com.bravivex.portfolioprecision.Asset;
import com.bravivex.portfolioprecision.AssetValue;
import com.bravivex.portfolioprecision.Group;
import com.bravivex.portfolioprecision.utils.ErrorMessageHandler;

import java.io.IOException;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

class MarketHandler extends WorkspaceElementHandler {

    /**
     * Target of every parsed weight; it stays unset until setGroup is called.
     */
    Group group; 

    MarketHandler(BaseHandler wh) {
        super(wh);
    }
    
    void setGroup(Group g) {
        // A text-unit group is refused with an exception and the previous target is kept.
        if (Group.isTextUnitGroup(g)) {
            throw new IllegalStateException(ErrorMessageHandler.getCannotBeTextGroupError(null, g));
        }
        group = g;
    }

    @Override
    void destroy() {
        super.resetHandler();
    }

    @Override
    public void startElement(String namespaceURI,
                             String localName,
                             String qName,
                             Attributes atts) throws SAXException {

        if (qName.equals("ASSET_REF")) {
            String name = atts.getValue("name");       
            String value = atts.getValue("weight");    
                     
            // An unknown name is reported as an invalid reference, and no weight is parsed for it.
            final Asset a = super.getAsset(name);
            if (a == null) {
                handleInvalidReference("name", name);
            } else {
                try {
                    // A missing weight is turned into a NumberFormatException, so it takes the
                    // same recoverable path as unparseable text such as weight="abc".
                    if (value == null) throw new NumberFormatException("weight is missing");
                    double d = Double.parseDouble(value);
                    group.setComposition(a, d);
                } catch(NumberFormatException e) {
                	handleRecoverableError("Error adding asset : " + name + " "+ e.getMessage());
                } catch(IllegalArgumentException e) {
                    handleRecoverableError("Error adding asset : " + name + " "+ e.getMessage());
                }
            }
        }

    } 
    
    @Override
    public void endElement(String namespaceURI, String localName, String qName) {

        if (qName.equals("MARKET")) {
            super.resetHandler();
        }
    }
    
    static void writeMarket(Group g, final IndentedWriter iw, boolean ns) throws IOException {
        // An empty group is written as a self-closing <MARKET/> with no children and no closing
        // tag.
        boolean hasAssets = g.getAssetCount() > 0;
        
        iw.writeIndents();
        iw.write("<"); iw.write("MARKET");
        if (ns) {
            WorkspaceWriter.writeNameSpace(iw);
        }
        
        iw.write(hasAssets ? ">" : "/>");
        iw.write(WorkspaceWriter.NEWLINE);
        
        if (hasAssets) {
            iw.addIndent();
            for (AssetValue av : g) {
                iw.writeIndents();
                iw.write("<"); iw.write("ASSET_REF");
                WorkspaceWriter.writeAttribute("name", av.getAsset().getIdentity(), iw);
                // Double.toString gives the text that Double.parseDouble reads back, e.g. 0.25
                // becomes "0.25" and 1 becomes "1.0".
                WorkspaceWriter.writeAttribute("weight", Double.toString(av.getValue()), iw);
                iw.write("/>");
                iw.write(WorkspaceWriter.NEWLINE);
            }
            iw.removeIndent();
            iw.writeIndents(); iw.write("</"); iw.write("MARKET"); iw.write(">");
            iw.write(WorkspaceWriter.NEWLINE);
        }
    }
}
