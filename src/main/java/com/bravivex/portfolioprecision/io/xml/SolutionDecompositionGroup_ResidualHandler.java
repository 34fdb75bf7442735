/*
 * Collects ASSET_REF alpha and holding values for one DECOMPOSITION_GROUP or for the RESIDUALS
 * element, then stores them in the Rebalancing's solution on the closing tag. The parent groups
 * handler creates a new instance for each such element and, for groups, calls
 * setDecompositionGroupAttribute before any ASSET_REF arrives. The values build up in two sets
 * owned by that instance. The static writers do the reverse: for each group, and then for the
 * residuals, they merge the alpha and holding values into one ASSET_REF per asset, whose alpha and
 * holding attributes are each optional.
 */
package com.bravivex.portfolioprecision.io.xml;

import com.bravivex.portfolioprecision.Analytics;
import com.bravivex.portfolioprecision.Asset;
import com.bravivex.portfolioprecision.AssetValue;
import com.bravivex.portfolioprecision.Unit;
import com.bravivex.portfolioprecision.Workspace;
import com.bravivex.portfolioprecision.optimization.DecompositionGroup;
import com.bravivex.portfolioprecision.optimization.Rebalancing;
import com.bravivex.portfolioprecision.optimization.RebalancingBase;
import com.bravivex.portfolioprecision.optimization.RebalancingSolution;

import java.io.IOException;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * Parses a decomposition group or the residuals of a rebalancing solution from XML
 * into the solution of the Rebalancing object.
 *
 */
class SolutionDecompositionGroup_ResidualHandler extends SolutionDecompositionGroupsHandler {

	private Rebalancing rb_;
	private RebalancingSolution sol_;
	private Workspace ws_;
	private Set<AssetValue> alphaAssetValues_;
	private Set<AssetValue> holdingAssetValues_;
	private DecompositionGroup dgroup_;
	/**
	 * Holds the most recent group or asset name and is used in the warning written by handleError.
	 */
	String id_;


	SolutionDecompositionGroup_ResidualHandler(BaseHandler bh, RebalancingBase rb)
	{
		super(bh,rb);
		// The constructor requires a Rebalancing; any other RebalancingBase fails this cast.
		rb_ = (Rebalancing) rb;
		ws_ = getWorkspace();
		// The solution is fetched once; every setter in endElement acts on this object.
		sol_ = rb_.getSolution();
		alphaAssetValues_ = new HashSet<AssetValue>();
		holdingAssetValues_ = new HashSet<AssetValue>();
	}

	@Override
	public void endElement(String namespaceURI, String localName,String qName) {
		if (qName.equals(SolutionDecompositionGroupsHandler.Element.DECOMPOSITION_GROUP)) {
			// An empty set leaves that decomposition unchanged. Otherwise the map is copied with
			// this group's values added, replacing any earlier entry for the same group.
			if (alphaAssetValues_.size()>0) {
				Map<DecompositionGroup, Collection<AssetValue>> alphamap=copyWithGroupValues(sol_.getAlphaDecomposition(), alphaAssetValues_);
				sol_.setAlphaDecomposition(alphamap);
			}
			if (holdingAssetValues_.size()>0) {
				Map<DecompositionGroup, Collection<AssetValue>> holdingsmap=copyWithGroupValues(sol_.getHoldingsDecomposition(),holdingAssetValues_);
				sol_.setHoldingsDecomposition(holdingsmap);
			}
			// Control returns to the parent handler only after both decompositions are stored.
			super.resetHandler();
		}
		if (qName.equals(SolutionDecompositionGroupsHandler.Element.RESIDUAL)) {
			// The residual sets are handed over directly rather than copied.
			if (alphaAssetValues_.size()>0)
				sol_.setAlphaResidual(alphaAssetValues_);
			if (holdingAssetValues_.size()>0)
				sol_.setHoldingsResidual(holdingAssetValues_);
			super.resetHandler();
		}
	}

        /** override destroy(): delegates to the parent handler. */
        @Override
        void destroy(){
                getParentHandler().destroy();
        }
        @Override
        void handleError(String str) throws SAXException {

                // Under RESUME or RECOVER this records a recoverable error plus a warning naming
                // the last id read; under any other action this override reports nothing.
                if (getOnErrorAction()==BaseHandler.OnErrorAction.RESUME || getOnErrorAction()==BaseHandler.OnErrorAction.RECOVER) {
                        handleRecoverableError(str);
                        handleWarning("Dropping " + id_ + ". " + str);
                }
        }

	@Override
	public void startElement(String namespaceURI, String localName, String qName, Attributes atts) throws SAXException {
		 // Only ASSET_REF elements are read; any other nested element is ignored.
		 if (qName.equals(Element.ASSET_REF)) {
			 setAssetRefAttributes(atts);
		 }
	}

	public void setDecompositionGroupAttribute(Attributes atts) throws SAXException
	{
		 id_ = atts.getValue(Attribute.NAME);
		 // The group is resolved by name in the rebalancing strategy's decomposition, not in the
		 // workspace.
		 dgroup_=rb_.getStrategy().getDecomposition().getDecompositionGroup(id_);
		 if (dgroup_==null)
			 handleError("Decomposition group " + id_ + " doesnt exist in the workspace");
	}
	public void setAssetRefAttributes(Attributes atts) throws SAXException
	{
		 id_ = atts.getValue(Attribute.NAME);
		 String alphaatt = atts.getValue(Attribute.ALPHA);
		 String holdingatt = atts.getValue(Attribute.HOLDING);
		 Asset asset = ws_.getAsset(id_);
		 if (asset!=null) {
			 try {
			 // Each attribute is optional, so an asset may add an alpha value, a holding value,
			 // both or neither.
			 if (alphaatt!=null) {
				 AssetValue assVal = new AssetValue(asset,Double.parseDouble(alphaatt));
				 alphaAssetValues_.add(assVal);
			 }
			 if (holdingatt!=null) {
				 // If alpha parses but holding does not, the alpha value has already been added
				 // and stays.
				 AssetValue assVal = new AssetValue(asset,Double.parseDouble(holdingatt));
				 holdingAssetValues_.add(assVal);
			 }
			 } catch (NumberFormatException e) {
				 handleError("Asset "+ id_ + " has a non-numeric value: " + e.getMessage());
			 }
		 }
		 else
			handleError("Asset "+ id_ + " doesnt exist in workspace");

	}

	private Map<DecompositionGroup, Collection<AssetValue>> copyWithGroupValues(Map<DecompositionGroup, Collection<AssetValue>> alphaholdingmap,
			Collection<AssetValue> assetValues)
	{
		// The copy keeps the existing groups in their order, so the solution's map is replaced
		// rather than changed in place.
		Map<DecompositionGroup, Collection<AssetValue>> map = new LinkedHashMap<DecompositionGroup, Collection<AssetValue>> (alphaholdingmap);
		map.put(dgroup_,assetValues);
		return map;
	}

	/**
	 * write the decomposition groups and asset values
	 */

	static void writeDecompositionGroup(RebalancingSolution rbs,IndentedWriter iw) throws IOException {
		Map<DecompositionGroup, Collection<AssetValue>> alphadecomp=rbs.getAlphaDecomposition();
		Map<DecompositionGroup, Collection<AssetValue>> holdingdecomp=rbs.getHoldingsDecomposition();
		// A HashSet union of both maps' groups, so groups are written in hash order and a group
		// present in either map is written once.
		Set<DecompositionGroup> decompGroup= new HashSet<DecompositionGroup>();
		decompGroup.addAll(alphadecomp.keySet());
		decompGroup.addAll(holdingdecomp.keySet());
		iw.addIndent();
		for(DecompositionGroup dgroup: decompGroup){
			iw.write(WorkspaceWriter.NEWLINE);
			iw.writeIndents();
			iw.write("<"); iw.write(SolutionDecompositionGroupsHandler.Element.DECOMPOSITION_GROUP);
			WorkspaceWriter.writeAttribute(Attribute.NAME,dgroup.getIdentity(), iw);
			iw.write(">");
			// The union of assets from both decompositions of this group, so one ASSET_REF can
			// carry both values.
			Set<Asset> assets= new HashSet<Asset>();
			Map<Asset,Double> alphaMap = null;
			Set<AssetValue> alphaAssetValues;
			if (alphadecomp.containsKey(dgroup)) {
				alphaAssetValues = new HashSet<AssetValue>(alphadecomp.get(dgroup));
				assets=getAllAssets(assets,alphaAssetValues);
				alphaMap = Analytics.convertToMap(alphaAssetValues);
			}
			Map<Asset,Double> holdingsMap = null;
			Set<AssetValue> holdingAssetValues;
			if (holdingdecomp.containsKey(dgroup)) {
				holdingAssetValues = new HashSet<AssetValue>(holdingdecomp.get(dgroup));
				assets=getAllAssets(assets,holdingAssetValues);
				holdingsMap = Analytics.convertToMap(holdingAssetValues);
			}
	//write the asset values
			iw.addIndent();
			for(Asset asset: assets) {
				boolean alphaIsZero=false;
				boolean holdingIsZero=false;
				Double alphaval=null;
				Double holdingval=null;
			// a tiny alpha value is not written
				if (alphaMap!=null) {
					alphaval = alphaMap.get(asset);
					if (alphaval!=null && Unit.isZero(alphaval)) alphaIsZero=true;
				}
			// a tiny holding value is not written
				if (holdingsMap!=null) {
					holdingval = holdingsMap.get(asset);
					if (holdingval!=null && Unit.isZero(holdingval)) holdingIsZero=true;
				}
			// if both alpha and holding are tiny then the asset is skipped
				if (alphaIsZero&&holdingIsZero) continue;
				iw.write(WorkspaceWriter.NEWLINE);
				iw.writeIndents();
				iw.write("<"); iw.write(Element.ASSET_REF);
				WorkspaceWriter.writeAttribute(Attribute.NAME,asset.getIdentity(), iw);
				// E.g. alpha 0.02 with a holding that Unit.isZero accepts writes the name and
				// alpha only.
				if (alphaval!=null && !alphaIsZero) WorkspaceWriter.writeAttribute(Attribute.ALPHA, alphaval, iw);
				if (holdingval!=null && !holdingIsZero) WorkspaceWriter.writeAttribute(Attribute.HOLDING, holdingval, iw);
				iw.write("/>");
			}
			iw.removeIndent();
	//	end of writing asset values
			iw.write(WorkspaceWriter.NEWLINE);
			iw.writeIndents();
			iw.write("</"); iw.write(SolutionDecompositionGroupsHandler.Element.DECOMPOSITION_GROUP);
			iw.write(">");
		}
	}

	public static void writeResidual(RebalancingSolution rbs,IndentedWriter iw) throws IOException {
		// Unlike the group writer, this one does not filter out tiny values.
		Set<AssetValue> alphaAssetValues = new HashSet<AssetValue>();
		Set<AssetValue> holdingAssetValues = new HashSet<AssetValue>();

		alphaAssetValues.addAll(rbs.getAlphaResidual());
		holdingAssetValues.addAll(rbs.getHoldingsResidual());

		Set<Asset> assets= new HashSet<Asset>();
		assets=getAllAssets(assets,alphaAssetValues);
		assets=getAllAssets(assets,holdingAssetValues);
		Map<Asset,Double> alphaMap = Analytics.convertToMap(alphaAssetValues);
		Map<Asset,Double> holdingMap = Analytics.convertToMap(holdingAssetValues);
		iw.write(WorkspaceWriter.NEWLINE);
		iw.writeIndents();
		iw.write("<"); iw.write(SolutionDecompositionGroupsHandler.Element.RESIDUAL);
		iw.write(">");
	//write the asset values
		iw.addIndent();
		for(Asset asset: assets) {
			Double alphaval = alphaMap.get(asset);
			Double holdingval = holdingMap.get(asset);
			if (alphaval==null&&holdingval==null) continue;
			iw.write(WorkspaceWriter.NEWLINE);
			iw.writeIndents();
			iw.write("<"); iw.write(Element.ASSET_REF);
			WorkspaceWriter.writeAttribute(Attribute.NAME,asset.getIdentity(), iw);
			if (alphaval!=null) WorkspaceWriter.writeAttribute(Attribute.ALPHA, alphaval, iw);
			if (holdingval!=null) WorkspaceWriter.writeAttribute(Attribute.HOLDING, holdingval, iw);
			iw.write("/>");
		}
		iw.removeIndent();
//	end of writing asset values
		iw.write(WorkspaceWriter.NEWLINE);
		iw.writeIndents();
		iw.write("</"); iw.write(SolutionDecompositionGroupsHandler.Element.RESIDUAL);
		iw.write(">");
	}

	/**
	 * Adds each value's asset to the given set and returns that same set.
	 */
	private static Set<Asset> getAllAssets(Set<Asset> assets, Collection<AssetValue> assetValues) {
		for(AssetValue assValue: assetValues) assets.add(assValue.getAsset());
		return assets;
	}

	/**
	 * Attribute names shared by the reader and the writers.
	 */
	static final class Attribute{
		private Attribute() {
		}
		static final String NAME ="name";
		static final String ALPHA ="alpha";
		static final String HOLDING ="holding";
	}

	static final class Element {
		private Element() {
		}
		static final String ASSET_REF ="ASSET_REF";
	}

}
