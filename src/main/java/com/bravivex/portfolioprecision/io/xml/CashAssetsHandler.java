/*
 * Marks existing assets as cash while reading a CASH_ASSETS element, and writes the workspace's
 * cash assets back out as that element. Each ASSET_REF name is looked up with getAsset: an unknown
 * name is reported as an invalid reference and a found one is flagged as cash. The closing
 * CASH_ASSETS tag calls resetHandler.
 */
package com.bravivex.portfolioprecision.io.xml;

import com.bravivex.portfolioprecision.Asset;
import com.bravivex.portfolioprecision.SimpleAsset;
import com.bravivex.portfolioprecision.Workspace;

import java.io.IOException;
import java.util.Collection;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

class CashAssetsHandler extends WorkspaceElementHandler
{
	CashAssetsHandler(BaseHandler bh) {
		super(bh);
	}
	
	/**
	 * Destroying this handler only resets the handler, because it creates no objects of its own.
	 */
	void destroy() {
		resetHandler();
	}
	
	/* (non-Javadoc)
	 * @see org.xml.sax.helpers.DefaultHandler#startElement(java.lang.String, java.lang.String, java.lang.String, org.xml.sax.Attributes)
	 */
	@Override
	public void startElement(String namespaceURI, String localName,
			String qName, Attributes atts) throws SAXException {
		if (qName.equals("ASSET_REF")) {
			String name = atts.getValue("name");
			Asset asset = this.getAsset(name);
			// An unknown name is reported and skipped, and the remaining ASSET_REF elements are
			// still processed.
			if (asset == null) {
				handleInvalidReference("name", name);
			} else {
				// The asset is cast to SimpleAsset before being flagged; a rejection from
				// setAsCash is reported below with the asset name and the exception message.
				try {
					((SimpleAsset)asset).setAsCash();
				} catch (IllegalArgumentException e) {
					this.handleError("error setting cash asset : " + 
							name + " " + e.getMessage());
				}
			}
		}
	}
	
	/* (non-Javadoc)
	 * @see org.xml.sax.helpers.DefaultHandler#endElement(java.lang.String, java.lang.String, java.lang.String)
	 */
	@Override
	public void endElement(String namespaceURI, String localName, String qName)
	throws SAXException {
		if (qName.equals("CASH_ASSETS")) {
			super.resetHandler();
		}
	}
	
	/**
	 * Overload that writes the element without a namespace declaration.
	 */
	static void writeCashAssets(Workspace ws, IndentedWriter iw) throws IOException {
		writeCashAssets(ws, iw, false);
	}
	
	static void writeCashAssets(Workspace ws, IndentedWriter iw, boolean ns) throws IOException {
		Collection<Asset> cashAssets = ws.getCashAssets();
		// Unlike BLMVIEWS, nothing is written at all when there are no cash assets.
		if (cashAssets.isEmpty()) {
			return;
		}
		iw.writeIndents();
		iw.write("<");
		iw.write("CASH_ASSETS");
		// With ns set, the namespace declaration goes on the opening tag, before it is closed.
		if(ns) {
			WorkspaceWriter.writeNameSpace(iw);
		}
		iw.write(">");
		iw.write(WorkspaceWriter.NEWLINE);
		iw.addIndent();
		for (Asset asset : cashAssets) {
			iw.writeIndents();
			iw.write("<");
			iw.write("ASSET_REF");
			// Only the asset's identity is written, which is what startElement resolves again
			// through getAsset.
			WorkspaceWriter.writeAttribute("name", asset.getIdentity(), iw);
			iw.write("/>");
			iw.write(WorkspaceWriter.NEWLINE);
		}
		iw.removeIndent();
		iw.writeIndents();
		iw.write("</");
		iw.write("CASH_ASSETS");
		iw.write(">");
		iw.write(WorkspaceWriter.NEWLINE);
	}
}
