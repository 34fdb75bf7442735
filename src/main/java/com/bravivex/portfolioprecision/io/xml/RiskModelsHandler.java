/*
 * Reads and writes the RISK_MODELS section. DENSE_MODEL and FACTOR_MODEL start tags go to lazily
 * created model handlers, but only after the riskmodel-id is found unused in the workspace and the
 * use-map value is accepted; DAO_RISKMODEL goes to a DAO handler. Auto-notification is stopped
 * when a model starts and resumed at its end tag, after delayed data and DAOs are processed; they
 * are processed again when RISK_MODELS closes, before the reset. The writer emits each model and
 * its provider DAO as the IndentedWriter's element and provider checks allow, and a self-closing
 * tag when the workspace has no risk models.
 */
package com.bravivex.portfolioprecision.io.xml;

import com.bravivex.portfolioprecision.DenseRiskModel;
import com.bravivex.portfolioprecision.FactorRiskModel;
import com.bravivex.portfolioprecision.InternalRef;
import com.bravivex.portfolioprecision.RiskModel;
import com.bravivex.portfolioprecision.Workspace;
import com.bravivex.portfolioprecision.dbdao.DatabaseProviderDAO;
import com.bravivex.portfolioprecision.providers.DataProvider;
import com.bravivex.portfolioprecision.providers.ExternalReference;
import com.bravivex.utilities.xml.Encode;

import java.io.IOException;
import java.util.Collection;
import java.util.Date;
import java.util.Properties;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

class RiskModelsHandler extends WorkspaceElementHandler {

	private DenseModelHandler dmh;
	private FactorModelHandler fmh;
	private DAOHandler modelDao;

	/**
	 * Cleared by destroy so the next start tag is skipped; the skip also restores it to true.
	 */
	private boolean rmOk = true;

	RiskModelsHandler(BaseHandler wh) {
		// No property replacements are forwarded to the DAO handler.
		this(wh, null, false);
	}

	RiskModelsHandler(BaseHandler wh, Properties properties,
			boolean replaceInsteadOfAppend) {
		super(wh);
		this.modelDao = new DAOHandler(this, "DAO_RISKMODEL");
		modelDao.setPropertiesReplacements(properties, replaceInsteadOfAppend);
	}

	@Override
	public void destroy() {
		rmOk = false;
	}

	@Override
	public void startElement(String namespaceURI, String localName,
			String qName, Attributes atts) throws SAXException {

		if (rmOk) {

			if (qName.equals("DENSE_MODEL")) {
				if (dmh == null) {
					dmh = new DenseModelHandler(this);
				}
				// Notification is stopped even when the id turns out to be a duplicate, and the
				// model's end tag still resumes it, so stop and resume stay paired. The saved
				// originalNotify_ setting is passed to the child handler.
				stopAutoNotify();
				dmh.setOriginalAutoNotify(originalNotify_);
				dmh.setErrorBehavior(atts);
				String rmId = atts
						.getValue("riskmodel-id");
				// With a duplicate id the content handler is not switched, so the model's children
				// reach this handler, which reacts only to the three tag names here.
				if (getWorkspace().getRiskModel(rmId) != null) {
					handleNonUniqueIdentifier(
							"riskmodel-id", rmId);
				} else {
					String desc = atts.getValue("desc");
					Date d = Encode.getXmlDate(atts
							.getValue("date"));
					// A false result from setAssetMapRequired leaves this handler in control and
					// the model is not built.
					if (dmh.setAssetMapRequired(atts
							.getValue("use-map"))) {
						dmh.setDenseRiskModelProperties(rmId, desc, d);
						setContentHandler(dmh);
					}
				}
			} else if (qName.equals("FACTOR_MODEL")) {
				if (fmh == null){
					fmh = new FactorModelHandler(this);					
				}
				// initialize is called on every FACTOR_MODEL, before the duplicate check, because
				// one handler instance serves all factor models.
				fmh.initialize();
				stopAutoNotify();
				fmh.setOriginalAutoNotify(originalNotify_);
				String rmId = atts
						.getValue("riskmodel-id");
				fmh.setErrorBehavior(atts);

				if (getWorkspace().getRiskModel(rmId) != null) {
					handleNonUniqueIdentifier(
							"riskmodel-id", rmId);
				} else {
					String desc = atts.getValue("desc");
					Date d = Encode.getXmlDate(atts
							.getValue("date"));
					if (fmh.setAssetMapRequired(atts
							.getValue("use-map"))) {
						fmh.setFactorRiskModelProperties(rmId, desc, d);
						super.getReader().setContentHandler(fmh);
					}
				}
			} else if (qName.equals("DAO_RISKMODEL")) {
				try {
					modelDao.setClassName(atts
							.getValue("object-id"));
					setContentHandler(modelDao);
				} catch (IllegalArgumentException e) {
					handleError("can't create riskmodel dao: " + e.getMessage());
				}
			}
		} else {
			rmOk = true;
		}
	}

	@Override
	public void endElement(String namespaceURI, String localName, String qName)
			throws SAXException {

		if (qName.equals("FACTOR_MODEL")
				|| qName.equals("DENSE_MODEL")) {
			// Delayed items are processed at each model's end tag, before notification resumes.
			getDelayedProcessor().processDelayedDataOrDAOs(this);
			resumeAutoNotify();
		}
		if (qName.equals("RISK_MODELS")) {
			getDelayedProcessor().processDelayedDataOrDAOs(this);
			super.resetHandler();
		}
	}

	static void writeRiskModel(RiskModel rm, IndentedWriter iw, boolean ns)
			throws IOException {
		// A risk model that is neither a factor nor a dense model writes nothing.
		if (rm instanceof FactorRiskModel) {
			FactorModelHandler.writeRiskModel((FactorRiskModel) rm, iw, ns);
		} else if (rm instanceof DenseRiskModel) {
			DenseModelHandler.writeRiskModel((DenseRiskModel) rm, iw, ns);
		}
	}

	static void writeRiskModels(Workspace ws, IndentedWriter iw)
			throws IOException {

		Collection<RiskModel> rms = ws.getRiskModels();
		// With no risk models, a single <RISK_MODELS/> line is written.
		if (!rms.isEmpty()) {
			iw.writeIndents();
			iw.write("<");
			iw.write("RISK_MODELS");
			iw.write(">");
			iw.write(WorkspaceWriter.NEWLINE);

			iw.addIndent();

			for (RiskModel model : rms) {
				DataProvider provider = DaoHelper.getDataProvider(model);
				// A factor model that is also an InternalRef passes this check but writes no body;
				// it is still marked.
				if (iw.isWriteElement(provider)) {
					if (model instanceof FactorRiskModel
							&& !(model instanceof InternalRef)) {
						FactorModelHandler.writeRiskModel(
								(FactorRiskModel) model, iw, false);
					} else if (model instanceof DenseRiskModel) {
						DenseModelHandler.writeRiskModel(
								(DenseRiskModel) model, iw, false);
					}
					iw.markElement(provider, model);
				}
				if (iw.isWriteProvider(provider, ws)) {
					// database provider daos that carry a strategies property
					// are not written
					boolean isWrite = true;
					ExternalReference exref = provider.getExternalReference();
					Properties pr = exref.getReferenceProperties();
					// The inner if is the whole body of this if. Example: a DatabaseProviderDAO
					// that supports strategies and whose reference properties contain "strategies"
					// is neither written nor marked.
					if ((pr != null)
							&& (provider instanceof DatabaseProviderDAO)
							&& ((DatabaseProviderDAO) provider)
									.isStrategiesSupported())
						if (pr.stringPropertyNames().contains(
								"strategies")) {
							isWrite = false;
						}
					if (isWrite) {
						WorkspaceWriter.writeElementProvider(
								"DAO_RISKMODEL", provider, ws, iw);
						iw.markElement(provider, model);
					}
				}
			}

			iw.removeIndent();
			iw.writeIndents();
			iw.write("</");
			iw.write("RISK_MODELS");
			iw.write(">");
			iw.write(WorkspaceWriter.NEWLINE);
		} else {
			iw.writeIndents();
			iw.write("<");
			iw.write("RISK_MODELS");
			iw.write("/>");
			iw.write(WorkspaceWriter.NEWLINE);
		}
	}
}
