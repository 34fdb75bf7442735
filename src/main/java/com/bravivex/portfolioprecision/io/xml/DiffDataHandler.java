/*
 * Reads and writes the diff section of a workspace document. Each child of DIFF_DATA names a
 * group, metagroup, asset map or factor risk model, an entry inside it and a value, and becomes a
 * diff term on the workspace's DiffData. Parsing has state: startElement handles child elements
 * only after the opening DIFF_DATA sets startdiff, and the closing tag in endElement clears it and
 * restores reference counting, which is switched off for the whole section. When the owning
 * element or its entry can't be found yet, the term goes to the delayed processor instead of being
 * applied. writeDiffData writes the same element and attribute names the reader looks for.
 */
package com.bravivex.portfolioprecision.io.xml;

import com.bravivex.portfolioprecision.AssetMap;
import com.bravivex.portfolioprecision.AssetRiskCharacteristicsCalculator;
import com.bravivex.portfolioprecision.BenchmarkRiskCharacteristicsCalculator;
import com.bravivex.portfolioprecision.DiffData;
import com.bravivex.portfolioprecision.FactorRiskModel;
import com.bravivex.portfolioprecision.Group;
import com.bravivex.portfolioprecision.Metagroup;
import com.bravivex.portfolioprecision.MetagroupRiskCharacteristicsCalculator;
import com.bravivex.portfolioprecision.RiskCharacteristicsCalculator;
import com.bravivex.portfolioprecision.Workspace;
import com.bravivex.portfolioprecision.WorkspaceElement;

import java.io.IOException;
import java.util.Set;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

class DiffDataHandler extends WorkspaceElementHandler {
	
	DiffDataHandler(BaseHandler wh) {
		super(wh);
		startdiff=false;
	}
	
	/**
	 * Clears the in-section flag, so a reused handler ignores child elements until the next
	 * DIFF_DATA opens.
	 */
	@Override
	public void destroy(){
		startdiff = false;
	}
	
	/**
	 * True between the opening and closing DIFF_DATA tags; startElement ignores child elements
	 * outside this span.
	 */
	boolean startdiff = false;

	/**
	 * Attribute names shared by the parsing in startElement and getProxyValue and the writing in
	 * writeDiffData and writeProxyAssetValue.
	 */
	static final class Attribute {

		private Attribute() {
		}
		
		
		static final String ON_ERROR = "on-error";
		static final String NAME = "name";
		static final String USE_MAP = "use-map";
		
		
		static final String GROUP_REF = "group-ref";
		static final String METAGROUP_REF = "metagroup-ref";
		static final String BENCHMARK_REF  = "benchmark-ref";
		static final String ASSET_REF = "asset-ref";
		static final String PROXY_ASSET_REF = "proxy-asset-ref";
		static final String VALUE = "value";
		static final String RISKMODEL_REF = "riskmodel-ref";
		static final String FACTOR_REF = "factor-ref";
	}

	static final class Element {
		
		private Element() {
		}

		static final String DIFF_DATA = "DIFF_DATA";
		static final String MAP_REF = "MAP_REF";
		static final String GROUP_REF = "GROUP_REF";
		static final String METAGROUP_REF = "METAGROUP_REF";
		static final String FACTORMODEL_REF = "FACTOR_MODEL_REF";
	}


	/**
	 * The opening DIFF_DATA only records state; each later element inside the section becomes a
	 * workspace element, an entry, an optional sub-entry and a value.
	 */
	public void startElement(String namespaceURI, String localName,
			String qName, Attributes atts) throws SAXException {
		if (qName.equals(Element.DIFF_DATA)) {
			startdiff=true;
			// The current setting is kept in refOn, so endElement turns counting back on only if
			// it was on when the section opened.
			refOn = getWorkspace().isReferenceCountOn();
			if (refOn)
				getWorkspace().setReferenceCountOn(false);
			return;
		}
		if (startdiff) {
			try {
				WorkspaceElement we = null;
				WorkspaceElement entry = null;
				WorkspaceElement subentry = null;
				Workspace ws = getWorkspace();
				String name = atts.getValue(Attribute.NAME);
				boolean process = true;
				Workspace.ElementType eleType = null;
				Workspace.ElementType entryEleType = null;
				String entryName = null;
				String subEntryName = null;
				// GROUP_REF: name is the group and asset-ref the asset in it; assets the composite
				// processor rejected are skipped silently, neither applied nor delayed.
				if  (qName.equals(Element.GROUP_REF)) {
					eleType = Workspace.ElementType.GROUP;
					we = ws.getGroup(name);
					entryEleType = Workspace.ElementType.ASSET;
					entryName = atts.getValue(Attribute.ASSET_REF);
					if (getCompositeProcessor().getRejectedCompositeAssets().contains(entryName)) {
						return;
					}
					entry = ws.findAsset(atts.getValue(Attribute.ASSET_REF));
				}
				else if (qName.equals(Element.METAGROUP_REF)) {
					eleType = Workspace.ElementType.METAGROUP;
					we = ws.getMetagroup(name);
					entryEleType = Workspace.ElementType.GROUP;
					entryName = atts.getValue(Attribute.GROUP_REF);
					entry = ws.getGroup(entryName);
					if(entry == null) {
						entryEleType = Workspace.ElementType.METAGROUP;
						entryName = atts.getValue(Attribute.METAGROUP_REF);
						entry = ws.getMetagroup(entryName);
					}
				}
				else if (qName.equals(Element.MAP_REF)) {
					eleType = Workspace.ElementType.ASSETMAP;
					we = ws.getAssetMap(name);
					entryEleType = Workspace.ElementType.ASSET;
					entryName = atts.getValue(Attribute.ASSET_REF);
					entry = ws.findAsset(entryName);
				}
				else if (qName.equals(Element.FACTORMODEL_REF)) {
					eleType = Workspace.ElementType.RISKMODEL;
					we = ws.getRiskModel(name);
					entryName = atts.getValue(Attribute.PROXY_ASSET_REF);  
					if(entryName == null) {
						entryName = atts.getValue(Attribute.ASSET_REF);
					}
					entryEleType = Workspace.ElementType.ASSET;
					entry = ws.findAsset(entryName);
					subEntryName = atts.getValue(Attribute.GROUP_REF);
					subentry = ws.getGroup(subEntryName);
				}
				else process=false;
				if (process){
					Object value = atts.getValue(Attribute.VALUE);
					// A factor-model element without a value attribute is a proxy-asset entry; its
					// value becomes a risk-characteristics calculator built from the other
					// attributes instead of a string.
					boolean dealingWithProxyAsset = (value == null && qName.equals(Element.FACTORMODEL_REF));
					if(dealingWithProxyAsset) {
						value = getProxyValue(atts);
					}
					// A missing owner or entry sends the term, by name and type, to the delayed
					// processor; a missing sub-entry alone does not.
					if(we == null || entry == null) {
						getDelayedProcessor().addDelayedDiffTerms(name, eleType, entryName, entryEleType,
								subEntryName, value);
						return;
					}
					DiffData ds = ws.getDiffData();
					DiffData.DiffTerm diffTerm = ds.createDiffTerm(we,entry,subentry);
					ds.applyDiffTerm(diffTerm, value);
				}
			}
			catch (Exception e) {
				handleWarning("Error in applying diff entry: " + e.getMessage());
			}
		}
	}
	
	/**
	 * Chooses the calculator by the first attribute present, in the order benchmark-ref,
	 * metagroup-ref, asset-ref; an element with both metagroup-ref and asset-ref yields a
	 * metagroup calculator with group-ref passed along, possibly null. Throws when none of the
	 * three is present.
	 */
	private Object getProxyValue(Attributes atts) {
		if(atts.getValue(Attribute.BENCHMARK_REF) != null) {
			String benchmarkId = atts.getValue(Attribute.BENCHMARK_REF);
			return new BenchmarkRiskCharacteristicsCalculator(benchmarkId);
		}
		if(atts.getValue(Attribute.METAGROUP_REF) != null) {
			String metagroupId = atts.getValue(Attribute.METAGROUP_REF);
			String groupId = atts.getValue(Attribute.GROUP_REF);
			return new MetagroupRiskCharacteristicsCalculator(metagroupId, groupId);
		}
		if(atts.getValue(Attribute.ASSET_REF) != null) {
			String assetId = atts.getValue(Attribute.ASSET_REF);
			return new AssetRiskCharacteristicsCalculator(assetId);
		}
		throw new IllegalArgumentException("Unknown proxy asset difference");
	}

	/**
	 * Reference-count setting seen when DIFF_DATA opened; restored when it closes.
	 */
	boolean refOn;

	/**
	 * Only the closing DIFF_DATA matters here: it hands control back through resetHandler, leaves
	 * the section and turns reference counting back on if it was on at the start.
	 */
	public void endElement(String namespaceURI, String localName,
			String qName) {
		if (qName.equals(Element.DIFF_DATA)) {
			this.resetHandler();
			startdiff = false;
			if (refOn)
				getWorkspace().setReferenceCountOn(true);
		}
	}

	static void writeDiffData(Workspace ws,IndentedWriter iw, boolean ns) throws IOException {
		DiffData ds = ws.getDiffData();
		Set<DiffData.DiffTerm> terms = ds.getDiffTerms();
		// With no diff terms no DIFF_DATA element is written at all.
		if (terms.size() == 0) return;
		iw.writeIndents();
		iw.write("<");
		iw.write(DiffDataHandler.Element.DIFF_DATA);
		if (ns) WorkspaceWriter.writeNameSpace(iw);
		iw.write(">");
		iw.write(WorkspaceWriter.NEWLINE);
		iw.addIndent();
		// Each term becomes one self-closing element chosen by the type of its workspace element,
		// with value left out when null; any other type writes only indentation and a newline.
		for (DiffData.DiffTerm diffTerm : terms) {
			WorkspaceElement we = diffTerm.getWorkspaceElement();
			Object value = ds.getDiffTermValue(diffTerm);
			iw.writeIndents();
			if (we instanceof Group) {
				iw.write("<");
				iw.write(DiffDataHandler.Element.GROUP_REF);
				WorkspaceWriter.writeAttribute(Attribute.NAME, we.getIdentity(), iw);
				WorkspaceWriter.writeAttribute(Attribute.ASSET_REF, diffTerm.getEntry().getIdentity(), iw);
				if (value != null)
					WorkspaceWriter.writeAttribute(Attribute.VALUE, value.toString(), iw);
				iw.write("/>");
			}
			if (we instanceof AssetMap) {
				iw.write("<");
				iw.write(DiffDataHandler.Element.MAP_REF);
				WorkspaceWriter.writeAttribute(Attribute.NAME, we.getIdentity(), iw);
				WorkspaceWriter.writeAttribute(Attribute.ASSET_REF, diffTerm.getEntry().getIdentity(), iw);
				if (value != null)
					WorkspaceWriter.writeAttribute(Attribute.VALUE, value.toString(), iw);
				iw.write("/>");
			} else if(we instanceof Metagroup) {
				iw.write("<");
				iw.write(DiffDataHandler.Element.METAGROUP_REF);
				WorkspaceWriter.writeAttribute(Attribute.NAME, we.getIdentity(), iw);
				// Written as group-ref when the entry is a Group and as metagroup-ref otherwise,
				// the same two cases startElement tries when reading.
				if (diffTerm.getEntry() instanceof Group)
					WorkspaceWriter.writeAttribute(Attribute.GROUP_REF, diffTerm.getEntry().getIdentity(), iw);
				else
					WorkspaceWriter.writeAttribute(Attribute.METAGROUP_REF, diffTerm.getEntry().getIdentity(), iw);
				if (value != null)
					WorkspaceWriter.writeAttribute(Attribute.VALUE, value.toString(), iw);
				iw.write("/>");
			} else if(we instanceof FactorRiskModel) {
				iw.write("<");
				iw.write(DiffDataHandler.Element.FACTORMODEL_REF);
				WorkspaceWriter.writeAttribute(Attribute.NAME, we.getIdentity(), iw);
				// A proxy value is written as proxy-asset-ref plus the calculator's own attributes
				// and no value attribute, which is what makes startElement treat the element as a
				// proxy entry when read.
				if (value instanceof RiskCharacteristicsCalculator) {
					WorkspaceWriter.writeAttribute(Attribute.PROXY_ASSET_REF, diffTerm.getEntry().getIdentity(), iw);
					writeProxyAssetValue((RiskCharacteristicsCalculator) value, iw);
				}
				else {
					WorkspaceWriter.writeAttribute(Attribute.ASSET_REF, diffTerm.getEntry().getIdentity(), iw);
					if (value != null)
						WorkspaceWriter.writeAttribute(Attribute.VALUE, value.toString(), iw);
				}
				if (diffTerm.getSubEntry() != null) {
					WorkspaceWriter.writeAttribute(Attribute.GROUP_REF, diffTerm.getSubEntry().getIdentity(), iw);
				}
				iw.write("/>");
			}
			iw.write(WorkspaceWriter.NEWLINE);
		}
		iw.removeIndent();
		iw.writeIndents();
		iw.write("</");
		iw.write(DiffDataHandler.Element.DIFF_DATA);
		iw.write(">");
		iw.write(WorkspaceWriter.NEWLINE);
	}
	
	/**
	 * Writes, for each calculator kind, the attributes getProxyValue reads; any other calculator
	 * type throws IllegalArgumentException.
	 */
	private static void writeProxyAssetValue(RiskCharacteristicsCalculator value, IndentedWriter iw) throws IOException {
		if(value instanceof MetagroupRiskCharacteristicsCalculator) {
			MetagroupRiskCharacteristicsCalculator calculator = (MetagroupRiskCharacteristicsCalculator) value;
			WorkspaceWriter.writeAttribute(Attribute.METAGROUP_REF, calculator.getMetagroupId(), iw);
			WorkspaceWriter.writeAttribute(Attribute.GROUP_REF, calculator.getGroupId(), iw);
		} else if(value instanceof AssetRiskCharacteristicsCalculator) {
			AssetRiskCharacteristicsCalculator calculator = (AssetRiskCharacteristicsCalculator) value;
			WorkspaceWriter.writeAttribute(Attribute.ASSET_REF, calculator.getAssetId(), iw);
		}
		else if(value instanceof BenchmarkRiskCharacteristicsCalculator) {
			BenchmarkRiskCharacteristicsCalculator calculator = (BenchmarkRiskCharacteristicsCalculator) value;
			WorkspaceWriter.writeAttribute(Attribute.BENCHMARK_REF, calculator.getBenchmarkId(), iw);
		}
		else {
			throw new IllegalArgumentException("Unknown RiskCharacteristicsCalculator " + value.getClass().getName());
		}
	}
}
