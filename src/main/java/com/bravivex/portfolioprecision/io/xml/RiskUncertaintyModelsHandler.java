/*
 * Reads and writes the RISK_UNCERTAINTY_MODELS section. Each RISK_UNCERTAINTY_MODEL start tag
 * stops auto-notify, checks that the id is unused, builds a new RiskUncertaintyModel from the id,
 * desc and date, and hands it to a single reused child handler; each model's end tag resumes
 * notify. RISK_UNCERTAINTY_DAO elements go to a DAO handler. The writer emits every model in the
 * workspace, and nothing at all when there are none.
 */
package com.bravivex.portfolioprecision.io.xml;

import com.bravivex.portfolioprecision.AssetMap;
import com.bravivex.portfolioprecision.License;
import com.bravivex.portfolioprecision.RiskUncertaintyModel;
import com.bravivex.portfolioprecision.Workspace;
import com.bravivex.portfolioprecision2.LicenseHandler;
import com.bravivex.utilities.xml.Encode;

import java.io.IOException;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

class RiskUncertaintyModelsHandler extends WorkspaceElementHandler {

	private RiskUncertaintyModelHandler riskUncertaintyModelHandler_;

	// DAO
	private DAOHandler riskUncertaintyModelDao;

	@Override
	boolean setAssetMapRequired(String mapId) throws SAXException {
		if (mapId != null) {
			AssetMap map = getParentHandler().getWorkspace().getAssetMap(mapId);
			if (map == null) {
				handleFatalInvalidReference("use-map", mapId);
				return false;
			}
		}
		return true;
	}

	/**
	 * Cleared by destroy so the next start tag is skipped and the flag is restored.
	 */
	private boolean rumOk = true;

	RiskUncertaintyModelsHandler(BaseHandler bh) {
		super(bh);
		riskUncertaintyModelHandler_ = new RiskUncertaintyModelHandler(this);

		riskUncertaintyModelDao = new DAOHandler(this, "RISK_UNCERTAINTY_DAO");
	}

	@Override
	public void destroy() {
		rumOk = false;
	}

	@Override
	public void startElement(String namespaceURI, String localName, String qName, Attributes atts) throws SAXException {

		if (rumOk) {

			if (qName.equals("RISK_UNCERTAINTY_MODEL")) {

					// Stopped before the duplicate check, so a duplicate model's end tag still has
					// a matching resume.
					stopAutoNotify();

					riskUncertaintyModelHandler_.setOriginalAutoNotify(originalNotify_);

					String rumId = atts.getValue("risk-uncertainty-model-id");
					riskUncertaintyModelHandler_.setErrorBehavior(atts);

					if (getWorkspace().getRiskUncertaintyModel(rumId) != null) {
						handleNonUniqueIdentifier("risk-uncertainty-model-id", rumId);
					} else {
						String desc = atts.getValue("desc");
						Date d = Encode.getXmlDate(atts.getValue("date"));
						try {
							riskUncertaintyModelHandler_
									.setRiskUncertaintyModel(new RiskUncertaintyModel(
											super.getWorkspace(), rumId, desc, d));
							setContentHandler(riskUncertaintyModelHandler_);
						} catch (IllegalArgumentException e) {
							// When the constructor rejects its arguments, the license is checked
							// first so that an invalid license is reported as fatal; the
							// constructor's own message then goes to handleError.
							try {
								License.checkValidLicense(LicenseHandler.getAlphaFactor());
							} catch (IllegalArgumentException ie) {
								handleFatalError("Can't create risk uncertainty model: " + ie.getMessage());
							}
							handleError("Can't create risk uncertainty model : " + e.getMessage());
						}
					}
				
			} else if (qName.equals("RISK_UNCERTAINTY_DAO")) {
				try {
					riskUncertaintyModelDao.setClassName(atts.getValue("object-id"));
					setContentHandler(riskUncertaintyModelDao);
				} catch (IllegalArgumentException e) {
					handleError("can't create risk uncertainty model dao: " + e.getMessage());
				}
			}
		} else {
			rumOk = true;
		}
	}

	@Override
	public void endElement(String namespaceURI, String localName, String qName) {

		if (qName.equals("RISK_UNCERTAINTY_MODEL")) {
			resumeAutoNotify();
		}
		if (qName.equals("RISK_UNCERTAINTY_MODELS")) {
			resetHandler();
		}

	}

	static void writeRUModel(RiskUncertaintyModel rum, IndentedWriter iw, boolean ns) throws IOException {
		RiskUncertaintyModelHandler.writeRiskUncertaintyModel(rum, iw, ns);
	}

	static void writeRUModels(Workspace ws, IndentedWriter iw) throws IOException {

		Collection<RiskUncertaintyModel> rums = ws.getRiskUncertaintyModels();
		// Unlike RISK_MODELS, an empty collection writes no element at all.
		if (!rums.isEmpty()) {
			iw.writeIndents();
			iw.write("<");
			iw.write("RISK_UNCERTAINTY_MODELS");
			iw.write(">");
			iw.write(WorkspaceWriter.NEWLINE);

			iw.addIndent();

			Iterator<RiskUncertaintyModel> itr = rums.iterator();

			while (itr.hasNext()) {
				// write each risk uncertainty model as it is

				RiskUncertaintyModel rum = itr.next();
				// Nested models get no namespace declaration.
				RiskUncertaintyModelHandler.writeRiskUncertaintyModel(rum, iw, false);
			}

			iw.removeIndent();
			iw.writeIndents();
			iw.write("</");
			iw.write("RISK_UNCERTAINTY_MODELS");
			iw.write(">");
			iw.write(WorkspaceWriter.NEWLINE);
		}
	}
}
