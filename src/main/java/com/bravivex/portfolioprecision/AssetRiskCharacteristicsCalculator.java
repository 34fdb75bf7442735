/*
 * Supplies specific risk and factor exposures for a single asset from the factor risk model. The
 * asset is looked up by its id in the workspace on every call, so a missing asset raises
 * IllegalStateException when a value is computed rather than at construction.
 */
package com.bravivex.portfolioprecision;

import java.util.LinkedHashMap;

public class AssetRiskCharacteristicsCalculator extends RiskCharacteristicsCalculator {

  private String assetId_;
  
  public AssetRiskCharacteristicsCalculator(String assetId) {
    assetId_ = assetId;
  }
  
  public AssetRiskCharacteristicsCalculator(FactorRiskModel factorRiskModel,
      String assetId) {
    super(factorRiskModel);
    assetId_ = assetId;
  }

  private Asset getAsset() {
    Asset asset = getWorkspace().getAsset(assetId_);
    if (asset==null) {
      throw new IllegalStateException("The asset \"" + assetId_ + "\" does not exist.");
    }
    return asset;
  }
  
  public String getAssetId() {
    return assetId_;
  }
  
  @Override
  public double computeSpecificRisk() {
    return getFactorRiskModel().getSpecificRisk(getAsset());
  }

  @Override
  public LinkedHashMap<String, Double> computeFactorExposures() {
    LinkedHashMap<String, Double> factorExposures = new LinkedHashMap<>();
    // Iterates in the order of the model's factor names, and the LinkedHashMap keeps that order in
    // the result.
    for (String factorGroupName : getFactorRiskModel().getFactorNames()) {
      RiskfactorGroup factorGroup = getFactorRiskModel().getRiskfactorGroup(factorGroupName);
      factorExposures.put(factorGroupName, getFactorRiskModel().getFactorExposure(factorGroup, getAsset()));
    }
    return factorExposures;
  }

  @Override
  public void linkFactorRiskModelAsDependent() {
    //NO-OP
  }
}
