package com.bravivex.portfolioprecision.optimization;
import com.bravivex.portfolioprecision.AssetSet;
import com.bravivex.portfolioprecision.Group;
import com.bravivex.portfolioprecision.Metagroup;
import com.bravivex.portfolioprecision.Unit;
import com.bravivex.portfolioprecision.Workspace;
import com.bravivex.portfolioprecision.optimization.constraints.ConstraintProperties;
import com.bravivex.portfolioprecision.optimization.constraints.ConstraintProperties.Property;
import com.bravivex.portfolioprecision.optimization.constraints.LimitIssuerExposureConstraint;
import com.bravivex.portfolioprecision.optimization.constraints.LimitWeightedAvgConstraint;
import com.bravivex.portfolioprecision.optimization.constraints.SelectionConstraint;
import com.bravivex.portfolioprecision2.AbsoluteAssetTerm;
import com.bravivex.portfolioprecision2.AssetGroup;
import com.bravivex.portfolioprecision2.AssetSymbol;
import com.bravivex.portfolioprecision2.AssetSymbolGroup;
import com.bravivex.portfolioprecision2.AssetSymbolSet;
import com.bravivex.portfolioprecision2.Benchmark;
import com.bravivex.portfolioprecision2.FactorExposureEntry;
import com.bravivex.portfolioprecision2.IssuerHoldingConstraint;
import com.bravivex.portfolioprecision2.Portfolio;
import com.bravivex.portfolioprecision2.Side;
import com.bravivex.portfolioprecision2.SoftConstraint;
import com.bravivex.portfolioprecision2.TermEntry;
import com.bravivex.portfolioprecision2.Units;
import com.bravivex.portfolioprecision2.VariableType;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import org.apache.log4j.Logger;

abstract class AbstractPortfolioModeler {

	protected static final Logger LOG = Logger.getLogger(AbstractPortfolioModeler.class);
	
	protected RebalancingBase rb_;
	protected Workspace ws_;
	protected Portfolio folio_;
	protected Map<AssetSymbol, AssetGroup> asy2ExposureMap_;
	protected QualificationRepository qRepository_;
	protected ArrayList<ConstraintValue> constraintValues_;

	/*
	 * Resolves the asset, group, set and metagroup selections of the constraint
	 * into weighted symbol groups; with scope 0 they are merged into one holder.
	 */
	protected MinMaxHolder[] getGroupHolders(SelectionConstraint c, String defaultQual) {
		
		// The default holder carries the constraint-level bounds that each selection's holder
		// starts from; its group stays null unless scope 0 merges the selections into it.
		ConstraintProperties cp = c.getProperties();
		MinMaxHolder defHolder = getMinMaxHolder(null, cp);
		defHolder.setGroup((AssetSymbolGroup) null);
		int scope = getScope(cp).intLevel();
		boolean doRiskTerm = supportsRiskTerms(c);
		ArrayList<MinMaxHolder> allHolders = new ArrayList<MinMaxHolder>();	

		// Asset selections are added even when their weight is 0; only group, set and metagroup
		// selections below are dropped for a zero weight.
		int count = c.getAssetSelectionCount();
		for (int idx = 0; idx < count; idx++) {
			com.bravivex.portfolioprecision.Asset ma = c.getAssetSelection(idx);
			ConstraintProperties gcp = c.getAssetSelectionProperties(idx);
			String qual = (String) gcp.getProperty(Property.QUALIFICATION);
			if (qual == null) qual = defaultQual;
			AssetSymbolGroup agrp = new AssetSymbolGroup();
			addToRelease(agrp);
			double weight = getWeight(gcp);
			agrp.addTo(getApiAssetSymbol(ma, qual), weight);
			MinMaxHolder mh = getMinMaxHolder(defHolder, gcp, cp);
			mh.cvalue = newConstraintValue(ma, weight, gcp);
			mh.setGroup(agrp);
			mh.qual = qual;
			allHolders.add(mh);
		}

		String qual;
		count = c.getGroupSelectionCount();
		for (int idx = 0; idx < count; idx++) {
			Group g = translateGroup(c.getGroupSelection(idx));
			ConstraintProperties gcp = c.getGroupSelectionProperties(idx);
			qual = (String) gcp.getProperty(Property.QUALIFICATION);
			if (qual == null) qual = defaultQual;
			MinMaxHolder mh = getMinMaxHolder(defHolder, gcp, cp);
			double weight = getWeight(gcp);
			// A zero weight drops the whole group selection, so it adds no holder and no
			// constraint value.
			if (weight != 0.0 ) {
				mh.cvalue = newConstraintValue(g, weight, gcp);
				mh.qual = qual;
				allHolders.addAll(resolveSelectionGroup(g, mh, scope, weight, true, doRiskTerm));
			}
		}
		
		count = c.getAssetSetSelectionCount();
		for (int idx = 0; idx < count; idx++) {
			AssetSet s = translateSet(c.getAssetSetSelection(idx));
			ConstraintProperties gcp = c.getAssetSetSelectionProperties(idx);
			qual = (String) gcp.getProperty(Property.QUALIFICATION);
			if (qual == null) qual = defaultQual;
			MinMaxHolder mh = getMinMaxHolder(defHolder, gcp, cp);
			mh.qual = qual;
			double weight = getWeight(gcp);
			if (weight != 0.0) {
				mh.cvalue = newConstraintValue(s, weight, gcp);
				allHolders.addAll(resolveSelectionSet(s, gcp, mh, scope, weight, true));
			}
		}
		
		count = c.getMetagroupSelectionCount();
		for (int idx = 0; idx < count; idx++) {
			Metagroup m = translateMetagroup(c.getMetagroupSelection(idx));
			ConstraintProperties gcp = c.getMetagroupSelectionProperties(idx);
			qual = (String) gcp.getProperty(Property.QUALIFICATION);
			if (qual == null) qual = defaultQual;
			double weight = getWeight(gcp);
			MinMaxHolder mh = getMinMaxHolder(defHolder, gcp, cp);
			mh.qual = qual; 
			if (weight != 0.0) { 
				mh.cvalue = newConstraintValue(m, weight, gcp);
				allHolders.addAll(resolveSelectionMetagroup(m, gcp, mh, scope, weight, doRiskTerm));
			}
		}

		// Unit conversion runs before the scope-0 merge, so the merged holder only sees bounds
		// that are already scaled.
		Unit unit = getUnit(cp);				
		double refSize = 1.0;		
		if (isUnitRelative(cp, c) && defaultQual == null) { // at main level					
			// At main level one reference size serves every holder; below it, each holder takes
			// the scale of its own qualification in the loop.
			refSize = rb_.getReferenceSize();
		}

		for (int i = 0; i < allHolders.size(); i++) { 
			MinMaxHolder mh = allHolders.get(i);									
			if (isUnitRelative(cp, c)) { 
				//qualifications were set when iterating over the selections						
				if (defaultQual != null) {						
					refSize = qRepository_.getReferenceSize(getScaleQual(mh, defaultQual)); // choose scale for hierarchy item
				}								
				// Percent bounds become fractions and maxV becomes an amount: min 5 turns into
				// 0.05, and maxV 2 with a reference size of 1,000,000 turns into 20,000.
				if (unit == Unit.PERCENT) {					
					mh.min /= 100.0;
					mh.max /= 100.0;
					mh.maxV *= refSize/100.0;
				} else if (unit == Unit.NUMBER && !(c instanceof LimitWeightedAvgConstraint)){
					mh.maxV *= refSize;
				}								
			}
			// With each merge the default holder takes that holder's qualification, so the last
			// holder decides; with no selections it keeps its earlier one.
			if (scope == 0) {   
				addGroupHolder(defHolder, mh);
				defHolder.qual = mh.qual;
			}
		}

		// Scope 0 replaces all per-selection holders with the single merged holder, so the caller
		// gets an array of length one.
		if (scope == 0) { 			
			defHolder.cvalue = newConstraintValue(c, 1.0, cp);			
			correctHolder(cp, defHolder, defaultQual, c);						
			defHolder.scaleQual = "";						
			allHolders.clear();
			allHolders.add(defHolder);			
		}
						
		return allHolders.toArray(new MinMaxHolder[0]);
	}

	/*
	 * Like getGroupHolders, but every selection is resolved into an unweighted
	 * symbol set; with scope 0 all sets are merged into one holder.
	 */
	protected MinMaxHolder[] getSetHolders(SelectionConstraint c, String defaultQual) {

		ConstraintProperties cp = c.getProperties();
		MinMaxHolder defHolder = getMinMaxHolder(null, cp);
		defHolder.setGroup((AssetSymbolSet) null);
		int scope = getScope(cp).intLevel();
		ArrayList<MinMaxHolder> allHolders = new ArrayList<MinMaxHolder>();
		int count = c.getAssetSelectionCount();
		MinMaxHolder mh;
		for (int idx = 0; idx < count; idx++) {
			com.bravivex.portfolioprecision.Asset ma = c.getAssetSelection(idx);
			ConstraintProperties gcp = c.getAssetSelectionProperties(idx);
			String qual = (String) gcp.getProperty(Property.QUALIFICATION);
			if (qual == null) qual = defaultQual;
			AssetSymbolSet aset = new AssetSymbolSet();
			addToRelease(aset);
			aset.add(getApiAssetSymbol(ma, qual));
			mh = getMinMaxHolder(defHolder, gcp, cp);
			mh.cvalue = newConstraintValue(ma, 1.0, gcp);
			mh.setGroup(aset);
			mh.qual = qual;
			allHolders.add(mh);
		}

		String qual;
		count = c.getGroupSelectionCount();
		for (int idx = 0; idx < count; idx++) {
			Group g = translateGroup(c.getGroupSelection(idx));
			ConstraintProperties gcp = c.getGroupSelectionProperties(idx);
			qual = (String) gcp.getProperty(Property.QUALIFICATION);
			if (qual == null) qual = defaultQual;
			mh = getMinMaxHolder(defHolder, gcp, cp);
			mh.cvalue = newConstraintValue(g, 1.0, gcp);
			mh.qual = qual;
			allHolders.addAll(resolveSelectionGroup(g, mh, scope, 1.0, false, false));
		}

		count = c.getAssetSetSelectionCount();
		for (int idx = 0; idx < count; idx++) {
			AssetSet s = translateSet(c.getAssetSetSelection(idx));
			ConstraintProperties gcp = c.getAssetSetSelectionProperties(idx);
			qual = (String) gcp.getProperty(Property.QUALIFICATION);
			if (qual == null) qual = defaultQual;
			mh = getMinMaxHolder(defHolder, gcp, cp);
			mh.qual = qual;
			mh.cvalue = newConstraintValue(s, 1.0, gcp);
			allHolders.addAll(resolveSelectionSet(s, gcp, mh, scope, 1.0, false));
		}

		count = c.getMetagroupSelectionCount();
		for (int idx = 0; idx < count; idx++) {
			Metagroup m = translateMetagroup(c.getMetagroupSelection(idx));
			ConstraintProperties gcp = c.getMetagroupSelectionProperties(idx);
			qual = (String) gcp.getProperty(Property.QUALIFICATION);
			if (qual == null) qual = defaultQual;
			mh = getMinMaxHolder(defHolder, gcp, cp);
			mh.qual = qual;
			mh.cvalue = newConstraintValue(m, 1.0, gcp);
			// Metagroups resolve to weighted symbol groups; each one is copied into a symbol set
			// and its weight reset to 1.0 so that every set holder is unweighted.
			ArrayList<MinMaxHolder> mgHolders = resolveSelectionMetagroup(m, null, mh, scope, 1.0, false);
			for (int i = 0; i < mgHolders.size(); i++) { 
				MinMaxHolder mhE = mgHolders.get(i);
				mhE.cvalue.setWeight(1.0);
				// same members, turned from a symbol group into a symbol set
				AssetSymbolSet ass = new AssetSymbolSet((AssetSymbolGroup) mhE.getGroup()); 
				addToRelease(ass);
				mhE.setGroup(ass);
				allHolders.add(mhE);
			}
		}

		Unit unit = getUnit(cp);
		double refSize = 1.0;
		if (isUnitRelative(cp, c) && defaultQual == null) { // at main level
			refSize = rb_.getReferenceSize();
		}
		AssetSymbolSet all = new AssetSymbolSet();
		addToRelease(all);

		for (int i = 0; i < allHolders.size(); i++) {
			MinMaxHolder mhr = allHolders.get(i);
			// This is set on every pass whatever the scope, so only the last holder's
			// qualification remains.
			defHolder.qual = mhr.qual;
			if (isUnitRelative(cp, c)) {
				if (defaultQual != null) {
					refSize = qRepository_.getReferenceSize(getScaleQual(mhr, defaultQual)); // choose scale for
																								// hierarchy item
				}
				if (unit == Unit.PERCENT) { 
					mhr.min /= 100.0;
					mhr.max /= 100.0;
					mhr.maxV *= refSize/100.0;
				} else if (unit == Unit.NUMBER){
					mhr.maxV *= refSize; 
				}
			}
			if (scope == 0) {
				all.addAll((AssetSymbolSet) mhr.getGroup());
			}
		}

		if (scope == 0) {
			defHolder.cvalue = newConstraintValue(c, 1.0, cp);
			defHolder.setGroup(all);
			correctHolder(cp, defHolder, defaultQual, c);	
			defHolder.scaleQual = "";
			allHolders.clear();
			allHolders.add(defHolder);
		}

		return allHolders.toArray(new MinMaxHolder[0]);
	}

	/**
	 * Builds the issuer holding constraint and, when a max is set, one max constraint per issuer
	 * group, from the issuer metagroup and the single issue set.
	 */
	protected void addLimitIssuerConstraint(Constraint c, String defaultQual) {

		ConstraintProperties cp = c.getProperties();
		
		MinMaxHolder holder = getMinMaxHolder(null, cp);
		holder.cvalue = newConstraintValue(c, 1.0, cp);
		String qual = (String) cp.getProperty(Property.QUALIFICATION);
		if (qual == null) qual = defaultQual;
		holder.qual = qual;
		correctHolder(cp, holder, defaultQual, c);
		// Taken after correctHolder so it reflects the corrected holder.
		boolean hasMax = holder.hasMax;

		Number issuerThreshold = (Number) cp.getProperty(Property.ISSUER_THRESHOLD);
		Number issuerTotalMax = (Number) cp.getProperty(Property.ISSUER_TOTAL_MAX);
		Metagroup issuerMG = translateMetagroup(ws_.getMetagroup((String) cp.getProperty(Property.ISSUER_METAGROUP)));
		AssetSet singleIssueSet = ws_.getAssetSet((String) cp.getProperty(Property.SINGLE_ISSUE_SET));

		Units unit = getUnits(cp, holder, defaultQual, c);
		// A holder without factor exposure entries gets an empty array, so the builders below
		// never receive null.
		FactorExposureEntry[] f_e_entries = holder.F_E_Entries == null ? new FactorExposureEntry[0] : holder.F_E_Entries;
		ArrayList<AssetGroup> assetGroups = new ArrayList<AssetGroup>();
		Map<AssetGroup, MinMaxHolder> agToMH = new LinkedHashMap<AssetGroup, MinMaxHolder>();
		if (issuerMG != null) {
			ArrayList<MinMaxHolder> holders = resolveSelectionMetagroup(issuerMG, null, holder, -2, 1.0, false);
			for (MinMaxHolder mh : holders) {
				AssetSymbolGroup asg = (AssetSymbolGroup) mh.getGroup();
				AssetGroup ag = null;
				if (c instanceof LimitIssuerExposureConstraint) {
					// issuer exposure constraints work on the factor exposures of the assets
					ag = updateComposites(f_e_entries, asg);
				} else {
					ag = toAssetGroup(asg);
				}
				assetGroups.add(ag);
				agToMH.put(ag, mh);
			}
		}

		com.bravivex.portfolioprecision2.AssetSet assetSet = new com.bravivex.portfolioprecision2.AssetSet();
		addToRelease(assetSet);
		if (singleIssueSet != null) {
			AssetSet as = new AssetSet(ws_);
			for (com.bravivex.portfolioprecision.Asset a : singleIssueSet.getAssets()) {
				// Assets already covered by the issuer metagroup are left out so that no asset is
				// limited twice.
				if (issuerMG != null && issuerMG.containsAsset(a)) {
					if(LOG.isDebugEnabled()) LOG.debug("Skipping asset " + a.getIdentity() +  " from single issue set since it is already present  in issuer classification");
				} else {
					as.includeAsset(a);
				}
			}
			ArrayList<MinMaxHolder> holders = resolveSelectionSet(as, null, holder, -1, 1.0, true);
			for (MinMaxHolder mh : holders) {
				AssetSymbolGroup asg = (AssetSymbolGroup) mh.getGroup();
				AssetGroup ag = null;
				if (c instanceof LimitIssuerExposureConstraint) {
					// issuer exposure constraints work on the factor exposures of the assets
					ag = updateComposites(f_e_entries, asg);
				} else {
					ag = toAssetGroup(asg);
				}
				// A one-asset group joins the single-issue asset set given to
				// IssuerHoldingConstraint, while larger groups are passed as issuer groups; both
				// still get their own max constraint below through agToMH.
				if (ag.size() ==1) {
					assetSet.add(ag.iterator().next().asset);
				} else {
					assetGroups.add(ag);
				}
				agToMH.put(ag, mh);
			}
			// The temporary set served only the resolution above and is released here.
			as.destroy();
		}
		
		// The issuer holding constraint is built only when both the threshold and the total max
		// are given.
		if (issuerThreshold != null && issuerTotalMax != null) {
			AssetGroup[] ags = 
					assetGroups.toArray(new AssetGroup[assetGroups.size()]);

			com.bravivex.portfolioprecision2.Constraint apicMin = null;
			com.bravivex.portfolioprecision2.Constraint apicMax = null;

			double issuerThresholdValue = issuerThreshold.doubleValue();
			double issuerTotalMaxValue = issuerTotalMax.doubleValue();
			// Example: a threshold of 5 and a total max of 25 percent become 0.05 and 0.25.
			if (getUnit(cp) == Unit.PERCENT) {
				issuerThresholdValue /= 100;
				issuerTotalMaxValue /= 100;
			}

			// Qualified absolute limits are turned into amounts: 0.05 with a reference size of
			// 2,000,000 gives 100,000.
			if (qual != null && isUnitRelative(cp, c) && unit == Units.Absolute) {
				double refSize = qRepository_.getReferenceSize(getScaleQual(holder, qual)); // get scale for group
																							// exposure
				issuerThresholdValue *= refSize;
				issuerTotalMaxValue *= refSize;
			}
			apicMax = new IssuerHoldingConstraint(folio_, assetSet, ags, issuerThresholdValue, issuerTotalMaxValue, unit);
			
			ConstraintValue cv = newConstraintValue(c, 1.0, cp);
			constraintValues_.add(cv);
			cv.setApiConstraints(apicMin, apicMax);
			collectConstraint(apicMin);
			collectConstraint(apicMax);
			addToHierarchy(apicMin);
			addToHierarchy(apicMax);
			setConstraintName(apicMax, c, qual);
		}
		if (hasMax) {
			// one max constraint per issuer group
			com.bravivex.portfolioprecision2.Constraint apicMin = null;
			com.bravivex.portfolioprecision2.Constraint apicMax = null;

			for (Map.Entry<AssetGroup, MinMaxHolder> entry : agToMH.entrySet()) {
				AssetGroup assetGroup = entry.getKey();
				// this restriction will be the same for all groups
				apicMax = new com.bravivex.portfolioprecision2.SimpleConstraint(folio_, assetGroup, f_e_entries,
						com.bravivex.portfolioprecision2.RelOp.Leq, holder.max, unit);
				setSoftConstraint((SoftConstraint) apicMax, holder);

				MinMaxHolder mh = entry.getValue();
				// Each group gets a fresh constraint value copied from its own holder's entry,
				// weight and properties.
				ConstraintValue cv = newConstraintValue(mh.cvalue.getEntry(), mh.cvalue.getWeight(),
						mh.cvalue.getConstraintProperties());
				constraintValues_.add(cv);
				cv.setApiConstraints(apicMin, apicMax);
				collectConstraint(apicMin);
				collectConstraint(apicMax);
				addToHierarchy(apicMin);
				addToHierarchy(apicMax);
				setConstraintName(apicMax, mh, c);
			}
		}				
	}

	protected TermEntry[] getTermEntries(AssetSymbolGroup symbolGroup,
			FactorExposureEntry[] f_e_entries, Benchmark bmark, Side side) {
		// There is one term per group entry, in iteration order, so the array is full once the
		// loop ends.
		TermEntry[] entries = new TermEntry[symbolGroup.size()];
		int ctr = 0;
		for (com.bravivex.portfolioprecision2.AssetSymbolGroup.Iterator iterator = symbolGroup.iterator(); ((Iterator) iterator)
				.hasNext();) {
			com.bravivex.portfolioprecision2.AssetSymbolGroup.Entry ae = (com.bravivex.portfolioprecision2.AssetSymbolGroup.Entry) ((Iterator) iterator)
					.next();
			// Exposure groups are cached by symbol alone, so the exposure entries passed by the
			// first call for a symbol decide the group that all later calls reuse.
			AssetGroup ag = asy2ExposureMap_.get(ae.symbol);
			if (ag == null) {
				// fill it up and add into map
				AssetSymbolGroup asg = new AssetSymbolGroup();
				addToRelease(asg);
				asg.addTo(ae.symbol, 1.0);
				ag = updateComposites(f_e_entries, asg);
				asy2ExposureMap_.put(ae.symbol, ag);
			}
			AbsoluteAssetTerm ast = null;
			// Without a benchmark the term uses the plain holding; with one it uses the active
			// holding against that benchmark.
			if (bmark == null)
				ast = new AbsoluteAssetTerm(folio_, ag, side);
			else
				ast = new AbsoluteAssetTerm(folio_, ag, VariableType.ActiveHolding, bmark, side);
			// The group entry's weight is carried into the term.
			TermEntry te = new TermEntry(ast, ae.weight);
			entries[ctr] = te;
			ctr++;
		}
		return entries;
	}
	
}
