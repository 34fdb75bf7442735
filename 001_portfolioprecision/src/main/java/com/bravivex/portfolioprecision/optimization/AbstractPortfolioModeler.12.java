package com.bravivex.portfolioprecision.optimization;
import com.bravivex.portfolioprecision.AssetSet;
import com.bravivex.portfolioprecision.Group;
import com.bravivex.portfolioprecision.Unit;
import com.bravivex.portfolioprecision.Workspace;
import com.bravivex.portfolioprecision.optimization.constraints.ConstraintProperties;
import com.bravivex.portfolioprecision.optimization.constraints.LimitWeightedAvgConstraint;
import com.bravivex.portfolioprecision.optimization.objectives.GenericMarketImpactTerm;
import com.bravivex.portfolioprecision2.Analytics;
import com.bravivex.portfolioprecision2.Asset;
import com.bravivex.portfolioprecision2.AssetGroup;
import com.bravivex.portfolioprecision2.AssetSymbol;
import com.bravivex.portfolioprecision2.AssetSymbolGroup;
import com.bravivex.portfolioprecision2.AssetSymbolSet;
import com.bravivex.portfolioprecision2.AssetTerm;
import com.bravivex.portfolioprecision2.FactorExposure;
import com.bravivex.portfolioprecision2.FactorExposureEntry;
import com.bravivex.portfolioprecision2.FactorRiskModel;
import com.bravivex.portfolioprecision2.GenericMarketImpactObjective;
import com.bravivex.portfolioprecision2.PenaltyType;
import com.bravivex.portfolioprecision2.Portfolio;
import com.bravivex.portfolioprecision2.RelOp;
import com.bravivex.portfolioprecision2.RiskModel;
import com.bravivex.portfolioprecision2.RiskTerm;
import com.bravivex.portfolioprecision2.Side;
import com.bravivex.portfolioprecision2.SimpleConstraint;
import com.bravivex.portfolioprecision2.SimpleRangeConstraint;
import com.bravivex.portfolioprecision2.Term;
import com.bravivex.portfolioprecision2.TermEntry;
import com.bravivex.portfolioprecision2.Units;
import com.bravivex.portfolioprecision2.VariableType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

abstract class AbstractPortfolioModeler {

    protected RebalancingBase rb_;
    protected Strategy strategy_;
    protected Workspace ws_;
    protected Portfolio folio_;
    protected AssetGroup initialHoldings_;
    protected AssetSymbolGroup accAssetGroup_;
    protected AssetSymbolGroup accLongAssetGroup_;
    protected AssetSymbolGroup accShortAssetGroup_;
    protected AssetSymbolGroup luAssetGroup_;
    protected AssetSymbolSet luAssetSet_, cashAssetSet_;
    protected AssetSymbolSet robustMasterSet_;
    protected Map<AssetSet, AssetSymbolSet> ws2apiSets_;
    protected Map<AssetSet, AssetSymbolSet> ws2apiInternalSets_;
    protected Map<AssetSymbol, AssetGroup> asy2ExposureMap_;

    protected QualificationRepository qRepository_;

    protected com.bravivex.portfolioprecision2.ConstraintHierarchy hierarchy_;
    protected com.bravivex.portfolioprecision2.ObjectiveHierarchy objectiveHierarchy_;

    private Map<FactorRiskModel, RiskTerm> mapRiskTerms_;
    private Set<Object> releaseMe_;
    protected HashSet<RiskModel> aumRiskModels_;
    private HashSet<RiskModel> selectedFactorRiskModels_;
    private Map<Asset, AssetSymbolGroup> compositeMap_;

    private RebalancingSolution solution_;
    protected com.bravivex.portfolioprecision2.AssetSet compositeSet_;
    private com.bravivex.portfolioprecision2.AssetSet noCompMasterSet_;

    protected ArrayList<ConstraintValue> constraintValues_;
    protected ArrayList<com.bravivex.portfolioprecision2.Constraint> constraintCollection_;
    protected ArrayList<com.bravivex.portfolioprecision2.Constraint> implicitLocalUnivConstraints_;
    protected ArrayList<com.bravivex.portfolioprecision2.Constraint> implicitGrandFatherBoundsConstraints_;

    /**
     * Rebuilds a symbol group with composite weights derived from the non-composite entries plus
     * the factor exposures.
     */
    protected AssetGroup updateComposites(FactorExposureEntry[] fes, AssetSymbolGroup symgroup) {
        // With no composites the group is returned unchanged.
        if (compositeSet_.size() == 0) {
            return toAssetGroup(symgroup);
        }
        AssetSymbolGroup asg = new AssetSymbolGroup();
        addToRelease(asg);
        // fes may be null, in which case factor exposures add nothing.
        for (int i = 0; fes != null && i < fes.length; i++) {
            FactorExposure fe = fes[i].getFactorExposure();
            asg.addTo(fe.getFactorRiskModel().getFactor(fe.getFactor()), fes[i].getWeight());
        }
        AssetSymbolGroup retGroup = new AssetSymbolGroup();
        addToRelease(retGroup);
        // Composite entries of symgroup are dropped here. Their weight is recomputed below from
        // the compositions, not copied from the input.
        for (AssetSymbolGroup.Entry entry : symgroup) {
            if (!entry.symbol.isComposite()) {
                retGroup.addTo(entry.symbol, entry.weight);
                asg.addTo(entry.symbol, entry.weight);
            }
        }
        // Each composite's weight is the inner product of asg with its composition. With asg = {A:
        // 0.2, B: 0.1} and composition {A: 0.5, B: 1.0}, the weight is 0.2*0.5 + 0.1*1.0 = 0.2.
        // Zero results are left out.
        for (Asset asset : compositeSet_) {
            AssetSymbolGroup comasg = compositeMap_.get(asset);
            // Compositions are cached per asset in compositeMap_, so each is fetched only once per
            // modeler.
            if (comasg == null) {
                comasg = asset.getAssetSymbol().getComposition();
                compositeMap_.put(asset, comasg);
            }
            double wt = Analytics.computeInnerProduct(asg, comasg);
            if (wt != 0.0) {
                retGroup.put(asset.getAssetSymbol(), wt);
            }
        }
        return toAssetGroup(retGroup);
    }

    /**
     * Bounds for one constraint. Each has* flag says whether its value was given.
     */
    class MinMaxHolder {
        ConstraintValue cvalue;
        double min, max;
        double maxV, penalty;
        boolean hasMin, hasMax, hasMaxV, hasPenalty;
        PenaltyType ptype;
        String qual;
        Object group_; // An AssetSymbolGroup or AssetSymbolSet
        Integer periodNumber;
        String scaleQual;
        FactorExposureEntry[] F_E_Entries;

        MinMaxHolder copyAttributes() {
            MinMaxHolder h = new MinMaxHolder();
            h.hasMin = hasMin;
            h.hasMax = hasMax;
            h.hasMaxV = hasMaxV;
            h.hasPenalty = hasPenalty;
            h.min = min;
            h.max = max;
            h.maxV = maxV;
            h.penalty = penalty;
            h.ptype = ptype;
            h.qual = qual;
            h.scaleQual = scaleQual;
            h.periodNumber = periodNumber;
            if (cvalue != null) {
                // The copy gets its own ConstraintValue, so breakdown code can set entry and
                // weight per asset without touching the template. group_ and F_E_Entries are not
                // copied, and a null cvalue stays null in the copy.
                h.cvalue = newConstraintValue(cvalue.getEntry(), cvalue.getWeight(), cvalue.getConstraintProperties());
            }
            return h;
        }

        public Object getGroup() {
            return group_;
        }

        void setGroup(AssetSymbolGroup group) {
            group_ = group;
        }
        void setGroup(AssetSymbolSet group) {
            group_ = group;
        }
    }

    /**
     * Splits a group into one holder per symbol, with each weight scaled by multiplier in both the
     * group and the constraint value. Per-asset values in minGroup and maxGroup override the
     * template's bounds.
     */
    private ArrayList<MinMaxHolder> breakDownAssetGroup(AssetSymbolGroup ag, MinMaxHolder defHolder, double multiplier,
            Group minGroup, Group maxGroup) {
        String qual = defHolder.qual;

        ArrayList<MinMaxHolder> al = new ArrayList<>();
        for (AssetSymbolGroup.Entry entry : ag) {
            AssetSymbolGroup asElem = new AssetSymbolGroup();
            addToRelease(asElem);
            asElem.addTo(entry.symbol, entry.weight * multiplier);
            MinMaxHolder mh = defHolder.copyAttributes();
            com.bravivex.portfolioprecision.Asset asset = null;
            if (qual != null) {
                // Qualified symbols are mapped back to their unqualified form before the asset
                // lookup.
                AssetSymbol unQualifiedAssetSymbol = qRepository_.getUnqualifiedAssetSymbol(entry.symbol);
                asset = RebalancingBase.findAsset(rb_, unQualifiedAssetSymbol);
            } else
                asset = RebalancingBase.findAsset(rb_, entry.symbol);
            String assetName = entry.symbol.getID();
            // A failed lookup for an ID containing ".ACTIVE", ".TRANS" or "REF" yields no holder
            // at all. Any other unfound symbol still gets a holder with a null entry.
            if (asset == null && (assetName.contains(".ACTIVE")
                    || assetName.contains(".TRANS")
                    || assetName.contains("REF")))
                continue;

            // defHolder.cvalue must be non-null here, since copyAttributes leaves the copy's
            // cvalue null otherwise.
            mh.cvalue.setEntry(asset);
            mh.cvalue.setWeight(entry.weight * multiplier);

            mh.setGroup(asElem);

            mh.qual = qual;
            mh.periodNumber = defHolder.periodNumber;
            if (minGroup != null && minGroup.containsAsset(asset)) {
                mh.min = minGroup.getComposition(asset);
                mh.hasMin = true;
            }
            if (maxGroup != null && maxGroup.containsAsset(asset)) {
                mh.max = maxGroup.getComposition(asset);
                mh.hasMax = true;
            }
            al.add(mh);
        }
        return al;
    }

    /**
     * Set counterpart of breakDownAssetGroup. No weight is set on the constraint value.
     */
    private ArrayList<MinMaxHolder> breakDownAssetSet(AssetSymbolSet as, MinMaxHolder defHolder, Group minGroup,
            Group maxGroup) {
        String qual = defHolder.qual;

        ArrayList<MinMaxHolder> al = new ArrayList<>();
        for (AssetSymbol a : as) {
            AssetSymbolSet asElem = new AssetSymbolSet();
            addToRelease(asElem);
            asElem.add(a);
            MinMaxHolder mh = defHolder.copyAttributes();
            com.bravivex.portfolioprecision.Asset asset = null;
            if (qual != null) {
                AssetSymbol unQualifiedAssetSymbol = qRepository_.getUnqualifiedAssetSymbol(a);
                asset = RebalancingBase.findAsset(rb_, unQualifiedAssetSymbol);
            } else
                asset = RebalancingBase.findAsset(rb_, a);
            String assetName = a.getID();
            if (asset == null && (assetName.contains(".ACTIVE")
                    || assetName.contains(".TRANS")
                    || assetName.contains("REF")))
                continue;

            mh.cvalue.setEntry(asset);

            mh.setGroup(asElem);

            mh.qual = qual;
            if (minGroup != null && minGroup.containsAsset(asset)) {
                mh.min = minGroup.getComposition(asset);
                mh.hasMin = true;
            }
            if (maxGroup != null && maxGroup.containsAsset(asset)) {
                mh.max = maxGroup.getComposition(asset);
                mh.hasMax = true;
            }
            al.add(mh);
        }
        return al;
    }

    protected void addGroupHolder(MinMaxHolder dest, MinMaxHolder src) {
        ArrayList<FactorExposureEntry> feEntires = new ArrayList<>();
        if (src.getGroup() != null) {
            if (dest.getGroup() == null) {
                AssetSymbolGroup asg = new AssetSymbolGroup();
                addToRelease(asg);
                dest.setGroup(asg);
            }
            // Both groups must be AssetSymbolGroup instances, because an AssetSymbolSet fails the
            // cast. src entries are added into dest at weight 1.0.
            addGroupXweight((AssetSymbolGroup) dest.getGroup(), (AssetSymbolGroup) src.getGroup(), 1.0);
        }
        if (dest.F_E_Entries != null)
            feEntires.addAll(Arrays.asList(dest.F_E_Entries));
        if (src.F_E_Entries != null)
            feEntires.addAll(Arrays.asList(src.F_E_Entries));
        // dest keeps a null array when neither side has entries. Otherwise it holds dest's entries
        // followed by src's.
        if (feEntires.size() > 0)
            dest.F_E_Entries = feEntires.toArray(new FactorExposureEntry[0]);
    }

    private AssetSymbolSet getAssetSymbolSet(Group g, String qual) {
        AssetSymbolGroup asg = getAssetSymbolGroup(g, qual);
        AssetSymbolSet as = new AssetSymbolSet(asg);
        addToRelease(as);
        return as;
    }

    protected void addToRelease(Object o) {
        // Throws NullPointerException after destroy, which nulls releaseMe_.
        releaseMe_.add(o);
    }

// Implicit Units
    protected Units getUnits(ConstraintProperties cp, MinMaxHolder h, String defaultQual, Constraint c) {
        Units unit = null;
        if (defaultQual != null) {
            unit = Units.Absolute;
            if (isUnitRelative(cp, c)) {
                double refSize = qRepository_.getReferenceSize(getScaleQual(h, defaultQual));
                // This scales the holder's bounds in place, so calling it twice on one holder
                // scales them twice. For example, a min of 0.02 with reference size 5,000,000
                // becomes 100,000.
                h.min *= refSize;
                h.max *= refSize;
            }
        } else {
            unit = isUnitRelative(cp, c) ? Units.Relative : Units.Absolute;
        }
        return unit;
    }

    protected boolean isUnitRelative(ConstraintProperties cp, Constraint c) {
        // PERCENT is always relative. NUMBER is relative except for LimitWeightedAvgConstraint.
        return getUnit(cp) == Unit.PERCENT || (getUnit(cp) == Unit.NUMBER && !(c instanceof LimitWeightedAvgConstraint));
    }

    protected String getQual(MinMaxHolder holder, String defaultQual) {
        // An empty qualifier counts as unset.
        return (holder.qual != null && !holder.qual.equals("")) ? holder.qual : defaultQual;
    }

    protected String getScaleQual(MinMaxHolder holder, String defaultQual) {
        // A non-null scaleQual wins over qual even when it is empty. An empty one then falls to
        // defaultQual rather than to qual.
        String qual = (holder.scaleQual != null) ? holder.scaleQual : holder.qual;
        return (qual != null && !qual.equals("")) ? qual : defaultQual;
    }

    /**
     * These getters return read-only views and fail once destroy has nulled the fields.
     */
    Collection<RiskModel> getAUMRiskModels() {
        return Collections.unmodifiableCollection(aumRiskModels_);
    }

    Collection<RiskModel> getSelectedFactorRiskModels() {
        return Collections.unmodifiableCollection(selectedFactorRiskModels_);
    }

    Map<AssetSet, AssetSymbolSet> getWs2ApiInternalAssetSetMap() {
        return Collections.unmodifiableMap(ws2apiInternalSets_);
    }

    /**
     * Releases everything gathered through addToRelease and nulls all state. The modeler is
     * unusable afterwards, and a second call fails on the nulled fields. With releaseFolio false,
     * risk models, portfolio and internal sets are only dropped, not released. The qualification
     * repository and the release list are always freed.
     */
    protected void destroy(boolean releaseFolio) {
        if (releaseFolio) {
            for (RiskModel rm : aumRiskModels_)
                rm.release();
        }
        aumRiskModels_ = null;
        if (folio_ != null) {
            if (releaseFolio)
                folio_.release();
            folio_ = null;
        }

        if (qRepository_ != null) {
            qRepository_.destroy();
            qRepository_ = null;
        }

        for (Object releasable : releaseMe_) {
            release(releasable);
        }
        releaseMe_.clear();
        releaseMe_ = null;

        if (releaseFolio && ws2apiInternalSets_ != null) {
            Collection<AssetSymbolSet> asSets = ws2apiInternalSets_.values();
            for (AssetSymbolSet asSet : asSets)
                asSet.release();
        }
        ws2apiInternalSets_ = null;
        asy2ExposureMap_ = null;

        accAssetGroup_ = null;
        accLongAssetGroup_ = null;
        accShortAssetGroup_ = null;
        robustMasterSet_ = null;
        compositeSet_ = null;
        noCompMasterSet_ = null;
        implicitGrandFatherBoundsConstraints_ = null;
        implicitLocalUnivConstraints_ = null;
        rb_ = null;
        solution_ = null;
        strategy_ = null;
        luAssetGroup_ = null;
        luAssetSet_ = null;
        initialHoldings_ = null;

        mapRiskTerms_ = null;
        ws2apiSets_ = null;
        compositeMap_ = null;
        ws_ = null;
        hierarchy_ = null;
        objectiveHierarchy_ = null;
        constraintValues_ = null;
        constraintCollection_ = null;
        cashAssetSet_ = null;

    }

    protected GenericMarketImpactObjective.AssetSetWeightPair[] getMultiAccountGenericTradeInfo(
            GenericMarketImpactTerm g) {
        // This base version returns null, so callers must accept null.
        return null;
    }

    protected Map<String, com.bravivex.portfolioprecision2.Constraint> modelBudgetConstraint(ConstraintProperties cp,
            MinMaxHolder holder, final String qual) {
        com.bravivex.portfolioprecision2.Constraint minConstraint = null;
        com.bravivex.portfolioprecision2.Constraint apicMax = null;
        com.bravivex.portfolioprecision2.Constraint maxSupConstraint = null;
        Map<String, com.bravivex.portfolioprecision2.Constraint> apic = new HashMap<>();
        // USE_BUDGET_VALUE (default false) bounds both sides, with any missing side set to the
        // budget size. With budget 1,000,000 and only a min of 950,000, the range is [950,000,
        // 1,000,000]. Without the flag, rhs is never used.
        boolean useBValue = getBoolValue(cp, ConstraintProperties.Property.USE_BUDGET_VALUE, false);
        double rhs = useBValue ? getBudgetSize() : 0.0;
        boolean hasMin = holder.hasMin;
        boolean hasMax = holder.hasMax;

        double rhsMin = hasMin ? holder.min : rhs;
        double rhsMax = hasMax ? holder.max : rhs;

        hasMin = useBValue || hasMin;
        hasMax = useBValue || hasMax;
        com.bravivex.portfolioprecision2.AssetSet as = null;
        // With a qualifier the constraint covers the master set's qualified symbols. Otherwise it
        // covers the portfolio's assets.
        if (qual != null)
            as = toAssetSet(getAssetSymbolSet(ws_.getWorkspace().getMasterSet(), qual));
        else
            as = folio_.getAssets();

        if (hasMin && hasMax) {
            // Unlike ==, Double.compare treats 0.0 and -0.0 as different and NaN as equal to
            // itself. Equal bounds give one equality constraint.
            if (Double.compare(rhsMin, rhsMax) == 0) {
                minConstraint = new SimpleConstraint(folio_, as, RelOp.Eq, rhsMax, Units.Absolute);
            } else {
                minConstraint = new SimpleRangeConstraint(folio_, as, rhsMin, rhsMax, Units.Absolute);
            }
            // In the two-sided case apicMaxSup is the same object as apicMin, and apicMax stays
            // null because the range constraint carries both bounds.
            maxSupConstraint = minConstraint;
        } else {
            if (hasMin)
                minConstraint = new SimpleConstraint(folio_, as, RelOp.Geq, rhsMin, Units.Absolute);
            if (hasMax)
                apicMax = new SimpleConstraint(folio_, as, RelOp.Leq, rhsMax, Units.Absolute);
        }
        // All three keys are always present, but their values may be null.
        apic.put("apicMin", minConstraint);
        apic.put("apicMax", apicMax);
        apic.put("apicMaxSup", maxSupConstraint);
        return apic;
    }

    protected Map<String, com.bravivex.portfolioprecision2.Constraint> modelAfterTransactionCostBudgetConstraint(
            Constraint cons, MinMaxHolder holder, final String qual) {
        ConstraintProperties cp = cons.getProperties();

        com.bravivex.portfolioprecision2.Constraint apicMin = null;
        com.bravivex.portfolioprecision2.Constraint apicMax = null;
        com.bravivex.portfolioprecision2.Constraint apicMaxSup = null;
        Map<String, com.bravivex.portfolioprecision2.Constraint> apic = new HashMap<>();

        String bGpName = (String) cp.getProperty(ConstraintProperties.Property.BUY_ATTRIBUTE);
        String sGpName = (String) cp.getProperty(ConstraintProperties.Property.SELL_ATTRIBUTE);
        AssetGroup ag = null;
        ArrayList<TermEntry> termEntries = new ArrayList<>();
        Term assetTerm = null;

        // Without a buy or sell attribute this is the plain budget constraint.
        if (bGpName == null && sGpName == null) {
            return modelBudgetConstraint(cp, holder, qual);
        }

        // The constrained sum is holdings plus buy and sell transactions, each at coefficient 1.0.
        // The buy and sell terms cover only their attribute groups.
        if (qual != null) {
            ag = this.toAssetGroup(getAssetSymbolGroup(ws_.getWorkspace().getMasterSet(), qual));
            assetTerm = new AssetTerm(folio_, ag, VariableType.Holding);
            termEntries.add(new TermEntry(assetTerm, 1.0));
        } else {
            com.bravivex.portfolioprecision2.AssetSet folioSet = folio_.getAssets();
            ag = new AssetGroup(folioSet);
            assetTerm = new AssetTerm(folio_, ag, VariableType.Holding);
            termEntries.add(new TermEntry(assetTerm, 1.0));
            this.addToRelease(ag);
        }

        if (bGpName != null) {
            ag = this.toAssetGroup(getAssetSymbolGroup(ws_.getGroup(bGpName), qual));
            assetTerm = new AssetTerm(folio_, ag, VariableType.Transaction, Side.Buy);
            termEntries.add(new TermEntry(assetTerm, 1.0));
        }
        if (sGpName != null) {
            ag = this.toAssetGroup(getAssetSymbolGroup(ws_.getGroup(sGpName), qual));
            assetTerm = new AssetTerm(folio_, ag, VariableType.Transaction, Side.Sell);
            termEntries.add(new TermEntry(assetTerm, 1.0));
        }

        boolean useBValue = getBoolValue(cp, ConstraintProperties.Property.USE_BUDGET_VALUE, false);
        double rhs = useBValue ? getBudgetSize() : 0.0;
        boolean hasMin = holder.hasMin;
        boolean hasMax = holder.hasMax;

        double rhsMin = hasMin ? holder.min : rhs;
        double rhsMax = hasMax ? holder.max : rhs;

        hasMin = useBValue || hasMin;
        hasMax = useBValue || hasMax;

        TermEntry[] terms = termEntries.toArray(new TermEntry[0]);
        if (hasMin && hasMax) {
            if (Double.compare(rhsMin, rhsMax) == 0) {
                apicMin = new com.bravivex.portfolioprecision2.GenericConstraint(folio_, terms, RelOp.Eq, rhsMax,
                        Units.Absolute);
            } else {
                apicMin = new com.bravivex.portfolioprecision2.GenericConstraint(folio_, terms, RelOp.Geq, rhsMin,
                        Units.Absolute);
                apicMax = new com.bravivex.portfolioprecision2.GenericConstraint(folio_, terms, RelOp.Leq, rhsMax,
                        Units.Absolute);
            }
            // Unlike modelBudgetConstraint, unequal bounds give two constraints in apicMin and
            // apicMax, and apicMaxSup aliases apicMin.
            apicMaxSup = apicMin;
        } else {
            if (hasMin)
                apicMin = new com.bravivex.portfolioprecision2.GenericConstraint(folio_, terms, RelOp.Geq, rhsMin,
                        Units.Absolute);
            if (hasMax)
                apicMax = new com.bravivex.portfolioprecision2.GenericConstraint(folio_, terms, RelOp.Leq, rhsMax,
                        Units.Absolute);
        }
        apic.put("apicMin", apicMin);
        apic.put("apicMax", apicMax);
        apic.put("apicMaxSup", apicMaxSup);
        return apic;
    }

}
