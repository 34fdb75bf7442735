/*
 * Computes one exposure number for an asset, either against a group or against a factor risk
 * model. Both public overloads pass through one private dispatcher that uses the single Analytics
 * instance built from the price group. Composite assets are routed by the group's identity: the
 * part before the first dot names the risk model, and the part after it selects total risk,
 * specific risk, a weighted sum or plain composition. Non-composite assets take their composition
 * from the group, or, when no group is given, their risk from a per-asset map cached for the last
 * risk model used.
 */
package com.bravivex.portfolioprecision.job.reports.utils;

import com.bravivex.portfolioprecision.Analytics;
import com.bravivex.portfolioprecision.Asset;
import com.bravivex.portfolioprecision.CompositeAsset;
import com.bravivex.portfolioprecision.FactorRiskModel;
import com.bravivex.portfolioprecision.Group;
import com.bravivex.portfolioprecision.RiskModel;
import com.bravivex.portfolioprecision.RiskfactorGroup;

import java.util.Map;

public class AssetGroupExposureCalculator
{
    private final Analytics an_;
    /**
     * Per-asset risk for currentRiskModel_, built lazily by computeAssetRisk and replaced whenever
     * a different model object is passed in.
     */
    private Map<Asset,Double> assetRiskMap_;
    private FactorRiskModel currentRiskModel_;

    public AssetGroupExposureCalculator(Group priceGroup)
    {
        an_ = new Analytics(priceGroup);
    }

    public double computeExposure(Asset asset, Group currentGroup)
    {
        final double exposure = computeExposure(asset, currentGroup, null);
        return exposure;
    }

    public double computeExposure(Asset asset, FactorRiskModel riskModel)
    {
        final double exposure = computeExposure(asset, null, riskModel);
        return exposure;
    }

    private double computeExposure(Asset asset, Group currentGroup, FactorRiskModel riskModel)
    {
        final double exposure = computeExposure(an_, asset, currentGroup, riskModel);
        return exposure;
    }

    /**
     * A null group is what selects the risk-model path for non-composite assets; composite assets
     * always go to the group-name overload.
     */
    private double computeExposure(Analytics analytics, Asset asset, Group group, FactorRiskModel riskModel)
    {
        double result = 0.0;
        if (asset instanceof CompositeAsset)
        {
            result = computeExposure(analytics, (CompositeAsset)asset, group);
        }
        else // asset is not a CompositeAsset
        {
            // here we are either getting composition of some non-composite asset against another group, or risk of some non-composite asset
            if (group == null)
            {
                // CASE 3
                // Risk of a non composite asset
                result = computeAssetRisk(asset, riskModel);
            }
            else
            {
                // CASE 1
                // Composition of a non composite asset for a non composite group
                result = group.getComposition(asset);
            }
        }
        return result;
    }

    private double computeExposure(Analytics analytics, CompositeAsset compositeAsset, Group group)
    {
        double result = 0.0;
        // The split takes a regex, so the dot is escaped: "RM1.Total Risk" gives ["RM1", "Total
        // Risk"]. An identity with no dot gives one element, so every suffix test fails and only
        // the RiskfactorGroup or composition branches can apply.
        final String[] groupName = group.getIdentity().split("\\.");
        final RiskModel rm = group.getWorkspace().getRiskModel(groupName[0]);
        // The risk suffixes are tested before the RiskfactorGroup check, so a risk factor group
        // whose name ends in "Total Risk" gets total risk, not a weighted sum.
        if (groupName.length > 1 && groupName[1].equals("Total Risk"))
            result = analytics.computeTotalRisk(rm, compositeAsset);

        else if (groupName.length > 1 && groupName[1].equals("Specific Risk"))
        {
            // When the named model is not a FactorRiskModel, no specific risk is computed and the
            // result stays 0.0.
            if (rm instanceof FactorRiskModel)
                result = analytics.computeSpecificRisk((FactorRiskModel)rm, compositeAsset);
        }

        else if (group instanceof RiskfactorGroup || isBetaAttribute(groupName))
        {
            // CASE 4
            // Weighted sum of a composite asset's constituents for a risk factor group or a beta attribute
            result = analytics.computeExposureAsWeightedSum(compositeAsset, group);
        }
        else
        {
            // CASE 2
            // Composition of a composite asset for a non composite group
            result = group.getComposition(compositeAsset);
        }
        return result;
    }

    private double computeAssetRisk(Asset asset, FactorRiskModel riskModel)
    {
        // Models are compared by reference, so the whole map is rebuilt on each change of model
        // object; alternating between two models recomputes every time.
        if (assetRiskMap_ == null || riskModel != currentRiskModel_)
        {
            currentRiskModel_ = riskModel;
            assetRiskMap_ = Analytics.convertToMap(an_.computeAssetRisk(riskModel));
        }
        // An asset missing from the map counts as zero risk rather than null.
        return assetRiskMap_.get(asset) == null ? 0.0 : assetRiskMap_.get(asset);
    }

    private boolean isBetaAttribute(String[] groupName)
    {
        // Matching is exact and case-sensitive; both the "Historical Beta" and "Historic Beta"
        // spellings are accepted.
        return groupName.length > 1 &&
                (groupName[1].equals("Predicted Beta") || groupName[1].equals("Historical Beta") || groupName[1].equals("Historic Beta"));
    }
}
