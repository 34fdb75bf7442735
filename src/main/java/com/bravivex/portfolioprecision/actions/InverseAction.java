package com.bravivex.portfolioprecision.actions;

import com.bravivex.portfolioprecision.Asset;
import com.bravivex.portfolioprecision.DynamicGroup;
import com.bravivex.portfolioprecision.EmptyAction;
import com.bravivex.portfolioprecision.IAssetComposition;

/**
 * The inverse action produces a Group that is the inverse of its, usually numeric, source. It is used primarily to
 * re-map the weight of assets, rendering large assets insignificant and low assets significant.
 */
public class InverseAction extends UnaryAction {
  /**
   * Constructor taking the DynamicGroup that owns the new InverseAction
   * @param owner The DynamicGroup that owns the new action
   */
  public InverseAction(DynamicGroup owner) {
    super(owner);
  }

  /**
   * Rebuilds this action's numbers as the reciprocal of each source asset's weight, using only the
   * source's own asset set.
   */
  public void buildExpression() {
    super.buildExpression();
    if (!(getSource() instanceof IAssetComposition))
      throw new IllegalArgumentException("Invalid source for inverse action");
    IAssetComposition source = (IAssetComposition) getSource();
    if (source instanceof EmptyAction) {
      ((EmptyAction) source).buildExpression();
    }
      double v;
      for (Asset a : source.getAssets()) {
        v = source.getComposition(a);
        // A zero weight stays 0 instead of becoming infinity. For example, 4.0 becomes 0.25 and
        // 0.0 stays 0.0.
        v = (v == 0.0) ? 0.0 : 1.0 / v;
        numericCompositionMap_.put(a, v);
      }
    // Clears the source only after every value has been read.
    if (source instanceof EmptyAction) {
      ((EmptyAction) source).clearExpression();
    }


  }

  public InverseAction makeCopy(DynamicGroup copyOwner, EmptyAction copyParent) {
    InverseAction newAction = new InverseAction(copyOwner);
    initCopy(newAction, copyParent);
    return newAction;
  }
}
