/*
 * Builds a FactorRiskModel from a FACTOR_MODEL element and writes one back. FACTOR declarations
 * are collected in order, while the COVARIANCES, EXPOSURES, SPECIFIC_RISKS and
 * SPECIFIC_COVARIANCES sections go to child handlers, which are first given the factor map or
 * asset map and then become the content handler. setFactorRiskModelProperties must be called
 * before parsing, since it creates the factor map. On the closing FACTOR_MODEL the collected parts
 * are assembled, into a model holding only specific risks when no factor was declared, and passed
 * to addCreatedObject.
 */
package com.bravivex.portfolioprecision.io.xml;

import com.bravivex.portfolioprecision.AssetValue;
import com.bravivex.portfolioprecision.FactorRiskModel;
import com.bravivex.portfolioprecision.RiskfactorGroup;

import java.io.IOException;
import java.util.Date;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

class FactorModelHandler extends WorkspaceElementHandler {

	private String id;
	private String desc;
	private Date date;
	
	/**
	 * Sorted by factor id, but each FactorInfo keeps its declaration position, which fixes the
	 * factor's slot in the name arrays and in the exposure sets.
	 */
	private Map<String, FactorInfo> factors = null;
	
	private CovariancesHandler cvh = null;
	
	private ExposuresHandler exh = null;
	
	private SpecificRisksHandler srh = null;
	
	private SpecificCovariancesHandler spch = null;


	/**
	 * The four section handlers are created once and reused for every model this handler reads;
	 * initialize is passed on to the specific-risk and specific-covariance ones.
	 */
	FactorModelHandler(BaseHandler wh) {
		super(wh);
		cvh = new CovariancesHandler(this);
		exh = new ExposuresHandler(this);
		srh = new SpecificRisksHandler(this);
		spch = new SpecificCovariancesHandler(this);
	}
	
	/**
	 * Unresolved references inside a factor model default to warnings.
	 */
	@Override
	BaseHandler.OnInvalidReference getDefaultOnInvalidReference() {
		return BaseHandler.OnInvalidReference.WARN;
	}
	
	void setFactorRiskModelProperties(String id, String desc, Date d) {
		this.id = id;
		this.desc = desc;
		this.date = d;
		this.factors = new TreeMap<String, FactorInfo>();
	}
	
	/**
	 * Declaration index, description and type of one factor, held until the model is built.
	 */
	static class FactorInfo {
		FactorInfo(int index, String description, String type) {
			index_ = index;
			description_ = description;
			type_ = type;
		}
		final int index_;
		final String description_;
		final String type_;
	}
	
	public void startElement(String namespaceURI, String localName,
			String qName, Attributes atts) throws SAXException {
		
		if (qName.equals("FACTOR")) {
			String fid = atts.getValue("factor-id");
			String factorDesc = atts.getValue("desc");
			String factorType = atts.getValue("factor-type");
			// The index is the map size before insertion, so factors declared in turn get 0, 1, 2.
			factors.put(fid, new FactorInfo(this.factors.size(), factorDesc, factorType));
		} 
		// Each section handler gets the factors declared so far, so every FACTOR element must come
		// before these sections.
		if(qName.equals("COVARIANCES")) {
			cvh.setFactors(factors);
			this.setContentHandler(cvh);
		}
		if (qName.equals("EXPOSURES")) {
			exh.setFactors(factors);
			exh.setAssetMap(getAssetMap());
			this.setContentHandler(exh);
		}
		if(qName.equals("SPECIFIC_RISKS")) {
			srh.setAssetMap(getAssetMap());
			this.setContentHandler(srh);
		}
		if(qName.equals("SPECIFIC_COVARIANCES")) {
			
			spch.setAssetMap(getAssetMap());
			this.setContentHandler(spch);
		}		
	}
	
	@Override
	void destroy() {
		resetHandler();
	}
	
	public void endElement(String namespaceURI, String localName,
			String qName) throws SAXException {
		
		if (qName.equals("FACTOR_MODEL")) {
			resumeAutoNotify();
			try {
				// No declared factors gives a model made only of specific risks; otherwise the
				// full model is built. An IllegalArgumentException from either path is reported as
				// an error, and the handler is reset in both cases.
				if (this.factors.size() == 0) {
					createEmptyFactorModel(this.srh.getSpecificRisks());
				}
				else {
					createFactorModel();
				}
			} catch (IllegalArgumentException e) {
				handleError("error creating factor riskmodel : " + e.getMessage());
			}
			resetHandler();
		}
	}

	public void initialize() {	
		this.srh.initialize();
		this.spch.initialize();
	}
	
	/**
	 * Turns the factor map back into parallel arrays ordered by declaration index: for factors
	 * declared B then A, the map iterates A first, yet A lands in slot 1 and B in slot 0, matching
	 * the exposure sets.
	 */
	private void createFactorModel() throws IllegalArgumentException {
		String[] factorNames = new String[factors.size()];
		String[] factorDesc = new String[factors.size()];
		String[] factorTypes = new String[factors.size()];
		for (Map.Entry<String, FactorInfo> entry : factors.entrySet()) {
			FactorInfo finfo = entry.getValue();
			factorNames[finfo.index_] = entry.getKey();
			factorDesc[finfo.index_] = finfo.description_;
			factorTypes[finfo.index_] = finfo.type_;
		}
		
		// Create factor risk model
		FactorRiskModel frm = new FactorRiskModel(super.getWorkspace(), id, desc, date, srh.getSpecificRisks(), factorNames, exh.getExposures(), cvh.getCovariances(), factorDesc, factorTypes);
		// Set specific covariances
		frm.setSpecificCovariances(spch.getSpecificCovariances());
		addCreatedObject(frm);
	}
	
	private void createEmptyFactorModel(Set<AssetValue> specificRisks) throws IllegalArgumentException {
		FactorRiskModel frm = new FactorRiskModel(super.getWorkspace(), id, desc, date, specificRisks);
		addCreatedObject(frm);
	}
	
	/**
	 * Factor, covariance and exposure sections are written only when the model has factors,
	 * matching the empty-model path on reading; specific risks and specific covariances are always
	 * written.
	 */
	static void writeRiskModel(FactorRiskModel frm, IndentedWriter iw, boolean ns) throws IOException {
		boolean hasFactors = (frm.getFactorCount()>0);
		iw.writeIndents();
		iw.write("<");
		iw.write("FACTOR_MODEL");
		if (ns) WorkspaceWriter.writeNameSpace(iw);
		WorkspaceWriter.writeIdentityAttributes("riskmodel-id",frm,iw);
		iw.write(">");
		iw.write(WorkspaceWriter.NEWLINE);
		iw.addIndent();
		if (hasFactors) {
			writeFactors(frm,iw);
			CovariancesHandler.writeCovariances(frm,iw);
			ExposuresHandler.writeExposures(frm,iw);
		}
		SpecificRisksHandler.writeSpecificRisks(frm, iw);
		SpecificCovariancesHandler.writeSpecificCovariances(frm, iw);
		iw.removeIndent();
		iw.writeIndents();
		iw.write("</");
		iw.write("FACTOR_MODEL");
		iw.write(">");
		iw.write(WorkspaceWriter.NEWLINE);
	}
	
	
	/**
	 * Writes one FACTOR per factor name with the id, description and type that startElement reads
	 * back into a FactorInfo.
	 */
	static void writeFactors(FactorRiskModel frm,IndentedWriter iw) throws IOException {
		iw.writeIndents();
		iw.write("<");
		iw.write("FACTORS");
		iw.write(">");
		iw.write(WorkspaceWriter.NEWLINE);
		iw.addIndent();
		String[] factors = frm.getFactorNames();
		for (int i = 0; i < factors.length; i++) {
			String factor = factors[i];
			iw.writeIndents();
			iw.write("<");
			iw.write("FACTOR");
			RiskfactorGroup rfg = frm.getRiskfactorGroup(factor);
			WorkspaceWriter.writeAttribute("factor-id",factor,iw);
			WorkspaceWriter.writeAttribute("desc",rfg.getDescription(),iw);
			WorkspaceWriter.writeAttribute("factor-type",rfg.getFactorType(),iw);
			iw.write("/>");
			iw.write(WorkspaceWriter.NEWLINE);
		}
		iw.removeIndent();
		iw.writeIndents();
		iw.write("</");
		iw.write("FACTORS");
		iw.write(">");
		iw.write(WorkspaceWriter.NEWLINE);
	}
}
