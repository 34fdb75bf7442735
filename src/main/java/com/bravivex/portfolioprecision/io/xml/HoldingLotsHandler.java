/*
 * Collects holding lots from the ASSET_REF children of a HOLDING_LOTS element into a list exposed
 * by getHoldingLots, and writes a Holdings' lots back in the same form. Known assets become
 * HoldingLots right away. Unknown names are queued as delayed account lots when the handler was
 * created for an account, and otherwise go to handleInvalidReference. The writer emits a
 * self-closing HOLDING_LOTS when there are no lots.
 */
package com.bravivex.portfolioprecision.io.xml;

import com.bravivex.portfolioprecision.Asset;
import com.bravivex.portfolioprecision.HoldingLot;
import com.bravivex.portfolioprecision.Holdings;
import com.bravivex.utilities.xml.Encode;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * Handler for {@link HoldingLot}s. Handles HOLDING_LOTS elements.
 */
class HoldingLotsHandler extends WorkspaceElementHandler {

    /**
     * Grows across all ASSET_REFs handled. getHoldingLots returns this same list object, not a
     * copy.
     */
    private List<HoldingLot> holdingLots;
    private boolean initializedFromAccount = false;
    private String accountName;

    HoldingLotsHandler(BaseHandler bh, boolean initializedFromAccount, String accountName) {
        super(bh);
        holdingLots = new ArrayList<HoldingLot>();
        this.initializedFromAccount = initializedFromAccount;
        this.accountName = accountName;
    }

    void destroy() {
        // Destroying a lots handler destroys its parent handler.
        getParentHandler().destroy();
    }

    BaseHandler.OnInvalidReference getDefaultOnInvalidReference() {
        // Invalid references inside holding lots default to ERROR behaviour.
        return BaseHandler.OnInvalidReference.ERROR;
    }

    public void startElement(String namespaceURI, String localName, String qName, Attributes atts) throws SAXException {
        if (qName.equals(Element.ASSET_REF)) {
            String name = atts.getValue(Attribute.NAME);
            String lotId = atts.getValue(Attribute.LOT_ID);
            String sharesStr = atts.getValue(Attribute.SHARES);
            String dateStr = atts.getValue(Attribute.ACQUISITION_DATE);
            String priceStr = atts.getValue(Attribute.ACQUISITION_PRICE);
            String taxAsLong = atts.getValue(Attribute.TAX_AS_LONG);

            Asset a = AssetSetSelectionHandler.getAsset(name, mapName, getWorkspace());

            if (a == null) {
                // Only an account-created handler queues the lot. Its raw strings are kept for the
                // account named accountName, and the unused slots are null.
                if (initializedFromAccount == true) {
                    DelayedProcessor.DelayedLotHolder lot = new DelayedProcessor.DelayedLotHolder(lotId, name, sharesStr, dateStr, priceStr, null, null,taxAsLong);
                    this.getDelayedProcessor().addDelayedAccounts(accountName, name, null, mapName, null, null, null, lot, null);
                } else {
                    handleInvalidReference("name", name);
                }
            } else {
                try {
                    // Shares and price must parse as doubles, for example shares="100" and
                    // acquisition-price="12.5". An absent lot-id gives a null lot id.
                    double shares = Double.parseDouble(sharesStr);
                    Date date = Encode.getXmlDate(dateStr);
                    double price = Double.parseDouble(priceStr);

                    // The flag is set on the asset, not the lot, so the last ASSET_REF for an
                    // asset decides it. A missing attribute parses to false.
                    a.setHeldShortAndTaxedAsLong(Boolean.parseBoolean(taxAsLong));
                    holdingLots.add(new HoldingLot(lotId, a, date, shares, price));
                } catch (NumberFormatException e) {
                    handleError("error adding asset : " + name + " " + e.getMessage());
                } catch (IllegalArgumentException e) {
                    handleError("error adding asset : " + name + " " + e.getMessage());
                }
            }

        }
    }

    public void endElement(String namespaceURI, String localName, String qName) {
        // Only the closing HOLDING_LOTS triggers resetHandler; ASSET_REF ends are ignored.
        if (qName.equals(Element.HOLDING_LOTS)) {
            resetHandler();
        }
    }

    public List<HoldingLot> getHoldingLots() {
        return this.holdingLots;
    }

    static final class Attribute {
        static final String LOT_ID = "lot-id";
        static final String NAME = "name";
        static final String SHARES = "shares";
        static final String ACQUISITION_DATE = "acquisition-date";
        static final String ACQUISITION_PRICE = "acquisition-price";
        static final String TAX_AS_LONG = "taxed-as-long";

        private Attribute() {
        }
    }

    static final class Element {
        static final String HOLDING_LOTS = "HOLDING_LOTS";
        static final String ASSET_REF = "ASSET_REF";

        private Element() {
        }
    }

    static void writeHoldingLots(Holdings h, IndentedWriter iw) throws IOException {
        Collection<HoldingLot> hlots = h.getHoldingLots();
        if (!hlots.isEmpty()) {
            iw.writeIndents();
            iw.write("<");
            iw.write(Element.HOLDING_LOTS);
            iw.write(">");
            iw.write(WorkspaceWriter.NEWLINE);
            iw.addIndent();

            // write each holding lot
            for (HoldingLot hl : hlots) {
                iw.writeIndents();
                iw.write("<");
                iw.write(Element.ASSET_REF);
                // lot-id is written only when non-empty. name, shares, date and price are always
                // written.
                if (StringUtils.isNotEmpty(hl.getIdentity())) {
                    WorkspaceWriter.writeAttribute(Attribute.LOT_ID, hl.getIdentity(), iw);
                }
                WorkspaceWriter.writeAttribute(Attribute.NAME, hl.getAsset().getIdentity(), iw);
                WorkspaceWriter.writeAttribute(Attribute.SHARES, hl.getShares(), iw);
                WorkspaceWriter.writeAttribute(Attribute.ACQUISITION_DATE, hl.getBuyDate(), iw);
                WorkspaceWriter.writeAttribute(Attribute.ACQUISITION_PRICE, hl.getPrice(), iw);
                // taxed-as-long is written only when true, which matches the reader's default of
                // false for an absent attribute.
                if (hl.getAsset().isHeldShortAndTaxedAsLong()) {
                    WorkspaceWriter.writeAttribute(Attribute.TAX_AS_LONG, hl.getAsset().isHeldShortAndTaxedAsLong(), iw);
                }
                
                iw.write("/>");
                iw.write(WorkspaceWriter.NEWLINE);
            }
            iw.removeIndent();
            iw.writeIndents();
            iw.write("</");
            iw.write(Element.HOLDING_LOTS);
            iw.write(">");
            iw.write(WorkspaceWriter.NEWLINE);
        } else {
            // With no lots, the element is still written, but self-closing.
            iw.writeIndents();
            iw.write("<");
            iw.write(Element.HOLDING_LOTS);
            iw.write("/>");
            iw.write(WorkspaceWriter.NEWLINE);
        }
    }

}
