/*
 * Reads and writes the TRANSACTION_LOTS section of a workspace XML file. While parsing, each
 * ASSET_REF element is resolved to an Asset through the handler's current asset map name. A
 * resolved asset becomes a TransactionLot added to a list. An unresolved one is either queued on
 * the delayed processor as raw attribute strings, when the handler was created for an account, or
 * reported as an invalid reference. The closing TRANSACTION_LOTS tag resets the handler, and the
 * static writer emits the same element and attribute names so its output can be read back.
 */
package com.bravivex.portfolioprecision.io.xml;

import com.bravivex.portfolioprecision.Asset;
import com.bravivex.portfolioprecision.Holdings;
import com.bravivex.portfolioprecision.TransactionLot;
import com.bravivex.utilities.xml.Encode;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

class TransactionLotsHandler extends WorkspaceElementHandler {

    /**
     * When true, an asset name that cannot be resolved is deferred instead of reported, and
     * accountName tells the delayed processor which account the lot belongs to.
     */
    private boolean initializedFromAccount = false;
    private String accountName;
    
    /**
     * Lots built so far, in document order; getTransactionLots hands out this same list.
     */
    private List<TransactionLot> transactionLots;
    
    /**
     * Element names shared by the reader and the writer; the private constructor prevents
     * instances.
     */
    final static class Element {
	
	private Element() {};
	static final String ASSET_REF = "ASSET_REF";
	static final String TRANSACTION_LOTS = "TRANSACTION_LOTS";

    }

    /**
     * The writer emits lot-id only when the lot has a non-empty identity and taxed-as-long only
     * when it is true, so on reading either one may be absent and come back as null.
     */
    final static class Attribute {
	
	private Attribute() {};
	static final String LOT_ID = "lot-id";
	static final String NAME = "name";
	static final String SHARES = "shares";
	static final String ACQUISITION_DATE = "acquisition-date";
	static final String ACQUISITION_PRICE = "acquisition-price";
	static final String TRANSACTION_DATE = "transaction-date";
	static final String TRANSACTION_PRICE = "transaction-price";
	static final String TAX_AS_LONG = "taxed-as-long";
	
    }
    
    TransactionLotsHandler(BaseHandler bh, boolean initializedFromAccount, String accountName) {
	super(bh);
	transactionLots = new ArrayList<TransactionLot>();
	this.initializedFromAccount = initializedFromAccount;
	this.accountName = accountName;
    }

    /**
     * Unresolved asset names are errors by default here, instead of inheriting the parent's
     * default.
     */
    @Override
    OnInvalidReference getDefaultOnInvalidReference() {
	return OnInvalidReference.ERROR;
    }

    /**
     * Tearing down this handler also tears down its parent.
     */
    @Override
    void destroy() {
	getParentHandler().destroy();
    }

    @Override
    public void startElement(String namespaceURI, String localName, String qName, Attributes atts) throws SAXException {
	
	// Other start tags, including TRANSACTION_LOTS itself, are ignored.
	if (qName.equals(Element.ASSET_REF)) {

	    String name = atts.getValue(Attribute.NAME);
	    String lotId = atts.getValue(Attribute.LOT_ID);
	    String sharesStr = atts.getValue(Attribute.SHARES);
	    String dateStr = atts.getValue(Attribute.ACQUISITION_DATE);
	    String priceStr = atts.getValue(Attribute.ACQUISITION_PRICE);
	    String sellDateStr = atts.getValue(Attribute.TRANSACTION_DATE);
	    String sellPriceStr = atts.getValue(Attribute.TRANSACTION_PRICE);
	    String taxAsLong = atts.getValue(Attribute.TAX_AS_LONG);

	    // mapName is whatever map id was last set on this handler and may be null.
	    Asset a = AssetSetSelectionHandler.getAsset(name, mapName, getWorkspace());
	    
	    if (a == null) {
		if (this.initializedFromAccount) {
		    // The lot is kept as the unparsed attribute strings, so it can be built later from
		    // exactly what the file held.
		    DelayedProcessor.DelayedLotHolder lot = new DelayedProcessor.DelayedLotHolder(lotId, name, sharesStr, dateStr, priceStr, sellDateStr, sellPriceStr, taxAsLong);
		    getDelayedProcessor().addDelayedAccounts(accountName, name, null, this.mapName, null, null, null, null, lot);
		} else {
		    // What happens next depends on the invalid-reference policy, which is ERROR by default
		    // for this handler.
		    handleInvalidReference(Attribute.NAME, name); 
		}
	    } else {

		try {

		    // All numbers and dates are parsed before the asset is touched, so a bad shares value
		    // leaves the asset's tax flag unchanged.
		    double shares = Double.parseDouble(sharesStr);

		    Date buyDate = Encode.getXmlDate(dateStr);

		    double buyPrice = Double.parseDouble(priceStr);

		    Date sellDate = Encode.getXmlDate(sellDateStr);
		    
		    double sellPrice = Double.parseDouble(sellPriceStr);

		    // The flag lives on the asset, not the lot, so every lot of one asset shares it and
		    // the last one read wins; a missing attribute parses as false.
		    a.setHeldShortAndTaxedAsLong(Boolean.parseBoolean(taxAsLong));

		    // Example: shares="100" and acquisition-price="12.5" give a lot of 100.0 shares bought
		    // at 12.5.
		    this.transactionLots.add(new TransactionLot(lotId, a, shares, buyDate, buyPrice, sellDate, sellPrice));

		} catch (NumberFormatException e) {
		    // The lot is not added; the outcome is left to handleError.
		    handleError("error adding asset : " + name + " " + e.getMessage());
		} catch (IllegalArgumentException e) {
		    // Covers other argument failures, such as from date decoding or the TransactionLot
		    // constructor; NumberFormatException is a subclass, which is why it has its own catch
		    // above.
		    handleError("error adding asset : " + name + " " + e.getMessage());
		}
	    }
	}
    }

    @Override
    public void endElement(String namespaceURI, String localName, String qName) {

	// Each lot is built at its start tag, so only the closing section tag needs handling.
	if (qName.equals(Element.TRANSACTION_LOTS)) {
	    resetHandler();
	}
    }

    public List<TransactionLot> getTransactionLots() { 
	return this.transactionLots;
    }

    /**
     * Writes one TRANSACTION_LOTS element with one self-closing ASSET_REF per lot; an empty
     * collection gives a single self-closing TRANSACTION_LOTS tag instead.
     */
    static void writeTransactionLots(final Holdings h, IndentedWriter iw) throws IOException {

	final Collection<TransactionLot> tlots = h.getTransactionLots();
	
	if (!tlots.isEmpty()) {
	    iw.writeIndents();		
	    iw.write("<");
	    iw.write(Element.TRANSACTION_LOTS);
	    iw.write(">");
	    iw.write(WorkspaceWriter.NEWLINE);
	    // Lot rows are indented one level deeper; the removeIndent after the loop must balance
	    // this.
	    iw.addIndent();		
	    
	    for (TransactionLot hl : tlots) {

		iw.writeIndents();		
		iw.write("<");
		iw.write(Element.ASSET_REF);
		if (StringUtils.isNotEmpty(hl.getIdentity())) {
		    WorkspaceWriter.writeAttribute(Attribute.LOT_ID, hl.getIdentity(), iw);
		}
		WorkspaceWriter.writeAttribute(Attribute.NAME, hl.getAsset().getIdentity(), iw);
		WorkspaceWriter.writeAttribute(Attribute.SHARES, hl.getShares(), iw);
		WorkspaceWriter.writeAttribute(Attribute.ACQUISITION_DATE, hl.getBuyDate(), iw);
		WorkspaceWriter.writeAttribute(Attribute.ACQUISITION_PRICE, hl.getBuyPrice(), iw);
		WorkspaceWriter.writeAttribute(Attribute.TRANSACTION_DATE, hl.getSellDate(), iw);
		WorkspaceWriter.writeAttribute(Attribute.TRANSACTION_PRICE, hl.getSellPrice(), iw);
		// taxed-as-long is written only when true, because a missing attribute reads back as
		// false.
		if (hl.getAsset().isHeldShortAndTaxedAsLong()) {
		    WorkspaceWriter.writeAttribute(Attribute.TAX_AS_LONG, hl.getAsset().isHeldShortAndTaxedAsLong(), iw);
		}
		iw.write("/>");
		iw.write(WorkspaceWriter.NEWLINE);

	    }
	    
	    
	    iw.removeIndent();			    
	    iw.writeIndents();		
	    iw.write("</");
	    iw.write(Element.TRANSACTION_LOTS);
	    iw.write(">");
	    iw.write(WorkspaceWriter.NEWLINE);


	} else {
	    iw.writeIndents();		
	    iw.write("<");
	    iw.write(Element.TRANSACTION_LOTS);
	    iw.write("/>");
	    iw.write(WorkspaceWriter.NEWLINE);
	}
	
    }
    

}
