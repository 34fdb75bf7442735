/*
 * Builds a tree of risk decomposition rows for a portfolio when the object is constructed, and
 * exposes it through getRoot and as a flattened pre-order list. buildRoot always adds a Total Risk
 * row. When the risk model is a factor model and a metagroup is given, it adds more rows. Without
 * a benchmark these are specific and factor risk; with a benchmark they are benchmark, total
 * active, specific active and factor active risk. createRiskValueMap first flattens the metagroup
 * tree into arrays of factor groups so the analytics can return one risk per array.
 * createRiskValueRow then walks the same tree to turn those risks into nested rows with exposures,
 * volatilities and marginal contributions.
 */
package com.bravivex.portfolioprecision.job.reports.contentcalculator;

import com.bravivex.portfolioprecision.Asset;
import com.bravivex.portfolioprecision.CompositeAsset;
import com.bravivex.portfolioprecision.FactorRiskModel;
import com.bravivex.portfolioprecision.Group;
import com.bravivex.portfolioprecision.Holdings;
import com.bravivex.portfolioprecision.IdentifiableObject;
import com.bravivex.portfolioprecision.Metagroup;
import com.bravivex.portfolioprecision.RiskModel;
import com.bravivex.portfolioprecision.RiskfactorGroup;
import com.bravivex.portfolioprecision.ScalableGroup;
import com.bravivex.portfolioprecision.job.reports.NameValueMap;
import com.bravivex.portfolioprecision.job.reports.assetcollectors.AssetCollectorUtils;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;
import java.util.SortedMap;
import java.util.SortedSet;
import java.util.TreeMap;

@SuppressFBWarnings
public class RiskDecompositionContentCalculator {

    /**
     * Top of the tree, built once in the constructor; its only direct child is the Total Risk row.
     */
    private RiskDecompositionRow root_;
    /**
     * Supplies holdings, prices, risk model, benchmark and analytics; getBenchmarkExposure also
     * reads its bench map during construction.
     */
    private ContentCalculator calculator_;

    /**
     * calculator_ is assigned before buildRoot because buildRoot and the exposure helpers read the
     * field; a null mapping is passed, so no group remapping takes place.
     */
    public RiskDecompositionContentCalculator(Metagroup metagroup, RebalancingContentCalculator calculator) {
        calculator_ = calculator;
        root_ = buildRoot(calculator_.getHoldings(), calculator_.getPriceGroup(), calculator_.getRiskmodel(),
                metagroup, calculator_.getReferenceSize(), calculator_.getBenchmark(), calculator_.getBenchmarkSize(),
                null);
    }

    /**
     * Same construction as the rebalancing variant, fed from an account calculator.
     */
    public RiskDecompositionContentCalculator(Metagroup metagroup, AccountContentCalculator calculator) {

        calculator_ = calculator;

        root_ = buildRoot(calculator_.getHoldings(), calculator_.getPriceGroup(), calculator_.getRiskmodel(),
                metagroup, calculator_.getReferenceSize(), calculator_.getBenchmark(), calculator_.getBenchmarkSize(),
                null);
    }

    /**
     * Returns the Top row. Top-level rows are scaled to refSize and total variance as they are
     * created, while the factor subtrees are built in absolute units and scaled afterwards with
     * makeRelative.
     */
    private RiskDecompositionRow buildRoot(Holdings hl, Group pg, RiskModel riskModel, Metagroup mg, double refSize,
            Group benchmark, double benchSize, HashMap<RiskfactorGroup, RiskfactorGroup> mapping) {

        double value = 0.0;
        LinkedHashMap<String, Double> varContrib = new LinkedHashMap<String, Double>();
        LinkedHashMap<String, Double> activeFactorVarDecomp = new LinkedHashMap<String, Double>();

        // The Top row only groups its children; all of its numeric columns are zero.
        RiskDecompositionRow table = new RiskDecompositionRow("Top", 0, 0, 0, 0, 0, 0, 0); // This is the Top Row
        RiskDecompositionRow child;

        FactorRiskModel factorRiskModel = null;

        HashMap<RiskfactorGroup[], IdentifiableObject> riskMap = null;
        RiskfactorGroup[][] decompositionGroups = null;

        boolean createDecoposition = false;

        // Decomposition rows are produced only for a factor risk model with a metagroup; otherwise
        // the tree holds just the Total Risk row.
        if (riskModel instanceof FactorRiskModel) {
            factorRiskModel = (FactorRiskModel) riskModel;
            if (mg != null) {
                createDecoposition = true;
                riskMap = new HashMap<RiskfactorGroup[], IdentifiableObject>();
                // create an object that contains all the child and parent groups
                createRiskValueMap(mg, riskMap, mapping);
                // Array keys hash by identity, so lookups below work only with these same array
                // instances. groupRisks and groupActiveRisks are read by position in this array,
                // so the analytics must return one value per key in this order.
                decompositionGroups = riskMap.keySet().toArray(new RiskfactorGroup[0][0]);
            }
        }

        // First, we take care of the absolute risk measures.
        // We will have as the total risk for the whole portfolio
        // The Factor Risk, Specific Risk, followed by the factor models
        value = calculator_.getAnalytics().computeTotalRisk(riskModel, hl);

        // avoid dividing by zero
        refSize = refSize <= 0.0 ? 1.0 : refSize;

        // create the Total Risk parent level
        double totalVariance = value == 0.0 ? 1 : Math.pow(value, 2.0);
        // Example: value 2 with refSize 100 gives a standard deviation of 0.02, both variance
        // shares 1 and a scaled variance of 4 / 10000 = 0.0004. A zero risk turns totalVariance
        // into 1 so the shares become 0 instead of NaN, and a zero or negative refSize has already
        // been replaced by 1.
        RiskDecompositionRow totalRiskParent = new RiskDecompositionRow("Total Risk", Double.NaN, Double.NaN,
                Double.NaN, value / refSize, Math.pow(value, 2.0) / totalVariance,
                Math.pow(value, 2.0) / totalVariance, Math.pow(value, 2.0) / Math.pow(refSize, 2.0));

        table.addChild(totalRiskParent);

        if (benchmark == null && createDecoposition) { // Absolute Risk decomposition stuff here
            // Specific Risk
            value = calculator_.getAnalytics().computeSpecificRisk(factorRiskModel, hl);
            // create the Specific Risk child level
            child = new RiskDecompositionRow("Specific Risk", Double.NaN, Double.NaN, Double.NaN, value / refSize,
                    Math.pow(value, 2.0) / totalVariance, Math.pow(value, 2.0) / totalVariance,
                    Math.pow(value, 2.0) / Math.pow(refSize, 2.0));
            totalRiskParent.addChild(child);

            // Maps every group and metagroup in the tree to its factor risk; createRiskValueRow
            // reads these by object, not by identity string.
            HashMap<IdentifiableObject, Double> values = new HashMap<IdentifiableObject, Double>();
            double[] groupRisks = calculator_.getAnalytics().computeFactorsRisk(factorRiskModel, hl,
                    decompositionGroups);
            // Keyed by factor-group identity; createRiskValueRow unboxes an entry for every factor
            // group it meets.
            varContrib = calculator_.getAnalytics().computeFactorVarianceDecomposition(factorRiskModel, hl);
            HashMap<IdentifiableObject, Double> mctrValues = new HashMap<>();

            SortedMap<String, Double> mctrMapValues;
            // If the analytics throw, an empty map is used, which makes every MCTR NaN instead of
            // aborting the report.
            try {
                mctrMapValues = calculator_.getAnalytics().computeFactorMCTR(factorRiskModel, hl);
            } catch (Exception e) {
                mctrMapValues = new TreeMap<String, Double>();
            }
            for (int i = 0; i < decompositionGroups.length; i++) {
                values.put(riskMap.get(decompositionGroups[i]), new Double(groupRisks[i]));
                IdentifiableObject object = riskMap.get(decompositionGroups[i]);
                String objectIdentity = object.getIdentity();
                // Keeps the text after the first dot, so an identity A.B is looked up as B; an
                // identity without a dot is used whole because indexOf returns -1.
                String objectIdentitySubstring = object.getIdentity()
                        .substring(objectIdentity.indexOf(".") + 1);
                double mctrValue = 0.0;
                // factors without an MCTR value are shown as NaN
                if (mctrMapValues.get(objectIdentitySubstring) == null) {
                    mctrValue = Double.NaN;
                } else {
                    mctrValue = mctrMapValues.get(objectIdentitySubstring).doubleValue();
                }
                mctrValues.put(object, new Double(mctrValue));
            }
            child = createRiskValueRow(mg, values, factorRiskModel, varContrib, mapping, mctrValues,
                    refSize, hl, benchSize, benchmark, pg);
            // Scales the factor subtree to the same units as the Specific Risk row above it, as
            // shares of total variance.
            child.makeRelative(refSize, totalVariance);
            child.setRowName("Factor Risk");
            totalRiskParent.addChild(child);
        }
        if (benchmark != null && createDecoposition) { // Active Risk Decomposition stuff comes here

            // Here we need to understand the value for the benchmark risk
            Holdings benchmarkHoldings = benchmark.getAsHoldings(100000.0, calculator_.getPriceGroup());

            double benchmarkRisk = calculator_.getAnalytics().computeTotalRisk(factorRiskModel,
                    benchmarkHoldings);
            // Priced value of the benchmark holdings, used as the divisor for the Benchmark Risk
            // row.
            double benchmarkSize = benchmarkHoldings.getTotalValue(calculator_.getPriceGroup());
            double benchamrkValue = calculator_.getAnalytics().computeTotalRisk(riskModel, benchmarkHoldings);
            double benchmarkTotalVariance = benchamrkValue == 0.0 ? 1 : Math.pow(benchamrkValue, 2.0);
            child = new RiskDecompositionRow("Benchmark Risk", Double.NaN, Double.NaN, Double.NaN,
                    benchmarkRisk / benchmarkSize, Math.pow(benchmarkRisk, 2.0) / benchmarkTotalVariance,
                    Math.pow(benchmarkRisk, 2.0) / benchmarkTotalVariance,
                    Math.pow(benchmarkRisk, 2.0) / Math.pow(benchmarkSize, 2.0));

            totalRiskParent.addChild(child);

            // Active Total (Active Residual + Active Raw) required. 
            value = calculator_.getAnalytics().computeActiveTotalRisk(riskModel, hl, benchmark, benchSize);
            // From here totalVariance is the active variance, so the active rows and the factor
            // active subtree are shares of active risk, not of total risk.
            totalVariance = value == 0.0 ? 1 : Math.pow(value, 2.0);
            child = new RiskDecompositionRow("Total Active Risk", Double.NaN, Double.NaN, Double.NaN, value / refSize,
                    Math.pow(value, 2) / totalVariance, Math.pow(value, 2.0) / totalVariance,
                    Math.pow(value, 2) / Math.pow(refSize, 2.0));

            totalRiskParent.addChild(child);
            // Active factor variance keyed by factor-group identity, passed to createRiskValueRow
            // in place of varContrib.
            activeFactorVarDecomp = calculator_.getAnalytics().computeActiveFactorVarianceDecomposition(factorRiskModel,
                    hl, benchmark, benchSize);

            // Specific and factor active rows nest under Total Active Risk, not directly under
            // Total Risk.
            RiskDecompositionRow parent = child;

            value = calculator_.getAnalytics().computeActiveSpecificRisk(factorRiskModel, hl, benchmark, benchSize);
            child = new RiskDecompositionRow("Specific Active Risk", Double.NaN, Double.NaN, Double.NaN,
                    value / refSize, Math.pow(value, 2) / totalVariance, Math.pow(value, 2) / totalVariance,
                    Math.pow(value, 2) / Math.pow(refSize, 2));
            parent.addChild(child);

            value = calculator_.getAnalytics().computeActiveFactorRisk(factorRiskModel, hl, benchmark, benchSize);

            HashMap<IdentifiableObject, Double> values = new HashMap<IdentifiableObject, Double>();
            double[] groupActiveRisks = calculator_.getAnalytics().computeFactorsActiveRisk(factorRiskModel, hl,
                    decompositionGroups, benchmark, benchSize);

            HashMap<IdentifiableObject, Double> mcarValues = new HashMap<>();

            SortedMap<String, Double> mcarMapValues;
            // As with MCTR, a failure yields an empty map and NaN MCAR values.
            try {
                mcarMapValues = calculator_.getAnalytics().computeFactorMCAR(factorRiskModel, hl, benchmark,
                        benchSize);
            } catch (Exception e) {
                mcarMapValues = new TreeMap<String, Double>();
            }
            for (int i = 0; i < decompositionGroups.length; i++) {
                values.put(riskMap.get(decompositionGroups[i]), new Double(groupActiveRisks[i]));
                IdentifiableObject object = riskMap.get(decompositionGroups[i]);
                String objectIdentity = object.getIdentity();
                String objectIdentitySubstring = object.getIdentity()
                        .substring(objectIdentity.indexOf(".") + 1);
                double mcarValue = 0.0;
                // factors without an MCAR value are shown as NaN
                if (mcarMapValues.get(objectIdentitySubstring) == null) {
                    mcarValue = Double.NaN;
                } else {
                    mcarValue = mcarMapValues.get(objectIdentitySubstring).doubleValue();
                }
                mcarValues.put(object, new Double(mcarValue));
            }

            child = createRiskValueRow(mg, values, factorRiskModel, activeFactorVarDecomp,
                    mapping, mcarValues, refSize, hl, benchSize, benchmark, pg);
            // Scaled against the active variance computed above, so the subtree's shares add up to
            // the active figures.
            child.makeRelative(refSize, totalVariance);
            child.setRowName("Factor Active Risk");
            parent.addChild(child);
        }
        return table;
    }

    /**
     * Recursively builds the row for metagroup mg: one row per factor group, then one subtree per
     * child metagroup, and finally a Covariance row. Values stay in absolute units until the
     * caller runs makeRelative. Every group needs an entry in values, mcar_mctrValues and
     * varDecomp, because each lookup is unboxed directly.
     */
    private RiskDecompositionRow createRiskValueRow(Metagroup mg, HashMap<IdentifiableObject, Double> values,
            FactorRiskModel frm, LinkedHashMap<String, Double> varDecomp,
            HashMap<RiskfactorGroup, RiskfactorGroup> mapping,
            HashMap<IdentifiableObject, Double> mcar_mctrValues, double refSize, Holdings holdings, double benchSize,
            Group benchmark, Group priceGroup) {
        // The metagroup's own risk and variance; its contribution and distribution columns start
        // at 0 and are replaced with the sums over its children.
        double parentRisk = values.get(mg).doubleValue(), parentVar = Math.pow(parentRisk, 2.0);

        int groups = mg.getGroupCount();
        int metagroups = mg.getMetagroupCount();

        RiskDecompositionRow parentRsv = new RiskDecompositionRow(mg.getIdentity(), Double.NaN, Double.NaN,
                Double.NaN, parentRisk, parentVar, 0, 0);
        double childVariance = 0.0;
        double contribVar = 0.0;
        double var = 0.0;

        if (groups > 0) {
            for (Group g : mg.getGroups()) {
                RiskfactorGroup rfg = (RiskfactorGroup) g;
                String originalName = rfg.getIdentity();
                // With a mapping, values are looked up under the mapped group while the row keeps
                // the original name.
                if (mapping != null && mapping.size() > 0) // There exists a mapping that has been provided.
                    rfg = mapping.get(rfg); // The RFG for the child is mapped to a new RFG
                double childRisk = values.get(rfg).doubleValue();
                double childMCARMCTR = mcar_mctrValues.get(rfg).doubleValue();
                RiskDecompositionRow childRsv;
                // Without a benchmark the exposure column holds net exposure; with one it holds
                // portfolio minus benchmark exposure. The same varDecomp value fills both the
                // contribution and the distribution columns.
                if (benchmark == null) {
                    childRsv = new RiskDecompositionRow(originalName, getFactorVolatilities(frm, rfg),
                            getNetExposureValue(rfg, refSize, holdings, priceGroup), childMCARMCTR, childRisk,
                            Math.pow(childRisk, 2.0), varDecomp.get(rfg.getIdentity()).doubleValue(),
                            varDecomp.get(rfg.getIdentity()).doubleValue());
                } else {
                    childRsv = new RiskDecompositionRow(originalName, getFactorVolatilities(frm, rfg),
                            getActiveExposureValue(rfg, refSize, holdings, benchmark, benchSize, priceGroup),
                            childMCARMCTR, childRisk, Math.pow(childRisk, 2.0),
                            varDecomp.get(rfg.getIdentity()).doubleValue(),
                            varDecomp.get(rfg.getIdentity()).doubleValue());
                }
                parentRsv.addChild(childRsv);
                // For each child, we need to compute the variance
                childVariance += childRsv.getPercentageOfVariance();
                contribVar += childRsv.getContributionToVariance();
                var += childRsv.getDistributionCovariance();
            }
            // Only factor-group rows are sorted, by name and ignoring case; metagroup subtrees
            // follow them in the metagroup's own order, and the Covariance row comes last.
            Collections.sort(parentRsv.getChilds(), new RiskDecompositionRowComparatorByName());
            parentRsv.setContributionToVariance(contribVar);
            parentRsv.setDistributionCovariance(var);
        }
        if (metagroups > 0) {
            for (Object mg_o : mg.getMetagroups()) {
                Metagroup mge = (Metagroup) mg_o;
                RiskDecompositionRow childRsv = createRiskValueRow(mge, values, frm, varDecomp, mapping,
                        mcar_mctrValues, refSize, holdings, benchSize, benchmark, priceGroup);
                parentRsv.addChild(childRsv);
                childVariance += childRsv.getPercentageOfVariance();
                contribVar += childRsv.getContributionToVariance();
                var += childRsv.getDistributionCovariance();
                // The running totals are written back after each child, so the parent ends up with
                // the sum over group rows and sub-metagroups.
                parentRsv.setContributionToVariance(contribVar);
                parentRsv.setDistributionCovariance(var);
            }
        }
        // The covariance row takes the variance not explained by the children.
        RiskDecompositionRow childCov = new RiskDecompositionRow("Covariance", Double.NaN, Double.NaN, Double.NaN,
                Double.NaN, parentVar - childVariance, Double.NaN, Double.NaN);
        // Example: a parent risk of 5 with child risks 3 and 2 gives a Covariance share of 25 - 9
        // - 4 = 12 before scaling; for a sub-metagroup, its whole variance counts as one child.
        parentRsv.addChild(childCov);

        return parentRsv;
    }

    /**
     * Fills myMap with one key per node of the metagroup tree. Each factor group gets a
     * one-element array mapped to itself, and each metagroup gets an array of every group beneath
     * it mapped to the metagroup. Returns that set of groups so the parent can merge it, using
     * mapped groups when a mapping is given.
     */
    private Set<Group> createRiskValueMap(Metagroup mg, HashMap<RiskfactorGroup[], IdentifiableObject> myMap,
            HashMap<RiskfactorGroup, RiskfactorGroup> mapping) {
        Set<Group> rfgs, returnSet = null;
        int groups = mg.getGroupCount();
        int metagroups = mg.getMetagroupCount();

        // This is the lowest level array. All the groups are part of this array
        if (groups > 0 && metagroups == 0) {
            // If any mapping has been provided, use it here

            if (mapping != null && mapping.size() > 0)
                returnSet = convertToRSFRM(mg, mapping);
            else
                returnSet = mg.getGroups();
            RiskfactorGroup[] rfg = returnSet.toArray(new RiskfactorGroup[0]);
            for (int i = 0; i < rfg.length; i++) {
                myMap.put(new RiskfactorGroup[] { rfg[i] }, rfg[i]);
            }
            // In a metagroup without sub-metagroups, the key for the metagroup is exactly the
            // array of its own groups.
            myMap.put(rfg, mg); // make a map for this Array and map it to the metagroup
        }
        if (metagroups > 0) {
            // A metagroup with sub-metagroups collects its own groups plus everything returned by
            // the recursion into one set, so a group reached twice appears once in the metagroup's
            // key.
            returnSet = new HashSet<Group>();
            if (groups > 0) {
                if (mapping != null && mapping.size() > 0)
                    rfgs = convertToRSFRM(mg, mapping);
                else
                    rfgs = mg.getGroups();
                returnSet.addAll(rfgs);
                RiskfactorGroup[] rfg = returnSet.toArray(new RiskfactorGroup[0]);
                for (int i = 0; i < rfg.length; i++) {
                    myMap.put(new RiskfactorGroup[] { rfg[i] }, rfg[i]);
                }
            }
            for (Object mg_o : mg.getMetagroups()) {
                Metagroup mge = (Metagroup) mg_o;
                returnSet.addAll(createRiskValueMap(mge, myMap, mapping));
            }
            myMap.put(returnSet.toArray(new RiskfactorGroup[0]), mg);
        }
        // An empty metagroup still gets a zero-length key, so createRiskValueRow finds a risk for
        // it.
        if (groups == 0 && metagroups == 0) {
            // We have a empty Metagroup
            returnSet = new HashSet<Group>();
            myMap.put(returnSet.toArray(new RiskfactorGroup[0]), mg);
        }

        return returnSet;
    }

    /**
     * Unlike the unmapped path, this reads getAllGroups and replaces each group with its mapped
     * counterpart; the set drops duplicates that map to the same group.
     */
    private Set<Group> convertToRSFRM(Metagroup mg, HashMap<RiskfactorGroup, RiskfactorGroup> mapping) {
        HashSet<Group> rfgs = new HashSet<Group>();
        for (Group rfg : mg.getAllGroups()) {
            rfgs.add(mapping.get(rfg));
        }
        return rfgs;
    }

    /**
     * Net exposure as a fraction of refSize; for example, an exposure of 250 with refSize 1000
     * gives 0.25.
     */
    private double getNetExposureValue(RiskfactorGroup rfg, double refSize, Holdings holdings, Group priceGroup) {
        return getExposure(holdings, rfg.getAssets(), priceGroup, rfg) / refSize;
    }

    private double getActiveExposureValue(RiskfactorGroup rfg, double refSize, Holdings holdings, Group benchmark,
            double benchSize, Group priceGroup) {
        return getActiveExposure(holdings, benchmark, rfg.getAssets(), benchSize, priceGroup, rfg) / refSize;
    }

    /**
     * Portfolio exposure minus benchmark exposure, both in value terms before the caller divides
     * by refSize.
     */
    private double getActiveExposure(Holdings holdings, Group benchmark, SortedSet<Asset> assets, double benchSize,
            Group priceGroup, RiskfactorGroup rfg) {
        return getExposure(holdings, assets, priceGroup, rfg)
                - getBenchmarkExposure(holdings, assets, benchmark, benchSize, priceGroup, rfg);
    }

    /**
     * Weights each asset of the group by its benchmark value from the calculator's bench map, and
     * adds look-through exposure from every composite asset in the benchmark. For a scalable
     * benchmark the sum is rescaled to benchSize; for example, 0.3 with a map sum of 1 and
     * benchSize 1000 gives 300.
     */
    private double getBenchmarkExposure(Holdings holdings, SortedSet<Asset> assets, Group benchmark, double benchSize,
            Group priceGroup, RiskfactorGroup rfg) {
        double value = 0.0;
        double exposureByComposites = 0.0;

        NameValueMap benchMap = calculator_.getBenchMap();

        SortedSet<CompositeAsset> composites = AssetCollectorUtils.getCompositeAssets(benchmark.getAssets());

        for (Asset asset : assets) {
            value += benchMap.getValue(asset.getIdentity()) * rfg.getComposition(asset);

            for (CompositeAsset ca : composites) {
                // It is going to be a composition * The asset exposure * the benchmark
                // exposure.
                exposureByComposites += benchMap.getValue(ca.getIdentity()) * ca.getAssetExposure(asset)
                        * rfg.getComposition(asset);
            }
        }
        value += exposureByComposites;
        if (benchmark instanceof ScalableGroup) {
            // Ensure that the benchmark is scaled.
            value = benchSize * value / benchMap.getSum();
        }

        return value;
    }

    /**
     * Adds look-through exposure to the direct value from getValue: each composite asset held
     * contributes its shares times its price times its exposure to the asset times the asset's
     * weight in the group.
     */
    private double getExposure(Holdings holdings, SortedSet<Asset> assets, Group priceGroup, RiskfactorGroup rfg) {

        double val = getValue(holdings, assets, priceGroup, rfg);
        SortedSet<CompositeAsset> composites = AssetCollectorUtils.getCompositeAssets(holdings.getAssets());

        for (CompositeAsset ca : composites) {
            for (Asset asset : assets) {
                val += holdings.getShares(ca) * priceGroup.getComposition(ca) * ca.getAssetExposure(asset)
                        * rfg.getComposition(asset);
            }
        }

        return val;
    }

    /**
     * Sum over the given assets of shares times price times the asset's weight in the factor
     * group.
     */
    private double getValue(Holdings holdings, SortedSet<Asset> assetKeys, Group price, RiskfactorGroup rfg) {
        double value = 0.0;
        for (Asset asset : assetKeys) {
            value += holdings.getShares(asset) * price.getComposition(asset) * rfg.getComposition(asset);
        }
        return value;
    }

    /**
     * Standard deviation from the factor's own covariance; the 10000 and 100 cancel, so a
     * covariance of 0.04 gives sqrt(400) / 100 = 0.2.
     */
    private double getFactorVolatilities(FactorRiskModel frm, RiskfactorGroup rfg) {
        return Math.sqrt(frm.getCovariance(rfg, rfg) * 10000.0) / 100.0;
    }

    public RiskDecompositionRow getRoot() {
        return root_;
    }

    /**
     * Flattens the tree depth first in pre-order and leaves out the Top row; each call builds a
     * new list.
     */
    public List<RiskDecompositionRow> getAllChildrenRows() {
        ArrayList<RiskDecompositionRow> allRows = new ArrayList<RiskDecompositionRow>();

        RiskDecompositionRow root = getRoot();

        return getChildrenRows(root, allRows);
    }

    /**
     * Appends each child before its descendants; allRows is the shared accumulator and is also the
     * return value.
     */
    private List<RiskDecompositionRow> getChildrenRows(RiskDecompositionRow row,
            ArrayList<RiskDecompositionRow> allRows) {
        for (RiskDecompositionRow riskValueRow : row.getChilds()) {
            allRows.add(riskValueRow);

            if (riskValueRow.getChilds().size() > 0) {
                getChildrenRows(riskValueRow, allRows);
            }
        }

        return allRows;
    }
}
