package com.bravivex.portfolioprecision;

import com.bravivex.portfolioprecision.utils.ErrorMessageHandler;
import com.bravivex.portfolioprecision2.AssetSymbolGroup;
import com.bravivex.utilities.txt.StringUtils;

import java.util.Date;
import java.util.Set;

/** The group of assets which defines a riskfactor
 */
public class RiskfactorGroup extends Group {
	
  private FactorRiskModel riskmodel = null ;
	/**
	 * Exposures are fetched lazily from the risk model and cached here. Null means they are not
	 * loaded yet or were reset.
	 */
	private AssetSymbolGroup exposures_ = null ;  
	private int index ;
	/**
	 * This stays true until destroyRiskfactor(). isEditable() negates it, so a live factor is
	 * never editable.
	 */
	private boolean isReferenced = true;
	private String factorType_;

  /** You create a riskfactor group as part of a factor risk model
   */
  RiskfactorGroup(FactorRiskModel frm, String id, String desc, Date d, int i, Set<Asset> assets, String factorType) {
    super(frm.getWorkspace(), id, desc, d, Unit.NUMBER, assets);
	riskmodel = frm ;
    index = i;
    factorType_ = factorType;
    setLevelName(StringUtils.removePrefixBeforeCharacter(factorType_, '.'));
  }
	
  /** returns the factor risk model this riskfactor group belongs to
   * @return corresponding factor risk model
   */
  public FactorRiskModel getFactorRiskModel() {
	validityCheck();
    return riskmodel ;
  }

  public String getFactorType() {
    return factorType_;
  }
	
  /* A riskfactor group cannot be converted to a currency group. */
  @Override
  AssetSymbolGroup getCurrencyAssetSymbolGroup(Group prices, double referenceSize) {
    // Text price groups are rejected first to give a specific message. Any other input still
    // throws.
    if (Group.isTextUnitGroup(prices)) {
      throw new IllegalStateException(ErrorMessageHandler.getPricesCannotBeTextGroupError(prices));
    }
    throw new IllegalArgumentException("Can't convert RiskfactorGroup to CURRENCY");
  }

  /** @return the exposure to the factor for the given asset.
   */
  @Override
  public double getComposition(Asset a) {
    validityCheck();
    return getAssetSymbolGroup().get(a.getAssetSymbol());
  }

  /**
   * Get the underlying asset symbol group containing its composition
   */
  @Override
  AssetSymbolGroup getAssetSymbolGroup() {
    updateExposures() ;
    return exposures_ ;
  }
  
  /** if the factor has an instantiated exposure vector, this method changes it
   *  @param a an asset in context of this risk model
   *  @param d new exposure towards 'this' risk factor
   */
  void updateExposuresIfExists(Asset a, double d) {
    // Nothing happens when exposures are not loaded, because the next load fetches current values
    // from the risk model.
    if (exposures_ != null)
      exposures_.put(a.getAssetSymbol(), d);
  }

  /** The safe call to calculate composition sum from the exposures and getAssets()
   */
  @Override
  public double getCompositionSum() {
    validityCheck();
    AssetSymbolGroup asg = getAssetSymbolGroup();
    double sum = 0;
    // Only assets returned by getAssets() are summed, not every symbol in the exposure vector.
    for (Asset a : getAssets())
      sum += asg.get(a.getAssetSymbol());
    return sum;
  }

  /** only collects the date from the relative riskmodel.
   *  @return risk model's date
   */
  @Override
  public Date getDate() {
    validityCheck();
    return riskmodel.getDate();
  }

  /** only adds the DependentElement to its belonging riskmodel
   * @param we adds a reference from a depending element to the referenced element
   */
  @Override
  protected void addDependent(WorkspaceElement we) {
    // Dependents and references are kept on the owning risk model, so they fail once riskmodel is
    // null after destruction.
    riskmodel.addDependent(we);
  }

  /* Only legal if previously added */
  @Override
  protected void removeDependent(WorkspaceElement we) {
    riskmodel.removeDependent(we);
  }
  
  @Override
  public boolean isEditable() {
    validityCheck();
    return !isReferenced;
  }

  /** @return whether this riskfactor is still referenced by its riskmodel
   */
  @Override
  public boolean isReferenced() {
    validityCheck();
    return isReferenced;
  }
  
  /** Removing all references is delegated to the corresponding risk model.
   */
  @Override
  void removeAllReferences() {  
    riskmodel.removeAllReferences();
  }
  
  @Override
  public void setUnit(Unit unit) { 
    throw new UnsupportedOperationException("object doesn't allow changes") ; 
  }
  
  @Override
  public void setComposition(Asset a, double d) { 
    throw new UnsupportedOperationException("object doesn't allow changes") ; 
  }
  
  @Override
  public void removeComposition(Asset a) {
	throw new UnsupportedOperationException("object doesn't allow changes") ; 
  }
  
  @Override
  public void setIdentity(String id) { 
    throw new UnsupportedOperationException("object doesn't allow changes") ; 
  }
  
  @Override
  public void setDescription(String desc) { 
    throw new UnsupportedOperationException("object doesn't allow changes") ;
  }
  
  @Override
  public void setDate(Date date) { 
    throw new UnsupportedOperationException("object doesn't allow changes") ; 
  }
	
  /** Destroying a riskfactor is through destroy() on the riskmodel, hence should not be called alone.
   */
  @Override
  public void destroy() {
    throw new UnsupportedOperationException("object must be destroyed through riskmodel") ;
  }

  void destroyRiskfactor() {
    isReferenced = false;
    // Exposures are released and the group is destroyed before riskmodel is cleared.
    resetExposures(); 
    super.destroy();
    riskmodel = null ;
  }
  
  int getFactorIndex() {
    return index;
  }
	
  void resetExposures() {
    if (exposures_ != null)
      exposures_.release();
    exposures_ = null;
  }

  // Lazily fetches the exposures from the risk model
  private void updateExposures() {
    if (exposures_ == null) {
      // For a shifted risk model this call first rebuilds the model if it was marked modified.
      exposures_ = riskmodel.getFactor(this);
    }
  }
  
  /** Reference counting of this riskfactor is delegated to the corresponding riskmodel's reference counter.
   */
  @Override
  protected void addReference() {
    riskmodel.addReference();
  }
  
  @Override
  protected void removeReference() {
    riskmodel.removeReference();
  }
}
