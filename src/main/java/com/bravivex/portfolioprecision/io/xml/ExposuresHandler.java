/*
 * Parses the EXPOSURES section of a factor model into one set of asset exposure values per factor,
 * and writes that section back. setFactors must run before parsing: it fixes the factor map and
 * allocates one empty set per factor, placed by each factor's index. Inside a FACTOR_REF element,
 * each EXPOSURE adds an asset and value pair to that factor's set, and the closing EXPOSURES tag
 * hands control back through resetHandler.
 */
package com.bravivex.portfolioprecision.io.xml;

import com.bravivex.portfolioprecision.Asset;
import com.bravivex.portfolioprecision.AssetValue;
import com.bravivex.portfolioprecision.FactorRiskModel;

import java.io.IOException;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

class ExposuresHandler extends WorkspaceElementHandler {

	ExposuresHandler(BaseHandler wh) {
		super(wh);
	}
	
	/**
	 * Destroys the parent handler; this handler keeps no state of its own to clear here.
	 */
	@Override
	void destroy() {
		this.getParentHandler().destroy();
	}
	
	private Map<String, FactorModelHandler.FactorInfo> factors = null;

	/**
	 * Indexed by FactorInfo.index_, so exposures[i] holds the assets exposed to the factor
	 * declared i-th.
	 */
	private Set<AssetValue>[] exposures = null;
	
	private String currentFactor = null;
	
	private int currentFactorIndex;
	
	private Set<AssetValue> currentExposures = null;
	
	/**
	 * Three factors give three empty sets; a second call replaces every set collected before.
	 */
	void setFactors(Map<String, FactorModelHandler.FactorInfo> f){
		factors = f;
		exposures = new Set[f.size()];
		for (int i = 0; i < f.size(); i++)
			exposures[i] = new HashSet<AssetValue>();
	}
	
	Set<AssetValue>[] getExposures() { return exposures;}

	@Override
	public void startElement(String namespaceURI, String localName,
			String qName, Attributes atts) throws SAXException {
		
		if (qName.equals("FACTOR_REF")) {
			currentFactor = atts.getValue("name");
			FactorModelHandler.FactorInfo info = factors.get(currentFactor);
			currentFactorIndex = (info == null) ? -1 : info.index_;
			// A factor name missing from the map gets index -1 and is reported as an error.
			if (currentFactorIndex < 0) {
				handleError("error creating factor riskmodel : invalid factor " + currentFactor);
			}
			else {
				currentExposures = exposures[currentFactorIndex];
			}
		} else if (qName.equals("EXPOSURE")) {
			// Assets are resolved through the asset map the parent handler set; an unknown name is
			// reported as an invalid reference and that exposure is dropped.
			String name = atts.getValue("asset-ref");
			Asset a = this.getAsset(name);
			if (a == null) {
				handleInvalidReference("asset-ref",name);
			}
			else {
				try {
					double value = Double.parseDouble(atts.getValue("value"));
					currentExposures.add(new AssetValue(a,value));
					if (isDebug()) {
					}
				}
				catch (NumberFormatException e) {
					// A non-numeric value is a recoverable error: only this one exposure is
					// skipped.
					handleRecoverableError("error adding asset exposure : " + a.getIdentity() + " " + e.getMessage());
				}
			}
		}
	}

	@Override
	public void endElement(String namespaceURI, String localName,
			String qName) {
		
		if (qName.equals("FACTOR_REF")) {
			exposures[currentFactorIndex] = currentExposures;
		}
		else if (qName.equals("EXPOSURES")){
			super.resetHandler();
		}
	}
	
	/**
	 * Writes one FACTOR_REF per factor name in model order, each holding one EXPOSURE per asset
	 * value of that factor's risk factor group, the layout startElement reads.
	 */
	static void writeExposures(FactorRiskModel frm, IndentedWriter iw) throws IOException {
		iw.writeIndents();
		iw.write("<");
		iw.write("EXPOSURES");
		iw.write(">");
		iw.write(WorkspaceWriter.NEWLINE);
		iw.addIndent();
		for (String factor : frm.getFactorNames()) {
			iw.writeIndents();
			iw.write("<");
			iw.write("FACTOR_REF");
			WorkspaceWriter.writeAttribute("name", factor, iw);
			iw.write(">");
			iw.write(WorkspaceWriter.NEWLINE);
			iw.addIndent();
			for (AssetValue av : frm.getRiskfactorGroup(factor)) {
				iw.writeIndents();
				iw.write("<");
				iw.write("EXPOSURE");
				WorkspaceWriter.writeAttribute("asset-ref",
						av.getAsset().getIdentity(), iw);
				WorkspaceWriter.writeAttribute("value",
						av.getValue(), iw);
				iw.write("/>");
				iw.write(WorkspaceWriter.NEWLINE);
			}
			iw.removeIndent();
			iw.writeIndents();
			iw.write("</");
			iw.write("FACTOR_REF");
			iw.write(">");
			iw.write(WorkspaceWriter.NEWLINE);
		}
		iw.removeIndent();
		iw.writeIndents();
		iw.write("</");
		iw.write("EXPOSURES");
		iw.write(">");
		iw.write(WorkspaceWriter.NEWLINE);
	}
	

}
