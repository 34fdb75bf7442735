/*
 * Collects SPECIFIC_RISK entries, each an asset reference and a value, into a set of AssetValue,
 * and writes a factor risk model's specific risks back out. An unresolved asset or an unparseable
 * value is reported and that entry is skipped. The closing SPECIFIC_RISKS tag resets the handler.
 * On writing, a zero risk is left out for assets that belong to some risk factor group.
 */
package com.bravivex.portfolioprecision.io.xml;

import com.bravivex.portfolioprecision.Asset;
import com.bravivex.portfolioprecision.AssetValue;
import com.bravivex.portfolioprecision.FactorRiskModel;
import com.bravivex.portfolioprecision.RiskfactorGroup;

import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

class SpecificRisksHandler extends WorkspaceElementHandler {
	/**
	 * A HashSet keeps no document order.
	 */
	private Set<AssetValue> specificRisks;

	SpecificRisksHandler(BaseHandler wh) {
		super(wh);
		this.specificRisks = new HashSet<AssetValue>();
	}
	
	void initialize() {
		// A new set replaces the old one rather than clearing it, so a set returned earlier by
		// getSpecificRisks keeps its contents.
		this.specificRisks = new HashSet<AssetValue>();
	}
	
	Set<AssetValue> getSpecificRisks() {
		return this.specificRisks;
	}
	
	@Override
	void destroy() {
		this.getParentHandler().destroy();
	}
	
	@Override
	public void startElement(String namespaceURI, String localName,
			String qName, Attributes atts) throws SAXException {
		if ( qName.equals("SPECIFIC_RISK") ) {
			String name = atts.getValue("asset-ref");
			Asset a = this.getAsset(name);
			// An unknown asset-ref is reported through handleInvalidReference and adds nothing.
			if ( a == null ) {
				handleInvalidReference("asset-ref",name);
			} else {
				try {
					double value = Double.parseDouble(atts.getValue("value"));
					this.specificRisks.add(new AssetValue(a,value));
					if ( this.isDebug() ) {
					}
				} catch (NumberFormatException e) {
					this.handleRecoverableError("error adding asset: " + name + " " + e.getMessage());
				}
			}
		}
	}

	@Override
	public void endElement(String namespaceURI, String localName, String qName) {
		if ( qName.equals("SPECIFIC_RISKS") ) {
			this.resetHandler();
		}			
	}
	
	static void writeSpecificRisks(FactorRiskModel frm, IndentedWriter iw) throws IOException {
		// The SPECIFIC_RISKS element is always written, even when no entries follow.
		iw.writeIndents();
		iw.write("<");
		iw.write("SPECIFIC_RISKS");
		iw.write(">");
		iw.write(WorkspaceWriter.NEWLINE);
		iw.addIndent();
		// Gathers every asset that appears in any risk factor group. Membership here is what
		// allows a zero risk to be dropped below.
		HashSet<Asset> exposedAssets = new HashSet<Asset>();
		for ( RiskfactorGroup rfg : frm.getRiskfactors() ) {
			exposedAssets.addAll(rfg.getAssets());
		}
		// Examples: an asset with risk 0.0 and in no group is written with value 0.0; the same
		// asset inside a group is skipped; any non-zero risk is always written.
		for ( Asset a : frm.getAssets() ) {
			double specRisk = frm.getSpecificRisk(a);
			// zero specific risk is only written for assets without factor exposure
			if ( specRisk == 0.0 && exposedAssets.contains(a) ) {
				continue;
			}
			iw.writeIndents();
			iw.write("<");
			iw.write("SPECIFIC_RISK");
			WorkspaceWriter.writeAttribute("asset-ref",a.getIdentity(), iw);
			WorkspaceWriter.writeAttribute("value",specRisk, iw);
			iw.write("/>");
			iw.write(WorkspaceWriter.NEWLINE);
		}
		iw.removeIndent();
		iw.writeIndents();
		iw.write("</");
		iw.write("SPECIFIC_RISKS");
		iw.write(">");
		iw.write(WorkspaceWriter.NEWLINE);
	}

}
