/*
 * Multiplies each asset value of the primary source by a factor, taken either from the secondary
 * source's composition for that asset or from one Double used for every asset. Sources that are
 * EmptyActions are built before reading and cleared once the results are stored in
 * numericCompositionMap_.
 */
package com.bravivex.portfolioprecision.actions;

import com.bravivex.portfolioprecision.Asset;
import com.bravivex.portfolioprecision.AssetValue;
import com.bravivex.portfolioprecision.DynamicGroup;
import com.bravivex.portfolioprecision.EmptyAction;
import com.bravivex.portfolioprecision.IAssetComposition;

import java.util.Map;

/**
 * The MultiplyAction multiplies its (usually numeric) source Group's weights by the secondary (usually
 * numeric) Groups' weight.
 */
public class MultiplyAction extends BinaryAction {
  /**
   * Constructor taking the DynamicGroup that owns the new action
   * @param owner The DynamicGroup that owns the new action
   */
  public MultiplyAction(DynamicGroup owner) {
    super(owner);
  }

  public void buildExpression() {
    super.buildExpression();
    Object src1 = getSource();
    Object src2 = getSecondarySource();
    // EmptyAction sources are built here so their compositions can be read below, and cleared at
    // the end of this method.
    if (src1 instanceof EmptyAction) {
      ((EmptyAction) src1).buildExpression();
    }
    if (src2 instanceof EmptyAction) {
      ((EmptyAction) src2).buildExpression();
    }
    // Verify sources
    if (!(src1 instanceof IAssetComposition))
      throw new IllegalArgumentException("Invalid source for multiply action");
    IAssetComposition source1 = (IAssetComposition) src1;
    // The secondary source may be a plain Double constant instead of a group, which the multiply
    // loop below handles.
    if (!(src2 instanceof IAssetComposition) && !(src2 instanceof Double))
      throw new IllegalArgumentException("Invalid source for multiply action");
    IAssetComposition source2 = (src2 instanceof IAssetComposition) ? (IAssetComposition) src2 : null;


    // The primary values are copied first and then scaled in place through each entry, so the
    // map's keys never change while it is iterated.
    for (AssetValue av : source1) {
      numericCompositionMap_.put(av.getAsset(), av.getValue());
    }
    double multiplier;
    double oldvalue;
    for (Map.Entry<Asset,Double> me : numericCompositionMap_.entrySet()) {
      oldvalue = me.getValue().doubleValue();
      // For example, IBM=2 with a secondary IBM=3 gives 6; with a Double of 0.5 it gives 1.
      if (source2 != null) {
        multiplier = source2.getComposition(me.getKey());
      }
      else {
        multiplier = ((Double) src2).doubleValue();
      }
      me.setValue(oldvalue * multiplier);
    }

    if (src1 instanceof EmptyAction) {
      ((EmptyAction) src1).clearExpression();
    }
    if (src2 instanceof EmptyAction) {
      ((EmptyAction) src2).clearExpression();
    }
  }

  public MultiplyAction makeCopy(DynamicGroup copyOwner, EmptyAction copyParent) {
    MultiplyAction newAction = new MultiplyAction(copyOwner);
    initCopy(newAction, copyParent);
    return newAction;
  }

}
