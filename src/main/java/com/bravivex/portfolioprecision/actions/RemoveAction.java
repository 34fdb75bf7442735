package com.bravivex.portfolioprecision.actions;

import com.bravivex.portfolioprecision.Asset;
import com.bravivex.portfolioprecision.AssetValue;
import com.bravivex.portfolioprecision.DynamicGroup;
import com.bravivex.portfolioprecision.EmptyAction;
import com.bravivex.portfolioprecision.IAssetComposition;

import java.util.Set;

/**
 * The RemoveAction removes assets from its source Group. The removal is based on the asset IDs of the secondary
 * Group's assets. The secondary Group can be any Group.
 */
public class RemoveAction extends BinaryAction {
  /**
   * Constructor taking the DynamicGroup owner of this new action
   * @param owner The DynamicGroup owner
   */
  public RemoveAction(DynamicGroup owner) {
    super(owner);
  }

  /**
   * Keeps the first source's assets that are absent from the secondary source. The secondary
   * source's values are ignored; only its asset membership counts.
   */
  public void buildExpression() {
    super.buildExpression();
    Object src1 = getSource();
    Object src2 = getSecondarySource();
    if (src1 instanceof EmptyAction) {
      ((EmptyAction) src1).buildExpression();
    }
    if (src2 instanceof EmptyAction) {
      ((EmptyAction) src2).buildExpression();
    }
    // The secondary source must be an IAssetComposition. Any other object fails with a
    // ClassCastException at this cast.
    Set<Asset> removeAssets = ((IAssetComposition) src2).getAssets();

    // iterate through source
    for (AssetValue av : (IAssetComposition) src1) {
      // The source is read through AssetValue, so the result is always numeric.
      if (!removeAssets.contains(av.getAsset())) {
        numericCompositionMap_.put(av.getAsset(), av.getValue());
      }
    }
    if (src1 instanceof EmptyAction) {
      ((EmptyAction) src1).clearExpression();
    }
    if (src2 instanceof EmptyAction) {
      ((EmptyAction) src2).clearExpression();
    }
  }

  /**
   * Removal needs an asset set, so a number cannot be the secondary source.
   */
  @Override public void setSecondarySource(double d) {
    throw new UnsupportedOperationException("A number source is not allowed");
  }

  public RemoveAction makeCopy(DynamicGroup copyOwner, EmptyAction copyParent) {
    RemoveAction newAction = new RemoveAction(copyOwner);
    initCopy(newAction, copyParent);
    return newAction;
  }
}
