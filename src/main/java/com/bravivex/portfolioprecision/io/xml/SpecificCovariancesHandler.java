/*
 * Collects SPECIFIC_COVARIANCE entries, each a pair of asset references and a value, into a list
 * of FactorRiskModel.SpecificCovariance, and writes such a list back out. Asset references are
 * resolved through getAsset. An unresolved reference or an unparseable value skips that entry
 * after reporting it. The closing SPECIFIC_COVARIANCES tag resets the handler, and the caller then
 * reads the list through getSpecificCovariances. writeSpecificCovariances writes a sorted copy and
 * omits the element when there are none.
 */
package com.bravivex.portfolioprecision.io.xml;

import com.bravivex.portfolioprecision.Asset;
import com.bravivex.portfolioprecision.FactorRiskModel;
import com.google.common.collect.Lists;

import java.io.IOException;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

class SpecificCovariancesHandler extends WorkspaceElementHandler {
	/**
	 * Entries are appended in document order. getSpecificCovariances returns this same list
	 * object, so calling initialize also empties any list a caller obtained earlier.
	 */
	private List<FactorRiskModel.SpecificCovariance> specificCovariances;


	SpecificCovariancesHandler(BaseHandler wh) {
		super(wh);
		this.specificCovariances = new LinkedList<FactorRiskModel.SpecificCovariance>();
	}
	
	void initialize() {
		this.specificCovariances.clear();
	}
	
	List<FactorRiskModel.SpecificCovariance> getSpecificCovariances() {
		return specificCovariances;
	}
	
	@Override
	void destroy() {
		this.getParentHandler().destroy();
	}

	@Override
	public void startElement(String namespaceURI, String localName,
			String qName, Attributes atts) throws SAXException {
		if ( qName.equals("SPECIFIC_COVARIANCE") ) {
			// The references are checked in turn, so an unresolved asset1-ref returns before
			// asset2-ref is looked up, giving at most one invalid-reference report per element.
			String name = atts.getValue("asset1-ref");
			Asset a1 = this.getAsset(name);
			if ( a1 == null ) {
				handleInvalidReference("asset1-ref",name);
				return;
			}
			name = atts.getValue("asset2-ref");
			Asset a2 = this.getAsset(name);
			if ( a2 == null ) {
				handleInvalidReference("asset2-ref",name);
				return;
			}
			try {
				// If the value cannot be parsed, the entry is skipped as a recoverable error. The
				// message shows the asset2-ref name, because name was reassigned above.
				double value = Double.parseDouble(atts.getValue("value"));
				this.specificCovariances.add(new FactorRiskModel.SpecificCovariance(a1,a2,value));
			} catch (NumberFormatException e) {
				this.handleRecoverableError("error adding asset: " + name + " " + e.getMessage());
			}

		}	
	}

	@Override
	public void endElement(String namespaceURI, String localName, String qName) {
		if ( qName.equals("SPECIFIC_COVARIANCES") ) {
			this.resetHandler();
		}			
	}

	static void writeSpecificCovariances(FactorRiskModel frm, IndentedWriter iw) throws IOException {
		// The model's covariances are copied into a new ArrayList so that sorting does not reorder
		// the model's own collection.
		List<FactorRiskModel.SpecificCovariance> spcs = Lists.newArrayList(frm.getSpecificCovariances());
		if ( spcs.size() == 0 ) {
			// no covariances: the element is left out entirely
			return;
		}
		Collections.sort(spcs); // makes sure they get printed out in a predictable order
		iw.writeIndents();
		iw.write("<");
		iw.write("SPECIFIC_COVARIANCES");
		iw.write(">");
		iw.write(WorkspaceWriter.NEWLINE);
		iw.addIndent();
		// Each covariance becomes a self-closing SPECIFIC_COVARIANCE element carrying both asset
		// references and the value.
		for ( FactorRiskModel.SpecificCovariance spc : spcs ) {
			iw.writeIndents();
			iw.write("<");
			iw.write("SPECIFIC_COVARIANCE");
			WorkspaceWriter.writeAttribute("asset1-ref",spc.getAsset1(), iw);
			WorkspaceWriter.writeAttribute("asset2-ref",spc.getAsset2(), iw);
			WorkspaceWriter.writeAttribute("value", spc.getCovariance(), iw);
			iw.write("/>");
			iw.write(WorkspaceWriter.NEWLINE);
		}
		iw.removeIndent();
		iw.writeIndents();
		iw.write("</");
		iw.write("SPECIFIC_COVARIANCES");
		iw.write(">");
		iw.write(WorkspaceWriter.NEWLINE);
	}
}
