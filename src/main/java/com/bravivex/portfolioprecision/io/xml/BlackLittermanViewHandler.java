/*
 * Collects one BLMVIEW. setViewProperties stores the id, return prediction, confidence and
 * composition group, and each ASSET_REF start tag adds an asset weight to that group. The closing
 * BLMVIEW builds a BlackLittermanView on the parent model from the stored values before returning
 * control. writeBlackLittermanView produces the matching markup.
 */
package com.bravivex.portfolioprecision.io.xml;

import com.bravivex.portfolioprecision.Asset;
import com.bravivex.portfolioprecision.AssetValue;
import com.bravivex.portfolioprecision.BlackLittermanModel;
import com.bravivex.portfolioprecision.BlackLittermanView;
import com.bravivex.portfolioprecision.Group;

import java.io.IOException;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/** Handler class to parse XML for a BlackLittermanView object
 *
 *
 */
class BlackLittermanViewHandler extends WorkspaceElementHandler {
	private BlackLittermanModel parentBLM_;
	private String viewID_;
	private double viewRHS_ = 0.0;
	private double viewConfidence_ = 0.0;
	/**
	 * Group that ASSET_REF weights are written into; setViewProperties must supply it before any
	 * ASSET_REF arrives.
	 */
	private Group viewComp_ = null;

	BlackLittermanViewHandler(BaseHandler wh, BlackLittermanModel parentBLM) {
		super(wh);
		parentBLM_ = parentBLM;
	}

	@Override
	OnInvalidReference getDefaultOnInvalidReference() {
		
		return OnInvalidReference.WARN;
	}
	
	void setViewProperties(String id, double rhs, double confidence, Group composition) {
		viewID_ = id;
		viewRHS_ = rhs;
		viewConfidence_ = confidence;
		viewComp_ = composition;
	}
	
	@Override
	public void startElement(String namespaceURI, String localName,
			String qName, Attributes atts) throws SAXException {
		
		if (qName.equals("ASSET_REF")){
			
			String name = atts.getValue("name");
			String value = atts.getValue("weight");
			// An unknown asset name is reported as an invalid reference, a warning by default
			// here, and that entry is skipped.
			Asset a = getAsset(name);

			if (a == null) {
				handleInvalidReference("name", name);
			} else {
				// A bad weight such as "abc", or one the group rejects, is reported as recoverable
				// and parsing continues with the next element.
				try {
					double d = Double
							.parseDouble(value);
					viewComp_.setComposition(a, d);
				} catch (NumberFormatException e) {
					handleRecoverableError("Error adding asset : " + name + " " + e.getMessage());
				} catch (IllegalArgumentException e) {
					handleRecoverableError("Error adding asset : " + name + " " + e.getMessage());
				}

			}
		}else{
			// Any other start tag ends this handler's turn and returns control to the parent.
			resetHandler();
		}
	}
	
	/**
	 * Looks up the view registered on the parent model under viewID_; if found it is passed to
	 * destroyElement and destroyed, then control returns to the parent.
	 */
	@Override
	void destroy() {
		BlackLittermanView blmView = parentBLM_.getViews().get(viewID_);
		
		if (blmView != null) {
			this.destroyElement(viewID_);
			blmView.destroy();
		}
		resetHandler();
	}
	
	@Override
	public void endElement(String namespaceURI, String localName, String qName)
			throws SAXException {
		if (qName.equals("BLMVIEW")) {
			createBlackLittermanView();
			resetHandler();
		} 
	}
	
	private void createBlackLittermanView() throws IllegalArgumentException {
		
		 // The constructed view is not assigned here; destroy later finds views only through
		 // parentBLM_.getViews().
		 new BlackLittermanView(parentBLM_, viewID_, viewComp_, viewRHS_, viewConfidence_);
	}
	
	/**
	 * Writes view-id, rhs and confidence, and an ASSET_REF with name and weight for each asset of
	 * the composition.
	 */
	static void writeBlackLittermanView(BlackLittermanView blmView, IndentedWriter iw, boolean ns) throws IOException {
		
		iw.writeIndents();
		iw.write("<");
		iw.write("BLMVIEW");
		
		if(ns){
			WorkspaceWriter.writeNameSpace(iw);
		}
		
		final String viewID = blmView.getIdentity();
		final double confidence = blmView.getConfidence();
		final double rhs = blmView.getReturnPrediction();
		
		
		WorkspaceWriter.writeAttribute("view-id", viewID, iw);
		// rhs and confidence are written through String.valueOf, e.g. 0.05 becomes "0.05", which
		// Double.parseDouble reads back to the same value.
		WorkspaceWriter.writeAttribute("rhs", String.valueOf(rhs), iw);
		WorkspaceWriter.writeAttribute("confidence", String.valueOf(confidence), iw);
		
		iw.write(">");
		iw.write(WorkspaceWriter.NEWLINE);
		iw.addIndent();
		
		for (AssetValue value : blmView.getComposition()) {
			iw.writeIndents();
			iw.write("<");
			iw.write("ASSET_REF");
			WorkspaceWriter.writeAttribute("name", value.getAsset().getIdentity(), iw);
			WorkspaceWriter.writeAttribute("weight", value.getValue(), iw);
			iw.write("/>");
			iw.write(WorkspaceWriter.NEWLINE);
		}
		
		iw.removeIndent();
		
		iw.writeIndents();
		
		iw.write("</");
		iw.write("BLMVIEW");
		iw.write(">");
		iw.write(WorkspaceWriter.NEWLINE);
	}
	
}
