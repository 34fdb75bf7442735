package com.bravivex.portfolioprecision;

import java.util.List;

/**
 * Assets are switched between included and excluded by successive calls. A later call overrides
 * the earlier state of the same asset.
 */
public interface SelectionSet {
  /**
   * Returns the entries accumulated by the include and exclude calls.
   */
  public List<ActionSet.Entry> getActionEntries() ;

  /* Include this asset in the selection set. If 
   * the asset is excluded it becomes included */
  public void includeAsset(Asset a) ;
  
  /* Exclude this asset in the selection set. If 
   * the asset is included it becomes excluded */
  public void excludeAsset(Asset a) ;

  /* Include all the assets in this group in the selection set. If 
   * any asset in the group is excluded it becomes included */
  public void includeGroup(Group g) ;
  
  /* Exclude this group from the selection set. If 
   * any asset in the group is included it becomes excluded */
  public void excludeGroup(Group g) ;

  /* Include all the assets in this asset set in the selection set. If 
   * any asset in the asset set is excluded it becomes included */
  public void includeAssetSet(AssetSet s) ;
  
  /* Exclude this asset set from the selection set. If 
   * any asset in the asset set is included it becomes excluded */
  public void excludeAssetSet(AssetSet s) ;
  
  /* Include all the assets in this metagroup in the selection set. If 
   * any asset in the metagroup is excluded it becomes included */
  public void includeMetagroup(Metagroup m) ;
  
  /* Exclude this metagroup from the selection set. If 
   * any asset in the metagroup is included it becomes excluded */
  public void excludeMetagroup(Metagroup m) ;
  
  /* Reset to initial state */
  public void reset() ;
  
  /* Remove myself from the workspace */
  public void destroy() ;
}
