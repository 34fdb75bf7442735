/*
 * Holds uncertainty values for groups, metagroups and single assets plus a default, or else a risk
 * model, and resolves them into one uncertainty per asset symbol. stateCheck fixes the mode on the
 * first setter call: either alpha mode (values and unit) or risk-model mode, and only reset clears
 * the mode. Every setter nulls the resolved map, and resolveValues rebuilds it lazily the next
 * time getUncertainty, getRiskModel or simplify runs. Groups, metagroups and the risk model
 * register this object as a dependent, and updateElement rebuilds the coverage weights when they
 * change.
 */
package com.bravivex.portfolioprecision;

import com.bravivex.portfolioprecision.utils.ErrorMessageHandler;
import com.bravivex.portfolioprecision2.AssetSymbol;
import com.bravivex.portfolioprecision2.AssetSymbolGroup;

import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

public class AlphaUncertaintyModel extends ReferencedElement {
  /**
   * Mode codes stored in state_; the value 0 means no mode has been chosen yet.
   */
  private static final int RISKMODEL = 1;
  private static final int ALPHA = 2;
  private LinkedHashMap<Group,Double> groupMap_;
  private LinkedHashMap<Metagroup,Double> metagroupMap_;
  private LinkedHashMap<Asset,Double> assetMap_;
  private double defaultUncertainty_;
  private Unit unit_;
  private RiskModel riskModel_;
  /**
   * The resolved uncertainty for each symbol. A null value means the map is stale, and
   * resolveValues then rebuilds it.
   */
  private AssetSymbolGroup resolvedCertainties_;
  /**
   * The cumulative coverage weight of each symbol, summed over all registered groups and
   * metagroups; addAssetSymbolgroup keeps each weight at or below 1.
   */
  private AssetSymbolGroup asg_;
  /**
   * The assets that got a value from a group, a metagroup or a direct setting during the last
   * resolve; workspace assets not in this set receive the default.
   */
  private TreeSet<Asset> myassets_;
  private int state_;
  
  
  public AlphaUncertaintyModel(Workspace ws, String id, String desc, Date d, 
                               Unit u) {
    super(ws, id, desc, d);
    if (u != Unit.NUMBER && u != Unit.PERCENT) {
      throw new IllegalArgumentException("invalid unit for AlphaUncertaintyModel");
    }
    asg_ = new AssetSymbolGroup();
    defaultUncertainty_ = 0.0;
    unit_ = u;
    assetMap_ = new LinkedHashMap<Asset,Double>();
    groupMap_ = new LinkedHashMap<Group,Double>();
    metagroupMap_ = new LinkedHashMap<Metagroup,Double>();
    resolvedCertainties_ = null;
    ws.addWorkspaceElement(this);
    state_ = 0;
  }

  public AlphaUncertaintyModel(Workspace ws, Unit u) {
    this(ws, ws.getUniqueElementName(Workspace.ElementType.ALPHAUNCERTAINTYMODEL), null, null, u);
  }

  /**
   * Builds a candidate sum, asg_ plus groupasg (or minus it when add is false), and commits it
   * only if no weight exceeds 1 beyond Unit's zero tolerance. For example, two groups that each
   * give a symbol weight 0.6 sum to 1.2, so the call throws and asg_ stays unchanged.
   */
  private void addAssetSymbolgroup(AssetSymbolGroup groupasg, boolean add) {
    AssetSymbolGroup asgnew = new AssetSymbolGroup();
    asgnew.addTo(asg_, 1.0);
    asgnew.addTo(groupasg, add ? 1.0 : -1.0);
    for (AssetSymbolGroup.Entry ae : asgnew) {
      if (ae.weight > 1.0 && Unit.isNotZero(ae.weight - 1.0)) {
        throw new IllegalArgumentException("Cumulative weight for Asset " + ae.symbol.getID() + " should be <= 1");        
      }
    }
    asg_ = asgnew;
}
  public void destroy() {
    destroyCheck();
    reset();
    super.destroy();
  }
  
  public Set<Asset> getAssets() { 
    return Collections.unmodifiableSet(assetMap_.keySet()); 
  }
  /**
   * Returns -1.0 for an asset with no direct value; the setters reject negative values, so this
   * cannot be confused with a real uncertainty.
   */
  public double getAssetUncertainty(Asset asset) {
    validityCheck();
    Double d = assetMap_.get(asset);
    return d == null ? -1.0 : d.doubleValue();
  }
  public double getDefaultUncertainty() {
    validityCheck();
    return defaultUncertainty_;
  }
  public Set<Group> getGroups() {
    validityCheck();
    return Collections.unmodifiableSet(groupMap_.keySet());
  }
  public double getGroupUncertainty(Group group) {
  	if (Group.isTextUnitGroup(group))
  	{
  		throw new IllegalStateException(ErrorMessageHandler
  				.getUncertaintyCannotBeTextGroupError(group));
  	}
    validityCheck();
    Double d = groupMap_.get(group);
    return d == null ? -1.0 : d.doubleValue();
  }
  public Set<Metagroup> getMetagroups() {
    validityCheck();
    return Collections.unmodifiableSet(metagroupMap_.keySet());
  }
  public double getMetagroupUncertainty(Metagroup metagroup) {
    validityCheck();
    Double d = metagroupMap_.get(metagroup);
    return d == null ? -1.0 : d.doubleValue();
  }

  public RiskModel getRiskModel() {
    return riskModel_;
  }

  /**
   * If the object is not in risk-model mode, or no risk model is set, this builds a factor model
   * in which every asset has zero exposures and its resolved uncertainty as specific risk.
   * Otherwise it converts the stored risk model by its concrete type.
   */
  com.bravivex.portfolioprecision2.RiskModel getRiskModel(AssetSymbolGroup alphaGroup, String frmId) {
    if (state_ != RISKMODEL || riskModel_ == null) {
      this.resolveValues();
      com.bravivex.portfolioprecision2.FactorRiskModel rm =
          new com.bravivex.portfolioprecision2.FactorRiskModel(getEnvironment(), frmId, 0);
      AssetSymbolGroup spRisks;
      // Under PERCENT, each uncertainty is scaled by the asset's alpha. For example, an
      // uncertainty of 20 with an alpha of 0.05 gives 20 * 0.05 / 100 = 0.01.
      if (unit_ != Unit.NUMBER) {
        spRisks = new AssetSymbolGroup();
        AssetSymbolGroup.Iterator iterator = resolvedCertainties_.iterator();
        AssetSymbolGroup.Iterator iterator1 = alphaGroup.iterator();
        boolean mv1 = true;
        boolean mv2 = true;
        AssetSymbolGroup.Entry ae1 = null;
        AssetSymbolGroup.Entry ae2 = null;
        // This is a merge join by symbol ID, which assumes both groups iterate in ascending ID
        // order. The side with the smaller ID moves ahead while the other keeps its current entry,
        // and the mv flags keep a held entry in play after its iterator runs out. A symbol that
        // appears on only one side gets no entry in spRisks.
        while ((iterator.hasNext() || !mv1) && (iterator1.hasNext() || !mv2)) {
          if (mv1) ae1 = iterator.next();
          if (mv2) ae2 = iterator1.next();
          int compare = ae1.symbol.getID().compareTo(ae2.symbol.getID());
          if (compare < 0) {
                  mv1 = true; 
                  mv2 = false;
          } else if (compare > 0) {
                  mv1 = false;
                  mv2 = true;
          } else {
                  spRisks.put(ae1.symbol, ae1.weight * ae2.weight / 100.0);
                  mv1 = true; 
                  mv2 = true;
          }
        }
      } else {
        spRisks = resolvedCertainties_;
      }
      // Every non-composite workspace asset is added with zero exposures, and the absolute value
      // of its resolved uncertainty becomes its specific risk.
      for (Asset a : this.getWorkspace().getAssets()) {
        if (a instanceof CompositeAsset) continue;
        AssetSymbol as = a.getAssetSymbol();
        rm.addAsset(as, 0.0, 0.0, 0.0);
        rm.setSpecificRisk(as, Math.abs(spRisks.get(as)));
      }
      return rm;
    } else {
      return (riskModel_ instanceof FactorRiskModel) ? getFactorRiskModel((FactorRiskModel) riskModel_) :
                                                       getDenseRiskModel((DenseRiskModel) riskModel_);
    }
  }
  public double getUncertainty(Asset asset) {
    validityCheck();
    this.resolveValues();
    return resolvedCertainties_.get(asset.getAssetSymbol());
  }
  public Unit getUnit() {
    validityCheck();
    return unit_;
  }
  /**
   * Removes this object from its groups', metagroups' and risk model's dependents, then returns to
   * the state of a new object, except that the unit becomes NUMBER even if PERCENT was given at
   * construction.
   */
  public void reset() {
    referenceCheck();
    for (Group o : groupMap_.keySet()) {
    	o.removeDependent(this);
    }
    groupMap_.clear();
    for (Metagroup mg : metagroupMap_.keySet()) {
      mg.removeDependent(this);
    }
    metagroupMap_.clear();
    assetMap_.clear();
    asg_ = new AssetSymbolGroup();
    resolvedCertainties_ = null;
    myassets_ = null;
    if (riskModel_ != null) {
      riskModel_.removeDependent(this);
      riskModel_ = null;
    }
    defaultUncertainty_ = 0.0;
    unit_ = Unit.NUMBER;
    state_ = 0;
    this.setProviderActive(false);
  }
  /**
   * Applies the sources in rising precedence. Group and metagroup values are added in proportion
   * to each symbol's membership weight, and the default fills the share left uncovered, (1 -
   * weight). Direct asset values then overwrite those sums. For example, a symbol with weight 0.6
   * in a group at 0.1 and a default of 0.05 gets 0.6*0.1 + 0.4*0.05 = 0.08.
   */
  private void resolveValues() {
    if (resolvedCertainties_ != null) return;
    myassets_ = new TreeSet<Asset>();
    resolvedCertainties_ = new AssetSymbolGroup();
    for (Map.Entry<Group,Double> me : groupMap_.entrySet()) {
    	Group g = me.getKey();
      double uncer = me.getValue().doubleValue();
      resolvedCertainties_.addTo(g.getAssetSymbolGroup(), uncer);
      myassets_.addAll(g.getAssets());
    }
    for (Map.Entry<Metagroup,Double> me : metagroupMap_.entrySet()) {
      Metagroup mg = me.getKey();
      double uncer = me.getValue().doubleValue();
      resolvedCertainties_.addTo(mg.getAssetSymbolGroup(), uncer);
      myassets_.addAll(mg.getAssets());
    }
    for (Iterator<AssetSymbolGroup.Entry> iterator = asg_.iterator(); iterator.hasNext(); ) {
      AssetSymbolGroup.Entry remain = iterator.next();
      resolvedCertainties_.addTo(remain.symbol, (1.0 - remain.weight) * defaultUncertainty_);
    }
    for (Map.Entry<Asset,Double> me : assetMap_.entrySet()) {
  	  Asset as = me.getKey();
  	  double uncer = Math.abs(me.getValue().doubleValue());
  	  resolvedCertainties_.put(as.getAssetSymbol(), uncer);
  	  myassets_.add(as);
    }
    // Workspace assets that no source touched get the absolute default. Composite assets end at 0
    // whatever came before, because this put runs last.
    for (Asset a : this.getWorkspace().getAssets()) {
  	  if (!myassets_.contains(a)) 
  		resolvedCertainties_.put(a.getAssetSymbol(), Math.abs(defaultUncertainty_));
  	  if (a instanceof CompositeAsset) resolvedCertainties_.put(a.getAssetSymbol(), 0.0);
    }
  }
  
  /**
   * Enters alpha mode on first use and throws IllegalStateException if risk-model mode is active.
   */
  public void setAssetUncertainty(Asset asset, double uncertainty) {
    referenceCheck();
    stateCheck(ALPHA);
    if (asset instanceof CompositeAsset) {
      throw new IllegalArgumentException("Can't set uncertainty for Composite Asset " + asset.getIdentity());
    }
    if (uncertainty < 0.0) throw new IllegalArgumentException("Uncertainty must be a positive number");
    // At resolve time this value replaces any group or metagroup contribution for the asset.
    assetMap_.put(asset, new Double(uncertainty));
    resolvedCertainties_ = null;
    this.setProviderActive(false);
  }

  public void setDefaultUncertainty(double uncertainty) {
    referenceCheck();
    stateCheck(ALPHA);
    defaultUncertainty_ = uncertainty;
    resolvedCertainties_ = null;
    this.setProviderActive(false);
  }
  
  public void setGroupUncertainty(Group group, double uncertainty) {
	if (Group.isTextUnitGroup(group))
	{
		throw new IllegalStateException(ErrorMessageHandler
				.getUncertaintyCannotBeTextGroupError(group));
	}
    referenceCheck();
    stateCheck(ALPHA);
    if (group instanceof InternalRef) {
      throw new IllegalArgumentException("Can't use group " + group.getIdentity());
    }
    group.validityCheck();
    if (uncertainty < 0.0) throw new IllegalArgumentException("Uncertainty must be a positive number");
    // The coverage check and the dependent registration run only the first time a group is added.
    // A repeat call only replaces the value, so the group's weights are never counted twice.
    if (!groupMap_.containsKey(group)) {
      addAssetSymbolgroup(group.getAssetSymbolGroup(), true);
      group.addDependent(this);
    }
    groupMap_.put(group, new Double(uncertainty));
    resolvedCertainties_ = null;
    this.setProviderActive(false);
  }
  
  public void setMetagroupUncertainty(Metagroup metagroup, double uncertainty) {
    referenceCheck();
    stateCheck(ALPHA);
    if (metagroup instanceof InternalRef) {
      throw new IllegalArgumentException("can't use meta group " + metagroup.getIdentity());
    }
    metagroup.validityCheck();
    if (uncertainty < 0.0) throw new IllegalArgumentException("Uncertainty must be a positive number");
    if (!metagroupMap_.containsKey(metagroup)) {
      addAssetSymbolgroup(metagroup.getAssetSymbolGroup(), true);
      metagroup.addDependent(this);
    }
    metagroupMap_.put(metagroup, new Double(uncertainty));
    resolvedCertainties_ = null;
    this.setProviderActive(false);
  }
  
  /**
   * Enters risk-model mode and forces the unit to NUMBER. A null argument is accepted and only
   * unregisters the previous model.
   */
  public void setRiskModel(RiskModel riskModel) {
    referenceCheck();
    stateCheck(RISKMODEL);
    if (riskModel instanceof InternalRef) {
      throw new IllegalArgumentException("can't use risk model " + riskModel.getIdentity());
    }
    if (riskModel_ != null) {
      riskModel_.removeDependent(this);
    }
    if (riskModel != null) {
      riskModel.addDependent(this); 
    }
    riskModel_ = riskModel;
    unit_ = Unit.NUMBER;
    this.setProviderActive(false);
  }
  
  public void setUnit(Unit unit) {
    stateCheck(ALPHA);
    referenceCheck();
    if (unit != Unit.NUMBER && unit != Unit.PERCENT) {
      throw new IllegalArgumentException("invalid unit for AlphaUncertaintyModel");
    }
    unit_ = unit;
    this.setProviderActive(false);
  }
  
  /**
   * Turns group, metagroup and default contributions into direct asset values for every asset
   * covered in the last resolve, then resets and restores the default and unit. Because reset
   * clears the mode, stateCheck enters alpha mode again. Uncovered assets keep falling back to the
   * default.
   */
  public void simplify() {
    referenceCheck();
    stateCheck(ALPHA);
    this.resolveValues();
    LinkedHashMap<Asset,Double> asMap = new LinkedHashMap<Asset,Double>();
    for (Asset a : myassets_) {
  	 asMap.put(a, resolvedCertainties_.get(a.getAssetSymbol()));
    }
    double du = defaultUncertainty_;
    Unit u = unit_;
    this.reset();
    this.stateCheck(ALPHA);
    assetMap_ = asMap;
    defaultUncertainty_ = du;
    unit_ = u;
    this.setProviderActive(false);
  }
  
  /**
   * Accepts the requested mode when no mode is set or when it matches the current one, and records
   * it. For example, after setRiskModel, setDefaultUncertainty throws until reset is called.
   */
  private void stateCheck(int state) {
    if (state_ != state && state_ != 0) throw new IllegalStateException("Reset object before performing this operation");
    state_ = state;
  }
  

  public String toString() {
    validityCheck();
    return this.getWorkspace().toString() + ":AlphaUncertaintyModel:" + this.getIdentity();
  }
  
  /**
   * In alpha mode, rebuilds the coverage weights from scratch from the current group contents. A
   * group or metagroup whose addition now breaks the at-most-1 rule is removed from its map, and
   * the resolved cache is cleared before the parent update runs.
   */
  protected void updateElement() {
	if (state_ == ALPHA) {
	  asg_ = new AssetSymbolGroup();
	  boolean changed = false;
	  for (Iterator<Group> it = groupMap_.keySet().iterator(); it.hasNext(); ) {
	    Group g = it.next();
		try {
		  addAssetSymbolgroup(g.getAssetSymbolGroup(), true);
		} catch (Exception e) {
		  it.remove();
		  changed = true;
	    }
	  }
	  for (Iterator<Metagroup> itmg = metagroupMap_.keySet().iterator(); itmg.hasNext(); ) {
		Metagroup mg = itmg.next();
        try {
          addAssetSymbolgroup(mg.getAssetSymbolGroup(), true);
        } catch (Exception e) {
          itmg.remove();
          changed = true;
        }
	  }
	  resolvedCertainties_ = null;
	}
	super.updateElement();
  }
}
