/*
 * Defines a named workspace set of assets through an ActionSet, which records include and exclude
 * actions on assets, groups, other sets, metagroups and accounts and works out the resulting
 * members. Include and exclude calls check validity and reference state, reject internal elements
 * or circular dependencies where these apply, delegate to the ActionSet, then call fireUpdated,
 * which marks provider diffs inactive before the superclass update. Membership reads go to the
 * ActionSet; as a composition every member weighs 1.0, and iteration yields each asset with value
 * 1.0.
 */
package com.bravivex.portfolioprecision;

import com.bravivex.portfolioprecision.utils.CollectionUtils;
import com.bravivex.portfolioprecision.utils.ErrorMessageHandler;
import com.bravivex.portfolioprecision2.AssetSymbolSet;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.SortedSet;

public class AssetSet extends ReferencedElement implements SelectionSet,
    IAssetComposition, Iterable<AssetValue> {
  /**
   * Holds the actions and the derived members; set to null on destroy.
   */
  private ActionSet actionSet;

  public AssetSet(Workspace ws) {
    super(ws, ws.getUniqueElementName(Workspace.ElementType.SET), null, null);
    actionSet = new ActionSet(ws, this);
    ws.addWorkspaceElement(this);
  }

  public AssetSet(Workspace ws, String id, String desc, Date d) {
    super(ws, id, desc, d);
    actionSet = new ActionSet(ws, this);
    ws.addWorkspaceElement(this);
  }

  @Override
  public void reset() {
    validityCheck();
    referenceCheck();
    actionSet.reset();
    fireUpdated();
  }

  /**
   * destroyCheck runs before the ActionSet is torn down, and the ActionSet goes before the
   * superclass teardown.
   */
  public void destroy() {
    validityCheck();
    destroyCheck();
    actionSet.destroy();
    actionSet = null;
    super.destroy();
  }

  public boolean containsAsset(Asset a) {
    validityCheck();
    return actionSet.containsAsset(a);
  }

  public boolean containsAssets(Set<Asset> c) {
    validityCheck();
    return actionSet.containsAssets(c);
  }

  public boolean containsCompositeAssets() {
    validityCheck();
    return CompositeAsset.containsComposites(actionSet.getAssets());
  }

  public int getAssetCount() {
    validityCheck();
    return actionSet.getAssetCount();
  }

  public SortedSet<Asset> getAssets() {
    validityCheck();
    return actionSet.getAssets();
  }

  public String toString() {
    return getWorkspace().toString() + ":AssetSet:" + getIdentity();
  }

  public void includeAsset(Asset a) {
    validityCheck();
    referenceCheck();
    actionSet.includeAsset(a);
    fireUpdated();
  }

  public void excludeAsset(Asset a) {
    validityCheck();
    referenceCheck();
    actionSet.excludeAsset(a);
    fireUpdated();
  }

  void removeAssetReference(Asset a) {
    validityCheck();
    referenceCheck();
    actionSet.removeAssetReference(a);
    fireUpdated();
  }

  public void includeGroup(Group g) {
    // text unit groups cannot be included in an asset set
    if (Group.isTextUnitGroup(g)) {
      throw new IllegalStateException(ErrorMessageHandler.getIncludeCannotBeTextGroupError(g));
    }

    validityCheck();
    referenceCheck();
    // An internal group may be included only when it is the workspace's rebalancing round-lot
    // group; exclusion below allows no internal group at all.
    if (g instanceof InternalGroup &&
        g != g.getWorkspace().getRebalancingRoundLotGroup()) {
      throw new IllegalArgumentException("can't use group " + g.getIdentity());
    }
    circularDependencyCheck(g);
    actionSet.includeGroup(g);
    fireUpdated();
  }

  public void excludeGroup(Group g) {
    // text unit groups cannot be excluded from an asset set
    if (Group.isTextUnitGroup(g)) {
      throw new IllegalStateException(ErrorMessageHandler.getExcludeCannotBeTextGroupError(g));
    }

    validityCheck();
    referenceCheck();
    if (g instanceof InternalGroup) {
      throw new IllegalArgumentException("can't use group " + g.getIdentity());
    }

    circularDependencyCheck(g);
    actionSet.excludeGroup(g);
    fireUpdated();
  }

  public void includeAssetSet(AssetSet as) {
    validityCheck();
    referenceCheck();
    if (as instanceof InternalRef) {
      throw new IllegalArgumentException("can't use set " + as.getIdentity());
    }
    // A set cannot include itself or a set that depends on it, since its members would then depend
    // on themselves.
    if (as == this || hasDependent(as)) {
      throw new IllegalArgumentException("can't include set containg this set");
    }

    actionSet.includeAssetSet(as);
    fireUpdated();
  }

  public void excludeAssetSet(AssetSet as) {
    validityCheck();
    referenceCheck();
    if (as instanceof InternalRef) {
      throw new IllegalArgumentException("can't use set " + as.getIdentity());
    }
    if (as == this || hasDependent(as)) {
      throw new IllegalArgumentException("can't exclude set containg this set");
    }
    actionSet.excludeAssetSet(as);
    fireUpdated();
  }

  public void includeMetagroup(Metagroup mg) {
    validityCheck();
    referenceCheck();
    circularDependencyCheck(mg);
    actionSet.includeMetagroup(mg);
    fireUpdated();
  }

  public void excludeMetagroup(Metagroup mg) {
    validityCheck();
    referenceCheck();
    circularDependencyCheck(mg);
    actionSet.excludeMetagroup(mg);
    fireUpdated();
  }

  public void includeAccount(Account act) {
    validityCheck();
    referenceCheck();
    if (act instanceof InternalAccount) {
      throw new IllegalArgumentException("can't use internal account " +
          act.getIdentity());
    }
    circularDependencyCheck(act);
    actionSet.includeAccount(act);
    fireUpdated();
  }

  public void excludeAccount(Account act) {
    validityCheck();
    referenceCheck();
    if (act instanceof InternalAccount) {
      throw new IllegalArgumentException("can't use internal account " +
          act.getIdentity());
    }
    circularDependencyCheck(act);
    actionSet.excludeAccount(act);
    fireUpdated();
  }

  public void simplify() {
    validityCheck();
    referenceCheck();
    actionSet.simplify();
  }

  public List<ActionSet.Entry> getActionEntries() {
    validityCheck();
    return actionSet.getActionEntries();
  }

  AssetSymbolSet getAssetSymbolSet() {
    return actionSet.getAssetSymbolSet();
  }

  /**
   * Recomputes the members from the actions before the superclass update runs.
   */
  protected void updateElement() {
    actionSet.recalculateAssets();
    super.updateElement();
  }

  void setActionSet(ActionSet ac) {
    actionSet = ac;
  }

  /**
   * Every include or exclude passes through here, so provider diffs are marked inactive before the
   * superclass notification.
   */
  protected void fireUpdated() {
    setProviderActive(false); // cannot trust diffs
    super.fireUpdated();
  }

  /**
   * Iterator will iterate over all assets with an implied value of 1.
   */
  public Iterator<AssetValue> iterator() {
    return new AssetSetIterator(this);
  }

  @SuppressFBWarnings
  class AssetSetIterator implements Iterator<AssetValue> {
    Iterator<Asset> it_;

    AssetSetIterator(AssetSet g) {
      it_ = g.getAssets().iterator();
    }

    @Override
    public boolean hasNext() {
      return it_.hasNext();
    }

    @Override
    public AssetValue next() {
      Asset a = it_.next();
      return new AssetValue(a, 1.0);
    }

    /**
     * Fills a caller-supplied AssetValue instead of allocating a new one, and returns that same
     * object.
     */
    Object next(AssetValue av) {
      Asset a = it_.next();
      av.setAsset(a);
      av.setValue(1.0);
      return av;
    }

    @Override
    public void remove() {
      throw new UnsupportedOperationException("Remove is not allowed");
    }
  }

  private void circularDependencyCheck(WorkspaceElement we) {
    // hasDependent is true when the given element depends on this set, so adding it would form a
    // cycle.
    if (hasDependent(we)) {
      throw new IllegalArgumentException("" +
                                         "Circular dependency detected.  " +
                                         "Can't add " + we.getIdentity() + " to set " + getIdentity() +
                                         " because it depends on the set.");
    }
  }

  /**
   * Every asset in the set has weight 1.0; one not in the set has weight 0. The sum therefore
   * equals the count, e.g. 3 assets give 3.0.
   */
  public double getComposition(Asset asset) {
    return actionSet.containsAsset(asset) ? 1.0 : 0.0;
  }

  public double getCompositionSum() {
    return (double) actionSet.getAssetCount();
  }

  @Override
  public Unit getUnit() {
    return Unit.NUMBER;
  }

  @Override
  public LinkedHashSet<ReferencedElement> getReferencedElements() {
    return CollectionUtils.sanitizedLinkedHashSetOf(ActionSet.getReferencedElements(actionSet.getActionEntries()));
  }

}
