/*
 * Reads and writes the contents of one RISK_UNCERTAINTY_MODEL, using a flag that records whether
 * parsing is inside SPECIFIC_VARIANCE. Outside it, EXTRA_FACTOR's variance is parsed and stored on
 * the model supplied by the parent handler. Inside it, DEFAULT, GROUP_REF, METAGROUP_REF and
 * ASSET_REF are checked: names must resolve and uncertainty must parse as a number, and failures
 * are reported. The model's end tag resumes auto-notify and resets the handler. The static writer
 * emits the identity attributes and an EXTRA_FACTOR child only when the variance is nonzero.
 */
package com.bravivex.portfolioprecision.io.xml;

import com.bravivex.portfolioprecision.Asset;
import com.bravivex.portfolioprecision.Group;
import com.bravivex.portfolioprecision.Metagroup;
import com.bravivex.portfolioprecision.RiskUncertaintyModel;

import java.io.IOException;

import org.apache.log4j.Logger;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

class RiskUncertaintyModelHandler extends WorkspaceElementHandler {

	/**
	 * True between the SPECIFIC_VARIANCE start and end tags; it selects which group of element
	 * names startElement handles.
	 */
	private boolean inSpecificVariance_ = false;
	private RiskUncertaintyModel riskUncertaintyModel_;
	private static final Logger LOG = Logger
			.getLogger(RiskUncertaintyModelHandler.class);

	RiskUncertaintyModelHandler(BaseHandler bh) {
		super(bh);
	}

	/**
	 * Must be set before this handler becomes the content handler, because EXTRA_FACTOR writes
	 * into this model.
	 */
	void setRiskUncertaintyModel(RiskUncertaintyModel rum) {
		riskUncertaintyModel_ = rum;
	}

	@Override
	void destroy() {
		// Unlike its sibling handlers' skip flags, destroy here just resets immediately.
		resetHandler();
	}

	@Override
	void resetHandler() {
		inSpecificVariance_ = false;
		// The flag is cleared before control returns so the next model starts outside
		// SPECIFIC_VARIANCE.
		super.resetHandler();
	}

	@Override
	public void startElement(String namespaceURI, String localName,
			String qName, Attributes atts) throws SAXException {

		if (!inSpecificVariance_) {
			if (qName.equals("SPECIFIC_VARIANCE")) {
				inSpecificVariance_ = true;
			} else if (qName.equals("EXTRA_FACTOR")) {
				try {
					String value = atts
							.getValue("variance");
					// Only a malformed number is caught. For example, variance="abc" leads to
					// handleError and leaves the model's variance unchanged.
					double d = Double.parseDouble(value);
					riskUncertaintyModel_.setExtraFactorVariance(d);
				} catch (NumberFormatException e) {
					handleError("error adding extra factor variance : "
							+ e.getMessage());
				}
			}
		} else {
			// Each element name is tested separately; any one start tag matches at most one of
			// them.
			if (qName.equals("DEFAULT")) {
				try {
					String value = atts
							.getValue("uncertainty");
					@SuppressWarnings("unused")
					double d = Double.parseDouble(value);
				} catch (NumberFormatException e) {
					handleError("error adding default uncertainty : "
							+ e.getMessage());
				}
			}
			if (qName.equals("GROUP_REF")) {
				String name = atts.getValue("name");
				Group g = super.getWorkspace().getGroup(name);
				// An unknown group name is reported as an invalid reference, and its uncertainty
				// is not parsed.
				if (g == null) {
					handleInvalidReference("name", name);
				} else {
					try {
						String value = atts
								.getValue("uncertainty");
						@SuppressWarnings("unused")
						double d = Double.parseDouble(value);
					} catch (NumberFormatException e) {
						handleError("error adding group : " + name + " "
								+ e.getMessage());
					} catch (IllegalArgumentException e) {
						handleError("error adding group : " + name + " "
								+ e.getMessage());
					}
				}
			}
			if (qName.equals("METAGROUP_REF")) {
				String name = atts.getValue("name");
				Metagroup mg = super.getWorkspace().getMetagroup(name);
				if (mg == null) {
					handleInvalidReference("name", name);
				} else {
					try {
						@SuppressWarnings("unused")
						double d = Double
								.parseDouble(atts
										.getValue("uncertainty"));
					} catch (NumberFormatException e) {
						handleError("error adding asset : " + name + " "
								+ e.getMessage());
					} catch (IllegalArgumentException e) {
						handleError("error adding asset : " + name + " "
								+ e.getMessage());
					}
				}
			}
			if (qName.equals("ASSET_REF")) {
				String name = atts.getValue("name");
				// Asset names are resolved through the base handler's getAsset rather than
				// directly on the workspace.
				Asset asset = getAsset(name);
				if (asset == null) {
					handleInvalidReference("name", name);
				} else {
					try {
						@SuppressWarnings("unused")
						double d = Double
								.parseDouble(atts
										.getValue("uncertainty"));
					} catch (NumberFormatException e) {
						handleError("error adding asset : " + name + " "
								+ e.getMessage());
					} catch (IllegalArgumentException e) {
						handleError("error adding asset : " + name + " "
								+ e.getMessage());
					}
				}
			}
		}
	}

	@Override
	public void endElement(String namespaceURI, String localName, String qName)
			throws SAXException {

		if (qName.equals("SPECIFIC_VARIANCE")) {
			inSpecificVariance_ = false;
		}
		if (qName.equals("RISK_UNCERTAINTY_MODEL")) {
			// Resumes the notification that the parent stopped when this model's start tag
			// arrived.
			resumeAutoNotify();
			resetHandler();
		}
	}

	static void writeRiskUncertaintyModel(RiskUncertaintyModel rum,
			IndentedWriter iw, boolean ns) throws IOException {

		// risk uncertainty model element open
		iw.writeIndents();
		iw.write("<");
		iw.write("RISK_UNCERTAINTY_MODEL");
		// writeRUModels always passes false; writeRUModel forwards its caller's choice.
		if (ns) {
			WorkspaceWriter.writeNameSpace(iw);
		}
		WorkspaceWriter
				.writeIdentityAttributes(
						"risk-uncertainty-model-id",
						rum, iw);

		iw.write(">");
		iw.write(WorkspaceWriter.NEWLINE);

		iw.addIndent();

		// A variance of exactly 0.0 writes no EXTRA_FACTOR element, so the written model has no
		// child elements.
		if (rum.getExtraFactorVariance() != 0.0) {
			iw.writeIndents();
			iw.write("<");
			iw.write("EXTRA_FACTOR");
			WorkspaceWriter.writeAttribute("variance",
					rum.getExtraFactorVariance(), iw);
			iw.write("/>");
			iw.write(WorkspaceWriter.NEWLINE);
		}

		iw.removeIndent();

		// risk uncertainty model element close
		iw.writeIndents();
		iw.write("</");
		iw.write("RISK_UNCERTAINTY_MODEL");
		iw.write(">");
		iw.write(WorkspaceWriter.NEWLINE);
	}
}
