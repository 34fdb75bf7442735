/*
 * Reads the BLMODELS container and writes its wrapper. For each BLMODEL start tag it checks that
 * the model id is unused and that riskmodel-ref names a workspace risk model. It then parses tau
 * and aversion and passes them to one reused BlackLittermanModelHandler, which takes over the
 * event stream. The closing BLMODELS tag returns control via resetHandler.
 */
package com.bravivex.portfolioprecision.io.xml;

import com.bravivex.portfolioprecision.BlackLittermanModel;
import com.bravivex.portfolioprecision.RiskModel;
import com.bravivex.portfolioprecision.Workspace;

import java.io.IOException;
import java.util.Collection;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/** Handler class to parse XML for a BlackLittermanModels object
 *
 *
 */
class BlackLittermanModelsHandler extends WorkspaceElementHandler {
	private BlackLittermanModelHandler blmh;
	/**
	 * Cleared by destroy so the next start tag is skipped; skipping sets it back to true.
	 */
	private boolean blmOk = true;

	BlackLittermanModelsHandler(BaseHandler wh) {
		super(wh);
	}
	
	@Override
	public void destroy() {
		blmOk = false;
	}
	
	@Override
	public void startElement(String namespaceURI, String localName,
			String qName, Attributes atts) throws SAXException {
		
		if (blmOk) {
			
			if (qName.equals("BLMODEL")) {
				if (blmh == null)
					blmh = new BlackLittermanModelHandler(this);
				blmh.setErrorBehavior(atts);

				String blmId = atts.getValue("blmodel-id");
				String rmRef = atts.getValue("riskmodel-ref");

				BlackLittermanModel blmTemp = super.getWorkspace()
						.getBlackLittermanModel(blmId);

				RiskModel rmTemp = this.getWorkspace().getRiskModel(rmRef);

				// Both problems are reported when both occur, and in either case the model body is
				// not handed to the model handler.
				if (blmTemp != null || rmTemp == null) {

					if (blmTemp != null)
						handleNonUniqueIdentifier(
								"blmodel-id",
								blmId);

					if (rmTemp == null)
						handleInvalidReference(
								"riskmodel-ref",
								rmRef);
				} else {
					String blmDesc = atts.getValue("desc");
					
					// A missing tau or aversion makes Double.parseDouble throw
					// NullPointerException, and a non-numeric one throws NumberFormatException;
					// both propagate out of startElement.
					double tau = Double.parseDouble(atts.getValue("tau"));
					double aversion = Double.parseDouble(atts.getValue("aversion"));
					

					blmh.setBlackLittermanModelProperties(blmId, blmDesc, rmRef,  aversion, tau);

					setContentHandler(blmh);
				}

			}
		}else{
			blmOk = true;
		}
			
	}

	@Override
	public void endElement(String namespaceURI, String localName, String qName) {

		if (qName.equals("BLMODELS")) {

			super.resetHandler();
			return;
		}
	}

	static void writeBlackLittermanModel(BlackLittermanModel blm, IndentedWriter iw, boolean ns) throws IOException {
	}
	
	/**
	 * Writes an open and close BLMODELS pair when the workspace has models, and a self-closing
	 * BLMODELS when it has none.
	 */
	static void writeBlackLittermanModels(Workspace ws, IndentedWriter iw) throws IOException {
		
		Collection<BlackLittermanModel> blms = ws.getBlackLittermanModels();
		
		if(!blms.isEmpty()) {
			
			iw.writeIndents();
			iw.write("<");
			iw.write("BLMODELS");
			iw.write(">");
			iw.write(WorkspaceWriter.NEWLINE);
			iw.addIndent();
		
			iw.removeIndent();
			
			iw.writeIndents();
			
			iw.write("</");
			iw.write("BLMODELS");
			iw.write(">");
			iw.write(WorkspaceWriter.NEWLINE);
		
		}else{
			
			iw.writeIndents();
			iw.write("<");
			iw.write("BLMODELS");
			iw.write("/>");
			iw.write(WorkspaceWriter.NEWLINE);
		}
	}
}
