/*
 * Keeps an ordered history of include and exclude actions on Assets and on referenced collections
 * (Group, AssetSet, Metagroup, Account), together with a sorted asset set that shows the result of
 * applying those actions in order. The objects and actions lists run in parallel by index. Each
 * mutator appends to both lists, updates the asset set at once and clears the proxy's provider
 * flag. When a referenced collection is added, the proxy is registered as its dependent, and reset
 * removes that registration. recalculateAssets replays the whole history from scratch, so a later
 * action overrides an earlier one.
 */
package com.bravivex.portfolioprecision;

import com.bravivex.portfolioprecision.utils.CollectionUtils;
import com.bravivex.portfolioprecision.utils.ErrorMessageHandler;
import com.bravivex.portfolioprecision2.AssetSymbolSet;
import com.google.common.base.Function;
import com.google.common.collect.Collections2;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

/** 
 * explicit selection of a set of Assets for inclusion or exclusion in a portfolio selection.
 * 
 * ActionSet provides direct control over selection. The selection can be built using includes and
 * excludes of individual Assets as well as any inclusions and exclusions provided by other 
 * collections, such as a Group.
 */
@SuppressWarnings("deprecation")
public class ActionSet implements SelectionSet, UniqueAssetCollection {
  /**
   * These markers are compared by identity: Entry.isInclude uses ==, so only this exact object
   * counts as an include, and any other value stored in actions reads as an exclude.
   */
  static final public Object INCLUDE = new Object();
  static final public Object EXCLUDE = new Object();
  /**
   * Runs parallel to actions: objects.get(i) is paired with actions.get(i), so every add or remove
   * must change both lists at the same index.
   */
  private List<WorkspaceElement> objects = null;
  private List<Object> actions = null;
  /**
   * Holds the outcome of applying the history in order; because it is a TreeSet, getAssets returns
   * the assets sorted by their natural ordering.
   */
  private SortedSet<Asset> assets = null;
  private Workspace workspace = null;		// if valid, then this is set.
  /**
   * This element is registered as a dependent of each referenced collection and has its provider
   * flag cleared after each change; it must be non-null because reset dereferences it.
   */
  private WorkspaceElement proxy_ = null;
  /**
   * A reusable cache that getAssetSymbolSet creates and refills, and that reset releases.
   */
  private AssetSymbolSet ass_ = null;

  public ActionSet(Workspace ws, WorkspaceElement we) {
	workspace = ws;
	objects = new ArrayList<WorkspaceElement>();
	actions = new ArrayList<Object>();
	assets = new TreeSet<Asset>();
	proxy_ = we;
  }
  
  public static class Entry {
	private WorkspaceElement element;
	private Object action;
	
	public Entry(WorkspaceElement e, Object a) {
	  element = e;
	  action = a;
	}
	
	public WorkspaceElement getElement() { return element; }
	public boolean isInclude() { return action == INCLUDE; }
  }
  
  /**
   * Replaces the history with one include per asset in s; reset runs first so that the proxy is no
   * longer registered as a dependent of the collections being dropped.
   */
  private void rebuildAssetSet(Set<Asset> s) {
	reset();
	for (Asset a: s) {
	  objects.add(a);
	  actions.add(INCLUDE);
	  assets.add(a);
	}
  }
  
  /**
   * Replays the history in order. For example, including group G and then excluding asset A gives
   * G's assets minus A, while the reverse order keeps A if G holds it. Every non-Asset element was
   * added through a mutator that takes a UniqueAssetCollection, so the cast holds.
   */
  public void recalculateAssets() {
	assets.clear();
	for (Entry ae : getActionEntries()) {
	  if (ae.element instanceof Asset) {
		if (ae.isInclude()) {
		  assets.add((Asset) ae.element);
		} else {
		  assets.remove(ae.element);
		}
	  } else {
		modifyAssets((UniqueAssetCollection) ae.element, ae.isInclude());
	  }
	}
  }
  
  public void reset() {
	// Removes the proxy's dependent registration from each referenced collection before the
	// history is cleared.
	boolean bDebug = workspace.getLogger().isDebugEnabled();
	for (WorkspaceElement o : objects) {
	  if (o instanceof ReferencedElement) {
	    ReferencedElement re = (ReferencedElement) o;
	    if (bDebug) {
	  	  workspace.getLogger().debug("De-referencing ActionSet element: " + re.getIdentity());
	    }
	    re.removeDependent(proxy_);
	  }
	}
	objects.clear();
	actions.clear();
	assets.clear();
    if (ass_ != null) ass_.release();
    ass_ = null;
    proxy_.setProviderActive(false);
  }
  
  /**
   * After this call isValid returns false and the history lists are gone, so the instance cannot
   * be reused.
   */
  public void destroy() {
	reset();
	objects = null;
	actions = null;
	workspace = null;
  }
  
  public boolean isValid() { return workspace != null; }

  public boolean containsAsset(Asset a) {
	return assets.contains(a);
  }
  
  public boolean containsAssets(Set<Asset> c) {
    return assets.containsAll(c);
  }

  public boolean containsCompositeAssets() {
	return CompositeAsset.containsComposites(assets);
  }
  
  public int getAssetCount() { return assets.size(); }
  public SortedSet<Asset> getAssets() { return Collections.unmodifiableSortedSet(assets); }
  public Workspace getWorkspace() { return workspace; }
  public String toString() { return this.getClass().getName(); }
  
  /**
   * The Workspace is compared by reference, so an element from any other Workspace instance is
   * rejected.
   */
  private void workspaceCheck(Workspace ws) {
	if (workspace != ws) {
	  throw new IllegalArgumentException("Workspace must be the same as in strategy");
	}
  }

  private void workspaceElementCheck(WorkspaceElement we) {
    if (!we.isValid()) {
      throw new IllegalArgumentException("WorkspaceElement invalid");
    }
    workspaceCheck(we.getWorkspace());
  }

  public void includeAsset(Asset a) {
	workspaceCheck(a.getWorkspace());
    objects.add(a);
    actions.add(INCLUDE);
    assets.add(a);
    proxy_.setProviderActive(false);
  }
  /**
   * The exclusion is recorded even when the asset is not in the set, so a replay still removes the
   * asset if an earlier include in the history brought it in.
   */
  public void excludeAsset(Asset a) {
	workspaceCheck(a.getWorkspace());
    objects.add(a);
    actions.add(EXCLUDE);
    assets.remove(a);
    proxy_.setProviderActive(false);
  }
  
  /**
   * Only the first recorded action for a is removed, and the two lists stay aligned. Any later
   * entries for the same asset remain and take effect again on recalculateAssets, while the asset
   * set drops a at once.
   */
  void removeAssetReference(Asset a) {
	workspaceCheck(a.getWorkspace());
    int i = objects.indexOf(a);
    if (i >= 0) {
      objects.remove(i);
      actions.remove(i);
    }
    assets.remove(a);
    proxy_.setProviderActive(false);
  }
  
  /**
   * Records the element and registers the proxy as its dependent but leaves the asset set
   * unchanged; each caller applies modifyAssets right after this.
   */
  private void addReferencedElement(ReferencedElement re, boolean incl) {
	workspaceElementCheck(re);
	if (workspace.getLogger().isDebugEnabled()) {
	  workspace.getLogger().debug("Adding reference for ActionSet element: " + re.getIdentity());
	}
	re.addDependent(proxy_);
	objects.add(re);
	actions.add(incl ? INCLUDE : EXCLUDE);
  }
  
  private void modifyAssets(UniqueAssetCollection uac, boolean incl) {
	if (incl) {
	  assets.addAll(uac.getAssets());
	} else {
	  assets.removeAll(uac.getAssets());
	}
  }

  /**
   * A text-unit group is rejected before anything is recorded, so the failure leaves the history
   * and the asset set untouched.
   */
  public void includeGroup(Group g) {
  	if (Group.isTextUnitGroup(g))
  	{
  		throw new IllegalStateException(ErrorMessageHandler
  				.getIncludeCannotBeTextGroupError(g));
  	}
	addReferencedElement(g, true);
    modifyAssets(g, true);
    proxy_.setProviderActive(false);
  }

  public void excludeGroup(Group g) {
  	if (Group.isTextUnitGroup(g))
  	{
  		throw new IllegalStateException(ErrorMessageHandler
  				.getExcludeCannotBeTextGroupError(g));
  	}
    addReferencedElement(g, false);
    modifyAssets(g, false);
    proxy_.setProviderActive(false);
  }

  public void includeAssetSet(AssetSet as) {
	addReferencedElement(as, true);
    modifyAssets(as, true);
    proxy_.setProviderActive(false);
  }
  public void excludeAssetSet(AssetSet as) {
	addReferencedElement(as, false);
    modifyAssets(as, false);
    proxy_.setProviderActive(false);
  }
  
  public void includeMetagroup(Metagroup mg) {
	addReferencedElement(mg, true);
    modifyAssets(mg, true);
    proxy_.setProviderActive(false);
  }
  
  public void excludeMetagroup(Metagroup mg) {
	addReferencedElement(mg, false);
	modifyAssets(mg, false);
    proxy_.setProviderActive(false);
  }

  /**
   * include the assets of an account in the ActionSet.
   * 
   * @param act the Account to be included.
   */
  public void includeAccount(Account act) {
	addReferencedElement(act, true);
    modifyAssets(act, true);
    proxy_.setProviderActive(false);
  }

  public void excludeAccount(Account act) {
	addReferencedElement(act, false);
	modifyAssets(act, false);
    proxy_.setProviderActive(false);
  }

  /**
   * Collapses the history into plain includes of the current assets. The set is copied first
   * because rebuildAssetSet calls reset, which clears assets before s is iterated. Referenced
   * collections are dropped, so the result no longer follows their contents.
   */
  public void simplify() {
	rebuildAssetSet(new TreeSet<Asset>(assets));
	proxy_.setProviderActive(false);
  }

  /**
   * Reuses a single cached set and clears and refills it from the current assets on every call, so
   * a reference returned earlier changes as well.
   */
  AssetSymbolSet getAssetSymbolSet() {
    if (ass_==null) {
      ass_ = new AssetSymbolSet();
    }
    ass_.clear();
    for (Asset a : assets) {
      ass_.add(a.getAssetSymbol());
    }
    return ass_;
  }
  
  /**
   * Builds a fresh list of pairs on each call; the list cannot be modified, but its entries point
   * to the live elements.
   */
  public List<Entry> getActionEntries() {
    List<Entry> entries = new ArrayList<Entry>();
    for (int i = 0; i < objects.size(); i++) {
      entries.add(new Entry(objects.get(i), actions.get(i)));
    }
    return Collections.unmodifiableList(entries);
  }
  
  /**
   * Maps each entry to its ReferencedElement, or to null for plain Assets, through a lazy
   * Collections2 view, and builds an insertion-ordered set from that view with the utility helper.
   */
  static public LinkedHashSet<ReferencedElement> getReferencedElements(List<Entry> entries) {
    return CollectionUtils.sanitizedLinkedHashSetOf(Collections2.transform(entries, new ReferencedElementExtractor()));
  }
  
  private static class ReferencedElementExtractor implements Function<Entry, ReferencedElement> {
    @Override
    public ReferencedElement apply(Entry input) {
      WorkspaceElement we = input.getElement();
      return we instanceof ReferencedElement ? (ReferencedElement) we : null;
    }
  }
}
