package com.bravivex.portfolioprecision.actions;

import com.bravivex.portfolioprecision.Analytics;
import com.bravivex.portfolioprecision.AssetValue;
import com.bravivex.portfolioprecision.DynamicGroup;
import com.bravivex.portfolioprecision.EmptyAction;
import com.bravivex.portfolioprecision.Group;
import com.bravivex.portfolioprecision.InternalRef;
import com.bravivex.portfolioprecision.ReferencedElement;
import com.bravivex.portfolioprecision.RiskModel;
import com.bravivex.portfolioprecision.Unit;
import com.bravivex.portfolioprecision.utils.CollectionUtils;
import com.bravivex.portfolioprecision.utils.DynamicGroupUtils;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * The PredictedBetaAction uses a RiskModel to estimate the Beta of assets relative to a benchmark Group.
 * PredictedBetaAction is valid if its DynamicGroup's Unit is set to NUMBER.
 */
public class PredictedBetaAction extends EmptyAction {
  private Group priceGroup_;
  private RiskModel riskModel_;
  private Group benchmark_;

  /**
   * Constructor taking a DynamicGroup as parameter
   * @param owner The DynamicGroup to which the new action belongs to
   */
  public PredictedBetaAction(DynamicGroup owner) {
    super(owner);
  }

  /**
   * Gets the benchmark.
   * @return The benchmark Group
   */
  public Group getBenchmark() {
    return benchmark_;
  }

  /**
   * Sets the benchmark Group to use in the beta computation.
   * @param benchmark The Group to set
   */
  public void setBenchmark(Group benchmark) {
    // Checks run before any state changes, so a rejected benchmark leaves the old one and its
    // dependency in place.
    referenceCheck();
    if (benchmark == null)
      throw new IllegalArgumentException("The Benchmark cannot be null");
    if (!benchmark.isValid())
      throw new IllegalArgumentException("The Benchmark is invalid");
    if (benchmark instanceof InternalRef)
      throw new IllegalArgumentException("Can't use Benchmark " + benchmark.getIdentity());
    if (!benchmark.canBeBenchmark()) {
      throw new IllegalArgumentException("Group can't be used as Benchmark");
    }
    if (isUsedByGroup()) {
      // Dependencies are only swapped while a Group uses the action. Otherwise addDependencies
      // registers the current fields later.
      if (benchmark_ != null)
        removeDependencyOn(benchmark_);
      addDependencyOn(benchmark);
    }
    benchmark_ = benchmark;
    // Notifies after the field is assigned, so a rebuild sees the new benchmark.
    notifyDynamicGroup();
  }

  /**
   * Gets the RiskModel.
   * @return The RiskModel used by this action
   */
  public RiskModel getRiskModel() {
    return riskModel_;
  }

  /**
   * The RiskModel to set in this action. This parameter cannot be `null` and must be valid.
   * @param riskModel The RiskModel to use in the action
   */
  public void setRiskModel(RiskModel riskModel) {
    referenceCheck();
    if (riskModel == null) {
      throw new IllegalArgumentException("This RiskModel can't be null");
    }
    if (!riskModel.isValid()) {
      throw new IllegalArgumentException("This RiskModel is invalid");
    }
    if (riskModel instanceof InternalRef) {
      throw new IllegalArgumentException("Can't use RiskModel " + riskModel.getIdentity());
    }
    // Follows the same dependency swap as setBenchmark: the old model is released before the new
    // one is registered.
    if (isUsedByGroup()) {
      if (riskModel_ != null)
        removeDependencyOn(riskModel_);
      addDependencyOn(riskModel);
    }
    riskModel_ = riskModel;
    notifyDynamicGroup();
  }

  protected void validityCheck() {
    super.validityCheck();
    // Betas are numbers, so any other Unit on the owning group is rejected.
    if (getDynamicGroup().getUnit() != Unit.NUMBER) {
      throw new IllegalArgumentException("The Unit is not valid");
    }
  }

  public void buildExpression() {
    super.buildExpression();
    // If the risk model or benchmark is missing, or the action draws on the workspace rebalancing
    // account, the result stays empty and no betas are computed.
    if (riskModel_ == null || benchmark_ == null ||
        DynamicGroupUtils.hasSource(this, Collections.singleton(
            getDynamicGroup().getWorkspace().getRebalancingAccount())))
        return;
    // Checked again at build time because the benchmark may have changed since it was set.
    if (benchmark_.canBeBenchmark()) {
      // The price group is optional and may be null here.
      Analytics analytics = new Analytics(priceGroup_);
      // Betas are computed over the benchmark workspace's master set, not over a source group.
      Set<AssetValue> betas = analytics.computeImpliedBeta(riskModel_, benchmark_, benchmark_.getWorkspace().getMasterSet());
      for (AssetValue av : betas) {
        numericCompositionMap_.put(av.getAsset(), new Double(av.getValue()));
      }
    }
  }

  /**
   * Gets the price group.
   * @return The price Group used by this action
   */
  public Group getPriceGroup() {
    return priceGroup_;
  }

  /**
   * Mirrors removeDependencies. Unset references are skipped in both.
   */
  protected void addDependencies() {
    super.addDependencies();
    if (priceGroup_ != null)
      addDependencyOn(priceGroup_);
    if (riskModel_ != null)
      addDependencyOn(riskModel_);
    if (benchmark_ != null)
      addDependencyOn(benchmark_);
  }

  /**
   * Internal property get method
   */
  public Map<String, String> getProperties() {
    // Keys must match those accepted by setProperty. Unset references are left out, so a round
    // trip restores only those that were set.
    HashMap<String,String> map = new HashMap<String,String>();
    if (priceGroup_ != null)
      map.put("price-group-ref", priceGroup_.getIdentity());
    if (riskModel_ != null)
      map.put("riskmodel-ref", riskModel_.getIdentity());
    if (benchmark_ != null)
      map.put("benchmark-ref", benchmark_.getIdentity());
    return map;
  }

  public boolean isValid() {
    // A reference that is not set does not make the action invalid; only a set one that is invalid
    // does.
    return super.isValid() && (priceGroup_ == null || priceGroup_.isValid()) && (riskModel_ == null || riskModel_.isValid()) && (benchmark_ == null || benchmark_.isValid());
  }

  protected void removeDependencies() {
    super.removeDependencies();
    if (priceGroup_ != null)
      removeDependencyOn(priceGroup_);
    if (riskModel_ != null)
      removeDependencyOn(riskModel_);
    if (benchmark_ != null)
      removeDependencyOn(benchmark_);
  }

  /**
   * Sets the price Group to use in the beta computation.
   * @param priceGroup The price Group used in the action
   */
  public void setPriceGroup(Group priceGroup) {
    referenceCheck();
    // Unlike the benchmark and risk model, null is accepted here and clears the price group.
    if (priceGroup != null) {
      if (!priceGroup.isValid()) {
        throw new IllegalArgumentException("Price Group is invalid");
      }
      if (Group.isTextUnitGroup(priceGroup))
        throw new IllegalArgumentException("price Group can't be the Text Group");
      if (priceGroup.getUnit() != Unit.PRICE) {
        throw new IllegalArgumentException("Price Group Unit must be Price");
      }
      if (priceGroup instanceof InternalRef)
        throw new IllegalArgumentException("Can't use Price Group " + priceGroup.getIdentity());
    }
    if (isUsedByGroup()) {
      if (priceGroup_ != null)
        removeDependencyOn(priceGroup_);
      if (priceGroup != null)
        addDependencyOn(priceGroup);
    }
    priceGroup_ = priceGroup;
    notifyDynamicGroup();
  }

  public boolean setProperty(String prop, String value) {
    if ("price-group-ref".equalsIgnoreCase(prop)) {
      // Names are resolved through the workspace. The setter then applies its own checks to
      // whatever the lookup returns.
      setPriceGroup(getDynamicGroup().getWorkspace().getGroup(value));
      return true;
    }
    if ("riskmodel-ref".equalsIgnoreCase(prop)) {
      setRiskModel(getDynamicGroup().getWorkspace().getRiskModel(value));
      return true;
    }
    if ("benchmark-ref".equalsIgnoreCase(prop)) {
      setBenchmark(getDynamicGroup().getWorkspace().getGroup(value));
      return true;
    }
    return false;
  }

  public PredictedBetaAction makeCopy(DynamicGroup copyOwner, EmptyAction copyParent) {
    PredictedBetaAction newAction = new PredictedBetaAction(copyOwner);
    initCopy(newAction, copyParent);
    return newAction;
  }

  public LinkedHashSet<ReferencedElement> getReferencedElements() {
    return CollectionUtils.sanitizedLinkedHashSetOf(new ReferencedElement[]{benchmark_, priceGroup_, riskModel_});
  }

}
