package com.bravivex.portfolioprecision.optimization;
import com.bravivex.portfolioprecision.Group;
import com.bravivex.portfolioprecision.Metagroup;
import com.bravivex.portfolioprecision.Unit;
import com.bravivex.portfolioprecision.optimization.constraints.BudgetConstraint;
import com.bravivex.portfolioprecision.optimization.constraints.ConstraintProperties;
import com.bravivex.portfolioprecision.optimization.constraints.ConstraintSet;
import com.bravivex.portfolioprecision.optimization.constraints.GenericConstraint;
import com.bravivex.portfolioprecision.optimization.constraints.LimitIssuerConstraint;
import com.bravivex.portfolioprecision.optimization.constraints.LimitIssuerTradesConstraint;
import com.bravivex.portfolioprecision.optimization.constraints.LimitWeightedAvgConstraint;
import com.bravivex.portfolioprecision.optimization.constraints.SelectionConstraint;
import com.bravivex.portfolioprecision2.Asset;
import com.bravivex.portfolioprecision2.AssetGroup;
import com.bravivex.portfolioprecision2.AssetSet;
import com.bravivex.portfolioprecision2.AssetSymbol;
import com.bravivex.portfolioprecision2.AssetSymbolGroup;
import com.bravivex.portfolioprecision2.AssetSymbolSet;
import com.bravivex.portfolioprecision2.LogicalOrConstraint;
import com.bravivex.portfolioprecision2.RelOp;
import com.bravivex.portfolioprecision2.SimpleConstraint;
import com.bravivex.portfolioprecision2.Units;
import com.google.common.base.Preconditions;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

/**
 * Turns constraints tied to named periods into API constraints, covering logical-or
 * groups, budget constraints for future periods, and selection constraints over assets,
 * groups, asset sets and metagroups.
 */
class MultiPeriodModeler extends AbstractPortfolioModeler {
    private MultiPeriodRebalancingSolution solution_;
    private Map<Period, AssetSet> periodAssets_;

    /**
     * Reference asset per period. It is read only when needRefVariables is set and the period is
     * not 0.
     */
    private Map<Period, Asset> refAssets_;
    /**
     * Budget total when no reference variable applies. It is also the multiplier for relative
     * units.
     */
    private double refsize;
    private boolean needRefVariables = false;

    private LogicalOrConstraint addLogicalOrConstraint(com.bravivex.portfolioprecision.optimization.constraints.LogicalOrConstraint loc) {
        // Holds one inner list per constraint set. Each inner list holds that set's API
        // constraints.
        ArrayList<ArrayList<com.bravivex.portfolioprecision2.Constraint>> djList = new ArrayList<ArrayList<com.bravivex.portfolioprecision2.Constraint>>();
        for (ConstraintSet cset : loc.getConstraintSets()) {
            ArrayList<com.bravivex.portfolioprecision2.Constraint> termList = new ArrayList<com.bravivex.portfolioprecision2.Constraint>();
            for (Constraint c : cset.getConstraints()) {
                if (c instanceof com.bravivex.portfolioprecision.optimization.constraints.LogicalOrConstraint) {
                    // A nested logical-or recurses and becomes one term of the enclosing disjunct,
                    // so nesting depth is unlimited.
                    termList.add(addLogicalOrConstraint((com.bravivex.portfolioprecision.optimization.constraints.LogicalOrConstraint)c));
                } else {
                    // addBasicConstraint puts its API constraints into constraintCollection_. A
                    // fresh list here captures exactly this constraint's output as terms of the
                    // current disjunct. The field goes back to null afterwards.
                    constraintCollection_ = new ArrayList<com.bravivex.portfolioprecision2.Constraint>();
                    addBasicConstraint(c);
                    termList.addAll(constraintCollection_);
                    constraintCollection_ = null;
                }
            }
            djList.add(termList);
        }
        LogicalOrConstraint apic = new LogicalOrConstraint(folio_, djList);
        return apic;
    }

    /**
     * Only "apicMin" is filled, so the caller gets null for apicMax and apicMaxSup. For assets A
     * and B in a later period, this gives A + B = refsize. With reference variables it gives A + B
     * - ref = 0.
     */
    private Map<String, com.bravivex.portfolioprecision2.Constraint> modelFutureBudgetConstraint(Period period) {
        Map<String, com.bravivex.portfolioprecision2.Constraint> apic = new HashMap<String, com.bravivex.portfolioprecision2.Constraint> ();
        AssetGroup ag = new AssetGroup();
        for (AssetSet.Iterator iterator =  periodAssets_.get(period).iterator(); iterator.hasNext(); ) {
            Asset w = iterator.next();
            ag.addTo(w, 1.0);
        }

        com.bravivex.portfolioprecision2.Constraint apicMin = null;
        // Period 0 always uses the fixed refsize, even when reference variables are needed.
        if (needRefVariables && period.getPeriodNumber() != 0) {
            ag.addTo(refAssets_.get(period), -1.0);
            apicMin = new SimpleConstraint(folio_, ag, RelOp.Eq, 0.0, Units.Absolute);
        } else {
            apicMin = new SimpleConstraint(folio_, ag, RelOp.Eq, refsize, Units.Absolute);
        }
        apic.put("apicMin", apicMin);

        return apic;
    }

    /**
     * Generic and issuer-limit constraints are accepted only in period 0. Any other period, or
     * none, throws. Selection constraints get their own path. Only budget constraints are modelled
     * below.
     */
    private void addBasicConstraint(Constraint c) {
        Period period = null;
        String periodName = (String) c.getProperties().getProperty(ConstraintProperties.Property.PERIOD);
        // A type that supports PERIOD must set it. Types without it continue with a null period.
        if (Constraint.getSupportedProperties(c).contains(ConstraintProperties.Property.PERIOD) && periodName == null)
            throw new IllegalArgumentException("Period name cannot be null in constraint " + c.getIdentity());

        if (periodName != null)
            period = getPeriod(periodName);

        // Reset for each constraint, so solution_ records only this constraint's values.
        constraintValues_ = new ArrayList<ConstraintValue>();
        if (c instanceof GenericConstraint) {
            if (period != null && period.getPeriodNumber() == 0) {
                super.addGenericConstraint((GenericConstraint)c, "");
                solution_.setConstraintValue(c, constraintValues_);
                return;
            } else {
                throw new IllegalArgumentException("Generic Constraint is not yet supported in Multiperiod APIs");
            }
        } else if (c instanceof LimitIssuerConstraint) {
            if (period != null && period.getPeriodNumber() == 0) {
                super.addLimitIssuerConstraint(c, null);
                solution_.setConstraintValue(c, constraintValues_);
                return;
            } else {
                throw new IllegalArgumentException("LimitIssuerConstraint is not yet supported in future periods");
            }
        } else if (c instanceof SelectionConstraint) {
            addSelectionConstraint((SelectionConstraint)c);
            solution_.setConstraintValue(c, constraintValues_);
            return;

        }
        ConstraintProperties cp = c.getProperties();

        MinMaxHolder holder = getMinMaxHolder(null, cp);
        com.bravivex.portfolioprecision2.Constraint apicMin = null;
        com.bravivex.portfolioprecision2.Constraint apicMax = null;
        com.bravivex.portfolioprecision2.Constraint apicMaxSup = null;

        if (c instanceof BudgetConstraint) {
            Map<String, com.bravivex.portfolioprecision2.Constraint> apic = null;
            if (period.getPeriodNumber() == 0) { // Present
                apic = super.modelBudgetConstraint(cp, holder, "");
            } else {
                apic = modelFutureBudgetConstraint(period);
            }

            apicMin = apic.get("apicMin");
            apicMax = apic.get("apicMax");
            apicMaxSup = apic.get("apicMaxSup");
        }

        // Only budget constraints produce API constraints, so other types reach here with both
        // null. This is logged, not thrown, and the nulls still pass through the calls below.
        if (apicMin == null && apicMax == null) {
            LOG.fatal("Didn't apply Constraint" + c);
        }

        ConstraintValue cv = newConstraintValue(c, 1.0, cp);
        constraintValues_.add(cv);
        // When no apicMax exists, apicMaxSup stands in as the max side of the constraint value. It
        // is not collected or named.
        cv.setApiConstraints(apicMin, apicMax == null ? apicMaxSup : apicMax);

        collectConstraint(apicMin);
        collectConstraint(apicMax);
        addToHierarchy(apicMin, c);
        addToHierarchy(apicMax, c);
        setConstraintName(apicMin, c, periodName);
        setConstraintName(apicMax, c, periodName);
        solution_.setConstraintValue(c, constraintValues_);

    }

    /**
     * A holder with neither min nor max adds nothing. The exception is LimitIssuerTradesConstraint
     * set holders, which are always added.
     */
    protected void addSelectionConstraint(SelectionConstraint c) {
        if (isSetConstraint(c))
            for (MinMaxHolder hl: getSetHolders(c)) {
                if (hl.hasMax || hl.hasMin || c instanceof LimitIssuerTradesConstraint) {
                    addSetConstraint(c, hl);
                }
            }
        else
            for (MinMaxHolder hl: getGroupHolders(c))
                if (hl.hasMax || hl.hasMin){
                    addGroupConstraint(c, hl);
                }
    }

    /**
     * Builds one holder per selection. Group, set and metagroup selections with weight 0 are
     * dropped, but single assets are kept whatever their weight.
     */
    protected MinMaxHolder[] getGroupHolders(SelectionConstraint c) {
        ConstraintProperties cp = c.getProperties();
        MinMaxHolder defHolder = getMinMaxHolder(null, cp);
        defHolder.setGroup((AssetSymbolGroup)null);
        int scope = getScope(cp).intLevel();
        boolean doRiskTerm = supportsRiskTerms(c);
        ArrayList<MinMaxHolder> allHolders = new ArrayList<MinMaxHolder>();
        int count = c.getAssetSelectionCount();
        for (int idx = 0; idx < count; ++idx) {
            com.bravivex.portfolioprecision.Asset ma = c.getAssetSelection(idx);
            ConstraintProperties gcp = c.getAssetSelectionProperties(idx);
            MinMaxHolder mh = getMinMaxHolder(defHolder, gcp, cp);
            setPeriodName(gcp, mh, c);
            AssetSymbolGroup agrp = new AssetSymbolGroup();
            addToRelease(agrp);
            double weight = getWeight(gcp);
            agrp.addTo(getApiAssetSymbol(ma, mh.qual), weight);
            mh.cvalue = newConstraintValue(ma, weight, gcp);
            mh.setGroup(agrp);
            allHolders.add(mh);
        }
        int count1 = c.getGroupSelectionCount();
        for (int idx = 0; idx < count1; ++idx) {
            ConstraintProperties gcp = c.getGroupSelectionProperties(idx);
            MinMaxHolder mh = getMinMaxHolder(defHolder, gcp, cp);
            setPeriodName(gcp, mh, c);
            double weight = getWeight(gcp);
            if (weight != 0) {
                Group g = translateGroup(c.getGroupSelection(idx), mh.qual);
                mh.cvalue = newConstraintValue(g, weight, gcp);
                allHolders.addAll(resolveSelectionGroup(g, mh, scope, weight, true, doRiskTerm));
            }
        }
        int count2 = c.getAssetSetSelectionCount();
        for (int idx = 0; idx < count2; ++idx) {
            com.bravivex.portfolioprecision.AssetSet s = translateSet(c.getAssetSetSelection(idx));
            ConstraintProperties gcp = c.getAssetSetSelectionProperties(idx);
            MinMaxHolder mh = getMinMaxHolder(defHolder, gcp, cp);
            setPeriodName(gcp, mh, c);
            double weight = getWeight(gcp);
            if (weight != 0) {
                mh.cvalue = newConstraintValue(s, weight, gcp);
                allHolders.addAll(resolveSelectionSet(s, gcp, mh, scope, weight, true));
            }
        }
        int count3 = c.getMetagroupSelectionCount();
        for (int idx = 0; idx < count3; ++idx) {
            Metagroup m = translateMetagroup(c.getMetagroupSelection(idx));
            ConstraintProperties gcp = c.getMetagroupSelectionProperties(idx);
            MinMaxHolder mh = getMinMaxHolder(defHolder, gcp, cp);
            setPeriodName(gcp, mh, c);
            double weight = getWeight(gcp);
            if (weight != 0) {
                mh.cvalue = newConstraintValue(m, weight, gcp);
                allHolders.addAll(resolveSelectionMetagroup(m, gcp, mh, scope, weight, doRiskTerm));
            }
        }

        Unit unit = getUnit(cp);
        // Stays 1.0 unless units are relative, so non-relative NUMBER bounds keep their value.
        double refSize = 1.0;
        if (isUnitRelative(cp, c)) refSize = refsize;
        // PERCENT divides min and max by 100 and scales maxV by refSize/100. With min 5 and maxV
        // 10 relative to refsize 1,000,000, min becomes 0.05 and maxV becomes 100,000. NUMBER
        // scales only maxV, and skips LimitWeightedAvgConstraint.
        for (MinMaxHolder mh: allHolders) {
            if (unit == Unit.PERCENT) {
                mh.min /= 100.0;
                mh.max /= 100.0;
                mh.maxV *= refSize/100.0;
            } else if (unit == Unit.NUMBER && !(c instanceof LimitWeightedAvgConstraint)) {
                mh.maxV *= refSize;
            }
            // When scope is 0, all holders are merged into defHolder, and they must share one
            // period qualifier. Mixing present ("") and a named future period throws.
            if (scope == 0) {
                addGroupHolder(defHolder, mh);
                if (defHolder.qual != null && !StringUtils.equals(defHolder.qual, mh.qual))
                    throw new IllegalArgumentException("Cannot handle multiple periods in selection constraint: " + c.getIdentity());

                defHolder.qual = mh.qual;
                defHolder.periodNumber = mh.periodNumber;
            }
            defHolder.qual = mh.qual;
            defHolder.periodNumber = mh.periodNumber;

        }
        // At scope 0 the result is a single merged holder whose constraint value belongs to the
        // constraint itself.
        if (scope == 0) {
            defHolder.cvalue = newConstraintValue(c, 1.0, cp);
            correctHolder(cp, defHolder, null, c);
            defHolder.scaleQual = "";
            allHolders.clear();
            allHolders.add(defHolder);
        }
        return allHolders.toArray(new MinMaxHolder[0]);
    }


    // Each individual selection gets a weight-1 constraint value; at portfolio
    //  scope all selections are merged into one constraint over the whole set.
    protected MinMaxHolder[] getSetHolders(SelectionConstraint c) {
        ConstraintProperties cp = c.getProperties();
        MinMaxHolder defHolder = getMinMaxHolder(null, cp);
        defHolder.setGroup((AssetSymbolSet)null);
        int scope = getScope(cp).intLevel();
        ArrayList<MinMaxHolder> allHolders = new ArrayList<MinMaxHolder>();

        int count = c.getAssetSelectionCount();
        for (int idx = 0; idx < count; ++idx) {
            com.bravivex.portfolioprecision.Asset ma = c.getAssetSelection(idx);
            ConstraintProperties gcp = c.getAssetSelectionProperties(idx);
            MinMaxHolder mh = getMinMaxHolder(defHolder, gcp, cp);
            setPeriodName(gcp, mh, c);
            AssetSymbolSet aset = new AssetSymbolSet();
            addToRelease(aset);
            aset.add(getApiAssetSymbol(ma, mh.qual));
            mh.cvalue = newConstraintValue(ma, 1.0, gcp);
            mh.setGroup(aset);
            allHolders.add(mh);
        }
        int count1 = c.getGroupSelectionCount();
        for (int idx = 0; idx < count1; ++idx) {
            ConstraintProperties gcp = c.getGroupSelectionProperties(idx);
            MinMaxHolder mh = getMinMaxHolder(defHolder, gcp, cp);
            setPeriodName(gcp, mh, c);
            Group g = translateGroup(c.getGroupSelection(idx), mh.qual);
            mh.cvalue = newConstraintValue(g, 1.0, gcp);
            allHolders.addAll(resolveSelectionGroup(g, mh, scope, 1.0, false, false));
        }
        int count2 = c.getAssetSetSelectionCount();
        for (int idx = 0; idx < count2; ++idx) {
            com.bravivex.portfolioprecision.AssetSet s = translateSet(c.getAssetSetSelection(idx));
            ConstraintProperties gcp = c.getAssetSetSelectionProperties(idx);
            MinMaxHolder mh = getMinMaxHolder(defHolder, gcp, cp);
            setPeriodName(gcp, mh, c);
            mh.cvalue = newConstraintValue(s, 1.0, gcp);
            allHolders.addAll(resolveSelectionSet(s, gcp, mh, scope, 1.0, false));
        }
        int count3 = c.getMetagroupSelectionCount();
        for (int idx = 0; idx < count3; ++idx) {
            Metagroup m = translateMetagroup(c.getMetagroupSelection(idx));
            ConstraintProperties gcp = c.getMetagroupSelectionProperties(idx);
            MinMaxHolder mh = getMinMaxHolder(defHolder, gcp, cp);
            setPeriodName(gcp, mh, c);
            mh.cvalue = newConstraintValue(m, 1.0, gcp);
            ArrayList<MinMaxHolder> mgHolders = resolveSelectionMetagroup(m, null, mh, scope, 1.0, false);
            // Metagroups resolve to group holders. Here the weight is forced to 1 and each group
            // becomes a symbol set. Every holder in this path must carry an AssetSymbolSet,
            // because the merge loop below casts to it.
            for (MinMaxHolder mhE: mgHolders) {
                mhE.cvalue.setWeight(1.0);
                AssetSymbolSet ass = new AssetSymbolSet((AssetSymbolGroup)mhE.getGroup());
                addToRelease(ass);
                mhE.setGroup(ass);
                allHolders.add(mhE);
            }
        }

        Unit unit = getUnit(cp);
        double refSize = 1.0;
        if (isUnitRelative(cp, c)) refSize = refsize;
        // Union of every selected symbol. At scope 0 it becomes the group of the merged holder.
        AssetSymbolSet all = new AssetSymbolSet();
        addToRelease(all);

        for (MinMaxHolder mh: allHolders) {

            if (scope == 0) {
                if (defHolder.qual != null && !StringUtils.equals(defHolder.qual, mh.qual))
                    throw new IllegalArgumentException("Cannot handle multiple periods in selection constraint: " + c.getIdentity());
                defHolder.qual = mh.qual;
                defHolder.periodNumber = mh.periodNumber;
            }
            defHolder.qual = mh.qual;
            defHolder.periodNumber = mh.periodNumber;
            // Unlike getGroupHolders, NUMBER scaling here applies to every constraint type.
            if (unit == Unit.PERCENT) {
                mh.min /= 100.0;
                mh.max /= 100.0;
                mh.maxV *= refSize/100.0;
            } else if (unit == Unit.NUMBER)
                mh.maxV *= refSize;
            if (scope == 0)
                for (AssetSymbolSet.Iterator iterator = ((AssetSymbolSet)mh.getGroup()).iterator(); iterator.hasNext(); ) {
                    AssetSymbol asym = iterator.next();
                    all.add(asym);
                }
        }
        if (scope == 0) {
            defHolder.cvalue = newConstraintValue(c, 1.0, cp);
            defHolder.setGroup(all);
            correctHolder(cp, defHolder, null, c);
            allHolders.clear();
            allHolders.add(defHolder);
        }
        return allHolders.toArray(new MinMaxHolder[0]);
    }

    /**
     * Every selection must name a period. Period 0 gets the qualifier "", which matches the ""
     * passed for present-period modelling elsewhere in this class.
     */
    private void setPeriodName(ConstraintProperties gcp, MinMaxHolder mh, Constraint c) {
        String periodName = (String) gcp.getProperty(ConstraintProperties.Property.PERIOD);
        Preconditions.checkArgument(periodName != null,
                "Period name cannot be null in constraint " + c.getIdentity());
        mh.periodNumber = getPeriod(periodName).getPeriodNumber();
        if (mh.periodNumber == 0) {periodName = "";}
        mh.qual = periodName;
    }

    /**
     * Scales min and max in place by refsize for relative units, then returns Absolute because the
     * bounds are already absolute. A min of 0.02 with refsize 1,000,000 becomes 20,000. A second
     * call on the same holder scales again.
     */
    protected Units getUnits(ConstraintProperties cp, MinMaxHolder h, Constraint c) {
        Units unit = Units.Absolute;

        if (isUnitRelative(cp, c))
        {
            h.min *= refsize;
            h.max *= refsize;
        }

        return unit;
    }
}
