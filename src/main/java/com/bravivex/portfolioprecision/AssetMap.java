/*
 * Keeps a two-way mapping between workspace assets and external mapping strings: each string
 * points to exactly one asset, while an asset may hold several strings unless the map is unique,
 * in which case it holds one. Every mapping is written to the forward asset-to-array map and the
 * reverse string-to-asset map together, and removals clear both, plus a prefix index that is
 * filled only while a DatabaseProviderDAO is among the workspace's data providers. Each actual
 * change switches provider diffs off when diffs are unsupported, and applyDiff rebuilds an asset's
 * mappings from a comma-separated list. Strings that could not be matched are recorded separately
 * through unknownMapping.
 */
package com.bravivex.portfolioprecision;

import com.bravivex.portfolioprecision.dbdao.DatabaseProviderDAO;
import com.bravivex.portfolioprecision.providers.DataProvider;
import com.bravivex.portfolioprecision.providers.Provider;
import com.google.common.base.Joiner;
import com.google.common.collect.Lists;

import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.StringTokenizer;
import java.util.TreeSet;

import org.apache.log4j.Logger;

/**
 * An AssetMap maps assets to an external mapping string.  It can be one-to-one
 * or many-to-one.  This is essentially a separate way of grouping assets.
 */
public class AssetMap extends WorkspaceDatedElement implements UniqueAssetCollection {

  // stored as an Asset -> String mapping and a String -> Asset mapping in
  // two different maps
  private Map<Asset, String[]> assetMap_; // actual
  /**
   * Number of mapped assets that are CompositeAsset instances, so containsCompositeAssets needs no
   * scan.
   */
  private int compositeCount = 0;
  private Map<String, Asset> mappings_; // reverse
  /**
   * Maps the part of a mapping before its first '-' to its asset; a later mapping with the same
   * prefix replaces the earlier entry.
   */
  private Map<String, Asset> partialMappings_; //partial strings
  /**
   * When true, each asset holds at most one mapping string.
   */
  private boolean unique;

  private static final String[] EMPTY_MAPPINGS = new String[0];
  /**
   * Created on the first unknownMapping call, so it stays null until something is recorded.
   */
  private Map<String, String> unknownMap_ = null;
  private Logger logger_;

  public AssetMap(Workspace ws, boolean u) {
    this(ws, ws.getUniqueElementName(Workspace.ElementType.ASSETMAP), null, null,
        u, null);
  }

  public AssetMap(Workspace ws, String id, String desc, boolean u, Date d) {
    this(ws, id, desc, null, u, d);
  }

  /**
   * Null keys or values in am are rejected with their own messages, and the element registers
   * itself with the workspace only after the initial mappings are added.
   */
  public AssetMap(Workspace ws, String id, String desc, Map<Asset, String> am,
                  boolean u, Date d) {
    super(ws, id, desc, d);
    unique = u;
    mappings_ = new HashMap<String, Asset>();
    assetMap_ = new HashMap<Asset, String[]>();
    partialMappings_ = new HashMap<String, Asset>();
    if (am != null) {
      for (Map.Entry<Asset, String> entry : am.entrySet()) {
        Asset key = entry.getKey();
        String value = entry.getValue();
        if (key == null) {
          throw new IllegalArgumentException("map must have assets as keys");
        }
        if (value == null) {
          throw new IllegalArgumentException("map must have strings as values");
        }
        addAssetMapping(key, value);
      }
    }
    ws.addWorkspaceElement(this);
    diffSupported_ = false;
  }

  /**
   * Checks run in this order: a string already mapped to the same asset returns quietly and one
   * mapped to another asset throws; in a unique map an asset already holding a different string
   * throws; then the string must be a valid identifier. With unique false and asset A holding
   * {X1}, adding X2 gives {X1, X2} plus reverse entries X1->A and X2->A.
   */
  public void addAssetMapping(Asset a, String mapping) {
    validityCheck();
    editableValuesCheck();
    if (a == null) {
      throw new IllegalArgumentException("asset must not be null");
    }
    if (a.getWorkspace() != getWorkspace()) {
      throw new IllegalArgumentException("assets must be in same workspace");
    }
    if (mapping == null) {
      throw new IllegalArgumentException("mapping value must not be null");
    }
    // A mapping string can point to only one asset. Re-adding the same pair is a no-op.
    if (mappings_.containsKey(mapping)) {
      Asset as = mappings_.get(mapping);
      if (!as.equals(a)) {
        throw new IllegalArgumentException("mapping value \"" + mapping
            + "\" for " + a.getIdentity()
            + " already in use for a different asset " + as.getIdentity());
      }
      return;
    }

    if (unique && assetMap_.containsKey(a) &&
        Lists.newArrayList(assetMap_.get(a)).contains(mapping)) {
      // nothing to do as already there
      return;
    } else if (unique && assetMap_.containsKey(a) &&
        assetMap_.get(a).length > 0) {
      String mappings = Joiner.on(",").join(assetMap_.get(a));
      String msg = String.format("Asset [%s] already has mappings of [%s] in AssetMap [%s] " +
          "and cannot add a new mapping of [%s]", a.getIdentity(), mappings, getIdentity(), mapping);
      throw new IllegalArgumentException(msg);
    } else if (!IdentifiableObject.isValidIdentifier(mapping)) {
      throw new IllegalArgumentException("mapping value \"" + mapping + "\" invalid");
    } else {
      // The array is replaced by a copy one longer rather than grown in place, which keeps the
      // strings in insertion order.
      if (assetMap_.containsKey(a)) {
        String[] vals = assetMap_.get(a);
        String[] nvals = new String[vals.length + 1];
        for ( int i = 0; i < vals.length; i++) {
          nvals[i] = vals[i];
        }
        nvals[vals.length] = mapping;
        assetMap_.put(a, nvals);
      } else {
        // The composite count moves only when an asset gets its first mapping, so an asset with
        // many strings counts once.
        if (a instanceof CompositeAsset) {
          ++compositeCount;
        }
        assetMap_.put(a, new String[]{mapping});
      }
      mappings_.put(mapping, a);
      // check if we have a DatabaseProviderDAO
      for (DataProvider dp : getWorkspace().getDataProviders()) {
        if ((dp instanceof DatabaseProviderDAO) &&
            (mapping.contains("-"))) {
          // take LHS of the mapping name E.g. 912736-6 => 912736
          partialMappings_.put(mapping.split("-")[0], a);
        }
      }
      // handle non-diffs
      if (!isDiffSupported()) {
        // any change can make diffs invalid
        setProviderActive(false);
      }
    }
  }

  /*
   * Store unmapped security refs
   */
  public void unknownMapping(String id, String mapval) {
    if (unknownMap_ == null) {
      // only get one mapping for each unique missing mapping vaue
      unknownMap_ = new HashMap<String, String>();
    }
    // A repeated id replaces the value stored for it earlier.
    unknownMap_.put(id, mapval);
  }

  /*
   * Get all of this dataProvider's missing security refs
   */
  public Map<String, String> getUnknownMapping() {
    // Returns the live map, or null when unknownMapping has never been called.
    return unknownMap_;
  }

  public boolean containsAsset(Asset a) {
    validityCheck();
    return assetMap_.containsKey(a);
  }

  public boolean containsAssets(Set<Asset> c) {
    validityCheck();
    return assetMap_.keySet().containsAll(c);
  }

  public boolean containsCompositeAssets() {
    return (compositeCount > 0);
  }

  public boolean containsMapValue(String s) {
    validityCheck();
    return mappings_.containsKey(s);
  }

  public void destroy() {
    validityCheck();
    super.destroy();
    assetMap_ = null;
    mappings_ = null;
  }

  public int getAssetCount() {
    return assetMap_.size();
  }

  public Asset getAssetMapping(String s) {
    validityCheck();
    return mappings_.get(s);
  }
  
  /**
   * Looks up by the part of a mapping before its first '-'.
   */
  public Asset getPartialAssetMapping(String s) {
    validityCheck();
    return partialMappings_.get(s);
  }

  /**
   * Hands back the stored array itself, not a copy; an unmapped asset gets the shared zero-length
   * array instead of null.
   */
  public String[] getAssetMappings(Asset a) {
    validityCheck();
    String[] mappings = assetMap_.get(a);
    return (mappings == null) ? EMPTY_MAPPINGS : mappings;
  }

  public SortedSet<Asset> getAssets() {
    validityCheck();
    // Copies the keys into a TreeSet, so the result is sorted by the asset ordering and does not
    // follow later edits to the map.
    return Collections.unmodifiableSortedSet(new TreeSet<Asset>(assetMap_
        .keySet()));
  }

  public boolean isUniqueMapping() {
    validityCheck();
    return unique;
  }

  /**
   * The public form always records a diff; the package-private form can skip it.
   */
  public void removeAsset(Asset a) {
    removeAsset(a, false);
  }

  /**
   * Removes the asset and all its strings from both maps and the prefix index, then records the
   * removed strings as one comma-joined diff value, for example "X1,X2". An unmapped asset leaves
   * everything unchanged.
   */
  void removeAsset(Asset a, boolean ignoreDiff) {
    validityCheck();
    editableValuesCheck();
    StringBuffer sb = new StringBuffer();
    if (assetMap_.containsKey(a)) {
      String[] values = assetMap_.get(a);
      assetMap_.remove(a);
      if (a instanceof CompositeAsset) {
        --compositeCount;
      }
      logger_ = getWorkspace().getLogger();
      boolean bDebug = logger_.isDebugEnabled();
      if (bDebug) {
        logger_.debug("AssetMap:removeAsset for \"" + a.getIdentity() + "\"");
      }
      for (int i = 0; i < values.length; i++) {
        if (bDebug) {
          logger_.debug(" removed reverse for \"" + a.getIdentity() +
              "\" value \"" + values[i] + "\"");
        }
        mappings_.remove(values[i]);
        removePartialMapping(values[i], a);
        sb.append(values[i]).append(',');
      }
      // Every stored array holds at least one string, so there is always a trailing comma to drop.
      sb.setLength(sb.length() - 1);
      if (!ignoreDiff) {
        storeDiff(a, null, null, sb.toString());
      }
      // handle non-diffs = deleted mapping element(s)
      if (!isDiffSupported()) {
        // any change can make diffs invalid
        setProviderActive(false);
      }
    }
  }

  /*
   * Remove single mapping value
   */
  public void removeMapping(String mapping) {
    // If the string was the asset's last one, the asset leaves the map and the diff carries that
    // string; otherwise the array shrinks and the diff carries the new and old joined lists, e.g.
    // new "X1,X3" and old "X1,X2,X3" after removing X2.
    validityCheck();
    editableValuesCheck();
    Asset a = mappings_.get(mapping);
    if (a != null) {
      mappings_.remove(mapping);
      removePartialMapping(mapping, a);
      logger_ = getWorkspace().getLogger();
      boolean bDebug = logger_.isDebugEnabled();
      if (bDebug) {
        logger_.debug("AssetMap:removeMapping for \"" + mapping + "\"");
      }
      String[] values = assetMap_.get(a);
      if (values.length == 1) {
        // single value so we delete asset from map
        if (bDebug) {
          logger_.debug("\tremoved asset mapping for asset \"" +
              a.getIdentity() + "\"");
        }
        assetMap_.remove(a);
        if (a instanceof CompositeAsset) {
          --compositeCount;
        }
        storeDiff(a, null, null, mapping);
      } else {
        // multiple values now adjust array
        StringBuffer sb1 = new StringBuffer();
        StringBuffer sb2 = new StringBuffer();
        // The new array is exactly one shorter because the reverse map lets a string appear only
        // once in an asset's array.
        String[] nvals = new String[values.length - 1];
        for (int i = 0, j = 0; i < values.length; i++) {
          sb1.append(values[i]).append(',');
          if (!values[i].equals(mapping)) {
            nvals[j] = values[i];
            ++j;
            sb2.append(values[i]).append(',');
          }
        }
        if (bDebug) {
          logger_.debug("\tremoved asset mapping for asset \"" +
              a.getIdentity() + "\"");
        }
        sb1.setLength(sb1.length() - 1);
        sb2.setLength(sb2.length() - 1);
        assetMap_.put(a, nvals);
        storeDiff(a, null, sb2, sb1);
      }
      // handle non-diffs = deleted mapping element(s)
      if (!isDiffSupported()) {
        // any change can make diffs invalid
        setProviderActive(false);
      }
    }
  }

  /**
   * Drops the prefix entry only while it still points to this asset, since another asset's mapping
   * with the same prefix may have replaced it.
   */
  private void removePartialMapping(String mapping, Asset a) {
    if (mapping.contains("-")) {
      String prefix = mapping.split("-")[0];
      if (a.equals(partialMappings_.get(prefix))) {
        partialMappings_.remove(prefix);
      }
    }
  }

  public void setUnique(boolean u) {
    validityCheck();
    editableCheck();
    // The sizes match only when every asset has exactly one string; two assets with three strings
    // between them cannot become unique.
    if (u && (assetMap_.size() != mappings_.size())) {
      throw new IllegalArgumentException("can't set non-unique map to unique");
    }
    unique = u;
    setProviderActive(false); // cannot trust diffs
  }

  /*
   * Auto add the workspace's cash assets to the map, skipping Axioma cash
   * assets and assets that are already mapped.
   */
  void addCashAssets() {
    for (Asset asset : getWorkspace().getCashAssets()) {
      addCashAsset(asset);
    }
  }

  /**
   * Maps a cash asset to its own identity, skipping assets already mapped and those whose identity
   * starts with "CSH_", and goes through addMapping so the provider is not alerted.
   */
  void addCashAsset(Asset asset) {
    final boolean isAxiomaCashAsset = isAxiomaCashAsset(asset);
    if (!containsAsset(asset) && !isAxiomaCashAsset) {
      addMapping(asset, asset.getIdentity());
    }
  }
  
  private boolean isAxiomaCashAsset(Asset asset) {
    final String assetID = asset.getIdentity();
    final boolean isAxiomaAsset = assetID.startsWith("CSH_");
    return isAxiomaAsset;
  }
  
  /**
   * Wrap the addAssetMapping as we don't want to Alert the ExternalReference
   * that something has changed, IF that is how this was created. This is used
   * to simply bring in any new assets from the map, NOT because we have changed
   * it.
   */
  public void addMapping(Asset asset, String mapping) {
    // The provider is detached and its external reference switched off for the add; the finally
    // block restores both, with the earlier active flag, even when the add throws.
    final Provider provider = getProvider();
    if (provider != null) {
      final boolean refActive = provider.getExternalReference().isReferenceActive();
      provider.getExternalReference().setReferenceActive(false);
      setProvider(null); // avoid alerting anything else, e.g. another included master
      try {
        addAssetMapping(asset, mapping);
      } finally {
        setProvider(provider);
        provider.getExternalReference().setReferenceActive(refActive);
      }
    } else {
      addAssetMapping(asset, mapping);
    }
  }

  public String toString() {
    validityCheck();
    return getWorkspace().toString() + ":AssetMap:" + getIdentity();
  }

  /**
   * Rebuilds an asset's mappings from a diff value: the asset is removed first, then each
   * comma-separated token is added back, so "X1,X3" leaves exactly X1 and X3, and a null value
   * only removes the asset.
   */
  protected void applyDiff(WorkspaceElement entry, WorkspaceElement subentry,
      Object value) {
    if (subentry != null) {
      throw new IllegalArgumentException("Sub entry must be  null");
    }
    if (!(entry instanceof Asset)) {
      throw new IllegalArgumentException("Entry must be of type asset");
    }
    String strvalue = (value == null) ? null : value.toString();
    Asset asset = (Asset) entry;
    removeAsset(asset);
    if (strvalue != null) {
      StringTokenizer sto = new StringTokenizer(strvalue, ",");
      while (sto.hasMoreTokens()) {
        String mapping = sto.nextToken();
        addAssetMapping(asset, mapping);
      }
    }
  }
}
