/*
 * Keeps an element tied to the SubElementSet passed to its constructor: it registers itself there
 * on construction, reaches its workspace, validity and reference checks through that set's parent,
 * and leaves the set on destroy. It also keeps its own counts of references to the workspace's
 * rebalancing elements. addReference and removeReference adjust both the referenced element and
 * that local count, and the hasRebalancing queries read the local count.
 */
package com.bravivex.portfolioprecision;

import com.google.common.collect.Maps;

import java.util.Map;

/**
 * An element belonging to a SubElementSet of a parent element.
 * 
 * The subElement inherits from IdentifiableObject, not WorkspaceElement;
 * its workspace is taken from the parent of its set.
 ****************************************************************************/
public abstract class SubElement extends IdentifiableObject {

  private final SubElementSet<SubElement> subElements;
  
  //Map of the internal rebalancing elements and their refCount. Updated by addReference/removeReference and read by the hasRebalancing methods
  private final Map<WorkspaceElement, Integer> internalRebalancingRefCountMap_;

  protected SubElement(final SubElementSet<? extends SubElement> ses, final String id,
                       final String desc) {
    super(id, desc);
    // addSubElement needs the set's parent to be valid and to pass referenceCheck, and it throws
    // IllegalArgumentException if the set already holds this identifier, so a failed registration
    // aborts construction.
    this.subElements = (SubElementSet<SubElement>)ses;
    this.subElements.addSubElement(this);
    // Runs after registration, because getWorkspace reaches the workspace through the set's
    // parent.
    internalRebalancingRefCountMap_ = initInternalRebalancingRefCountMap();
  }

  // Create a list of all the different types of rebalancing models/group that we can check usage of.
  private Map<WorkspaceElement, Integer> initInternalRebalancingRefCountMap() {
    // Keys are the rebalancing elements the workspace returns at construction time, each starting
    // at zero; if two getters return the same element, the HashMap gives them one shared count.
    Map<WorkspaceElement, Integer> refCountMap = Maps.newHashMap();
    final Workspace ws = getWorkspace();
    refCountMap.put(ws.getRebalancingAlphaGroup(), 0);
    refCountMap.put(ws.getRebalancingBetaGroup(), 0);
    refCountMap.put(ws.getRebalancingBenchmark(), 0);
    refCountMap.put(ws.getRebalancingPriceGroup(), 0);
    refCountMap.put(ws.getRebalancingRoundLotGroup(), 0);
    refCountMap.put(ws.getRebalancingTransactionCostModel(), 0);
    refCountMap.put(ws.getRebalancingRiskModel(), 0);
    refCountMap.put(ws.getRebalancingSectorsMetagroup(), 0);
    refCountMap.put(ws.getRebalancingCountryMetagroup(), 0);
    refCountMap.put(ws.getRebalancingIndustryMetagroup(), 0);
    refCountMap.put(ws.getRebalancingCurrencyMetagroup(), 0);
    refCountMap.put(ws.getRebalancingStyleMetagroup(), 0);
    refCountMap.put(ws.getRebalancingLocalMetagroup(), 0);
    refCountMap.put(ws.getRebalancingMarketMetagroup(), 0);
    return refCountMap;
  }

  @Override
  public void setIdentity(String id) {
    referenceCheck();
    final String oldId = super.getIdentity();
    // Returning early keeps an unchanged id from failing the uniqueness check against this
    // element's own entry.
    if (oldId.equals(id)) { return; }
    if (!subElements.isUniqueIdentifier(id)) { throw new IllegalArgumentException("Non-unique identifier " + id); }
    super.setIdentity(id);
    // Must follow super.setIdentity, since the set removes the entry under oldId and stores it
    // again under the identity the element reports now.
    subElements.updateIdentifier(oldId);
  }

  protected void addReference(ReferencedElement re) {
    re.addReference();
    updateReferenceCount(re, 1);
  }

  protected void removeReference(ReferencedElement re) {
    re.removeReference();
    updateReferenceCount(re, -1);
  }

  /**
   * Only elements already in the map are counted locally; any other element still has its own
   * count changed by the caller. For example, adding the rebalancing alpha group twice and
   * removing it once leaves 1, so hasRebalancingAlphas returns true.
   */
  private void updateReferenceCount(ReferencedElement re, int adjustBy) {
    final Integer value = internalRebalancingRefCountMap_.get(re);
    if (value != null) {
      internalRebalancingRefCountMap_.put(re, value + adjustBy);
    }
  }

  protected ReferencedElement getParent() {
    validityCheck();
    return subElements.getParent();
  }

  protected Workspace getWorkspace() {
    return subElements.getParent().getWorkspace();
  }

  /**
   * Fails once the owning set has been destroyed (its parent is null), and otherwise defers to the
   * parent's own check.
   */
  public void validityCheck() {
    if (subElements.getParent() == null) { throw new IllegalStateException("subelement is invalid"); }
    subElements.getParent().validityCheck();
  }

  protected void referenceCheck() {
    this.validityCheck();
    subElements.getParent().referenceCheck();
  }
  
  /**
   * The set removes this element only if the entry under its identifier is this same instance, and
   * the set's parent must pass referenceCheck first.
   */
  protected void destroy(){
	  subElements.removeSubElement(this);
  }

  // For use by descendant classes.
  protected static WorkspaceElement getParent(SubElement se) {
    return se.getParent();
  }

  /**
   * Checks another element, not this one: it must be valid and in the same workspace as this
   * element's set.
   */
  protected void validityCheck(WorkspaceElement e) {
    if (!e.isValid()) { throw new IllegalStateException(e + " element is invalid"); }
    if (e.getWorkspace() != subElements.getWorkspace())
      throw new IllegalStateException(e + " and subelement are not in same workspace");
  }

  // Begin public APIs for checking usage internally of models in rebalancing
  public boolean hasRebalancingAlphas() {
    return hasReference(getWorkspace().getRebalancingAlphaGroup());
  }

  public boolean hasRebalancingBetas() {
    return hasReference(getWorkspace().getRebalancingBetaGroup());
  }

  public boolean hasRebalancingBechmark() {
    return hasReference(getWorkspace().getRebalancingBenchmark());
  }

  public boolean hasRebalancingPrices() {
    return hasReference(getWorkspace().getRebalancingPriceGroup());
  }

  public boolean hasRebalancingRoundLots() {
    return hasReference(getWorkspace().getRebalancingRoundLotGroup());
  }

  public boolean hasRebalancingTransactionCostModel() {
    return hasReference(getWorkspace().getRebalancingTransactionCostModel());
  }

  public boolean hasRebalancingRiskModel() {
    return hasReference(getWorkspace().getRebalancingRiskModel());
  }

  public boolean hasRebalancingSectors() {
    return hasReference(getWorkspace().getRebalancingSectorsMetagroup());
  }

  public boolean hasRebalancingIndustry() {
    return hasReference(getWorkspace().getRebalancingIndustryMetagroup());
  }

  public boolean hasRebalancingCountry() {
    return hasReference(getWorkspace().getRebalancingCountryMetagroup());
  }

  public boolean hasRebalancingCurrency() {
    return hasReference(getWorkspace().getRebalancingCurrencyMetagroup());
  }

  public boolean hasRebalancingStyle() {
    return hasReference(getWorkspace().getRebalancingStyleMetagroup());
  }

  public boolean hasRebalancingLocal() {
    return hasReference(getWorkspace().getRebalancingLocalMetagroup());
  }

  public boolean hasRebalancingMarket() {
    return hasReference(getWorkspace().getRebalancingMarketMetagroup());
  }

  private boolean hasReference(ReferencedElement re) {
    // Looks up the element the workspace returns now, using the map's key equality, and returns
    // true for any count other than zero.
    return internalRebalancingRefCountMap_.get(re) != 0;
  }
}
