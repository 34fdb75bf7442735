/*
 * Parses the body of a BLMODEL element and writes BLMODEL and BLMVIEWS markup. The models handler
 * first calls setBlackLittermanModelProperties with the parsed attributes. A MARKET child then
 * creates a SimpleGroup named after the model and fills it through MarketHandler. A BLMVIEWS child
 * builds the BlackLittermanModel from the stored fields and hands it to a new
 * BlackLittermanViewsHandler. MARKET must therefore precede BLMVIEWS for the model to receive a
 * market; otherwise market_ is still null when the model is built.
 */
package com.bravivex.portfolioprecision.io.xml;

import com.bravivex.portfolioprecision.AssetValue;
import com.bravivex.portfolioprecision.BlackLittermanModel;
import com.bravivex.portfolioprecision.BlackLittermanView;
import com.bravivex.portfolioprecision.Group;
import com.bravivex.portfolioprecision.RiskModel;
import com.bravivex.portfolioprecision.SimpleGroup;
import com.bravivex.portfolioprecision.Unit;
import com.bravivex.portfolioprecision.Workspace;

import java.io.IOException;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/** Handler class to parse XML for a BlackLittermanModel object
 *
 *
 */
class BlackLittermanModelHandler extends WorkspaceElementHandler {
	private String blmId_;
	private String blmDesc_ = null;
	private MarketHandler mktHandler_;
	private BlackLittermanViewsHandler viewsHandler_;
	private double aversion_;
	private double tau_;
	/**
	 * Market group built at the latest MARKET tag; reset to null for each new model so one model's
	 * market is never carried into the next.
	 */
	private Group market_ = null;
	private RiskModel rm_ = null;

	BlackLittermanModelHandler(BaseHandler wh) {
		super(wh);
		mktHandler_ = new MarketHandler(this);
	}
	
	
	/**
	 * Unless an element sets its own behavior, an invalid reference met while this handler is
	 * active is treated as a warning.
	 */
	@Override
	OnInvalidReference getDefaultOnInvalidReference() {
		
		return OnInvalidReference.WARN;
	}
	
	void setBlackLittermanModelProperties(String id, String desc, String rmRef, double aversion, double tau) {
		blmDesc_ = desc;
		blmId_ = id;
		market_ = null;
		aversion_ = aversion;
		tau_ = tau;
		
		
		// The risk model is resolved by reference here; BlackLittermanModelsHandler only calls
		// this after checking that rmRef names an existing risk model.
		rm_ = this.getWorkspace().getRiskModel(rmRef);
	}


	 @Override
	public void startElement(String namespaceURI, String localName,
			String qName, Attributes atts) throws SAXException {

		if (qName.equals("MARKET")) {

			// Market id is derived from the model id, e.g. model "blm1" gives group "blm1.market";
			// if that group id already exists the clash is reported and no market is built.
			String mktId = blmId_ + ".market";
			mktHandler_.setErrorBehavior(atts);

			if (this.getWorkspace().getGroup(mktId) != null) {
				handleNonUniqueIdentifier("group-id", mktId);
			} else {
				try {
					Workspace ws = getWorkspace();
					this.market_ = new SimpleGroup(ws, mktId, null, ws.getDate(), Unit.NUMBER);
					mktHandler_.setGroup(market_);

						this.addCreatedObject(market_);
					
					mktHandler_.setErrorBehavior(atts);
					setContentHandler(mktHandler_);
				} catch (IllegalArgumentException e) {
					handleError("Could not create BlackLitterman Model's market: " + e.getMessage());
				}
			}
		} else if (qName.equals("BLMVIEWS")) {
			// when reading blmviews, we create a blm and add it to the viewshandler.
			
			BlackLittermanModel parentBLM = this.createBlackLittermanModel();			
			// A fresh views handler is made per BLMVIEWS element because it is bound to the model
			// just created.
			viewsHandler_ = new BlackLittermanViewsHandler(this, parentBLM);
			viewsHandler_.setErrorBehavior(atts);
			setContentHandler(viewsHandler_);
		}
	}
	/**
	 * Looks up the model under the current id; when present it is passed to destroyElement and
	 * destroyed, and control then returns to the parent via resetHandler.
	 */
	@Override
	void destroy() {
		BlackLittermanModel blm =this.getWorkspace().getBlackLittermanModel(blmId_);
		
		if (blm != null) {
			this.destroyElement(blmId_);
			blm.destroy();
		}
		resetHandler();
	}
	
	@Override
	public void endElement(String namespaceURI, String localName, String qName)
			throws SAXException {
		// Control goes back to the parent at the end of BLMVIEWS, so BLMVIEWS is treated as the
		// last child of a model.
		if (qName.equals("BLMVIEWS")) {
			resetHandler();
		} 
	}
	
	private BlackLittermanModel createBlackLittermanModel() throws IllegalArgumentException {
		BlackLittermanModel blm = new BlackLittermanModel(super.getWorkspace(), blmId_, blmDesc_, rm_, market_);
		blm.setAversion(aversion_);
		blm.setTau(tau_);

		addCreatedObject(blm);		
		return blm;
	}
	
	/**
	 * Writes the BLMODEL start tag, with the namespace declaration when ns is true, plus identity,
	 * tau and aversion. The views are then written one level deeper through
	 * BlackLittermanViewsHandler.
	 */
	static void writeBlackLittermanModel(BlackLittermanModel blm, IndentedWriter iw, boolean ns) throws IOException {
		
		iw.writeIndents();
		iw.write("<");
		iw.write("BLMODEL");
		
		if(ns){
			WorkspaceWriter.writeNameSpace(iw);
		}
	
		WorkspaceWriter.writeIdentityAttributes("blmodel-id", blm, iw);
		WorkspaceWriter.writeAttribute("tau", String.valueOf(blm.getTau()), iw);
		WorkspaceWriter.writeAttribute("aversion", String.valueOf(blm.getAversion()), iw);

		iw.write(">");
		iw.write(WorkspaceWriter.NEWLINE);
		iw.addIndent();
		
		BlackLittermanViewsHandler.writeBlackLittermanViews(blm, iw, ns);
		
		iw.removeIndent();
		iw.writeIndents();
		
		iw.write("</");
		iw.write("BLMODEL");
		iw.write(">");
		iw.write(WorkspaceWriter.NEWLINE);
	}
	
	/**
	 * Writes every view of the model as a BLMVIEW with view-id, rhs and confidence, each holding
	 * one ASSET_REF per composition entry, all inside a BLMVIEWS wrapper.
	 */
	static void writeModelViews(BlackLittermanModel blm, IndentedWriter iw) throws IOException {
		
		iw.writeIndents();
		iw.write("<");
		iw.write("BLMVIEWS");
		iw.write(">");
		iw.write(WorkspaceWriter.NEWLINE);
		iw.addIndent();
		
		for(BlackLittermanView view : blm.getViews().values()) {
			
			iw.writeIndents();
			iw.write("<");
			iw.write("BLMVIEW");
			
			WorkspaceWriter.writeAttribute("view-id", view.getIdentity(), iw);
			WorkspaceWriter.writeAttribute("rhs", view.getReturnPrediction(), iw);
			WorkspaceWriter.writeAttribute("confidence", view.getConfidence(), iw);
			
			iw.write(">");
			iw.write(WorkspaceWriter.NEWLINE);
			
			iw.addIndent();
			iw.writeIndents();
							
			for(AssetValue value : view.getComposition()) {
				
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
		
		iw.removeIndent();
		iw.writeIndents();
		
		iw.write("</");
		iw.write("BLMVIEWS");
		iw.write(">");
		iw.write(WorkspaceWriter.NEWLINE);		
	}
}
