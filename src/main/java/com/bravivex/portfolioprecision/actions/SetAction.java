package com.bravivex.portfolioprecision.actions;

import com.bravivex.portfolioprecision.Asset;
import com.bravivex.portfolioprecision.DynamicGroup;
import com.bravivex.portfolioprecision.EmptyAction;
import com.bravivex.portfolioprecision.IAssetComposition;

import java.util.HashMap;
import java.util.Map;

/**
 * The SetAction gives an equal composition to all the assets of its source Group. This action only produces a numerical
 * results, its strategy can never be set to text.
 */
public class SetAction extends UnaryAction  {
  private Double weight_;

  /**
   * Constructor taking a DynamicGroup as the parent.
   * @param owner the parent DynamicGroup for this SetAction
   */
  public SetAction(DynamicGroup owner) {
    super(owner);
    // Default weight, so every asset gets 1.0 until a weight is set.
    setWeight(1.0);
  }

  public void buildExpression() {
    super.buildExpression();
    Object src1 = getSource();
    // Forces a number result even if a text strategy was set. The new strategy shares
    // numericCompositionMap_.
    if (strat_ instanceof TextActionStrategy) {
      strat_ = new NumericActionStrategy(numericCompositionMap_);
    }
    if (src1 instanceof EmptyAction) {
      ((EmptyAction) src1).buildExpression();
    }
    // Verify source
    if (!(src1 instanceof IAssetComposition))
      throw new IllegalArgumentException("Invalid source for set action");
    IAssetComposition source1 = (IAssetComposition) src1;

    // Only the source's asset set is used. Its values are replaced by the same weight for every
    // asset.
    for (Asset a : source1.getAssets()) {
      numericCompositionMap_.put(a, weight_);
    }


    if (src1 instanceof EmptyAction) {
      ((EmptyAction) src1).clearExpression();
    }
  }

  /**
   * Internal property get method.
   */
  public Map<String, String> getProperties() {
    HashMap<String,String> map = new HashMap<String,String>();
    map.put("weight", Double.toString(weight_.doubleValue()));
    return map;
  }

  /**
   * Gets the weight. Accessor.
   * @return weight The double weight.
   */
  public double getWeight() {
    return weight_;
  }
  
  /**
   * Internal property set method. Weighted set action accepts one property: "weight" expects a string that converts
   * into a double. If successful this method returns true.
   */
  public boolean setProperty(String prop, String weight) {
    if ("weight".equalsIgnoreCase(prop)) {
      // Any parseable double is accepted, including negative values. Text that does not parse
      // throws NumberFormatException.
      setWeight(Double.parseDouble(weight));
      return true;
    }
    return false;
  }

  /**
   * Sets the weight of this action to an arbitrary double.
   * @param value - Double value for weight.
   */
  public void setWeight(double value) {
    referenceCheck();
    weight_ = new Double(value);
    notifyDynamicGroup();
  }

  public int getSourceType() {
    // Always reports a number source type, whatever the actual source is.
    return NUMERIC_TYPE;
  }

  public SetAction makeCopy(DynamicGroup copyOwner, EmptyAction copyParent) {
    SetAction newAction = new SetAction(copyOwner);
    initCopy(newAction, copyParent);
    return newAction;
  }

}
