package com.bravivex.portfolioprecision.actions;

import com.bravivex.portfolioprecision.Asset;
import com.bravivex.portfolioprecision.AssetValue;
import com.bravivex.portfolioprecision.DynamicGroup;
import com.bravivex.portfolioprecision.EmptyAction;
import com.bravivex.portfolioprecision.IAssetComposition;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

/**
 * The RangeAction selects a subset of the assets of the source Group depending on
 * their weight. The selected assets are defined by percentages.
 * <p>
 * For example. If the source Group is
 * <ul>
 * IBM=10%, APPL=10%, ORCL=50%, MSFT=10%, VOD=20%
 * </ul>
 * and the range action is applied on it with "min-percent"=0%, "max-percent"=80% then the result would be
 * <ul>
 * IBM=10%, APPL=10%, MSFT=10%, VOD=20%
 * </ul>
 */
public class RangeAction extends UnaryAction {
  /**
   * Rounding threshold for the boundary indices: a fractional part above 0.5 rounds up, and 0.5 or
   * less rounds down.
   */
  private static double ERR = 0.5;
  private double maxPercent_;
  private double minPercent_;

  public RangeAction(DynamicGroup owner) {
    super(owner);
    // The defaults keep every asset.
    setMinPercent(0.0d);
    setMaxPercent(100.0d);
  }

  public void buildExpression() {
    super.buildExpression();
    Object objSource = getSource();
    if (objSource instanceof EmptyAction) {
      ((EmptyAction) objSource).buildExpression();
    }
    // Verify source
    if (!(getSource() instanceof IAssetComposition))
      throw new IllegalArgumentException("Invalid source for range action");
    IAssetComposition source = (IAssetComposition) getSource();

    // copy the asset values into a list so they can be sorted by value
    ArrayList<AssetValue> al = new ArrayList<AssetValue>(source.getAssetCount());
    for (Asset a : source.getAssets()) {
      al.add(new AssetValue(a, source.getComposition(a)));
    }

    // need to sort
    Collections.sort(al, new Comparator<AssetValue>() {
      public int compare(AssetValue a, AssetValue b) {
        return Double.compare(a.getValue(), b.getValue());
      }
    });

    // For example, with 5 assets, min 0 and max 80: fval is 0.0 and lval is 4.0, which selects
    // indices 0 to 3. With lval 1.6, lindex becomes 2; with lval 1.5, it stays 1.
    double fval = (al.size() * minPercent_) / 100;
    double lval = (al.size() * maxPercent_) / 100;
    int findex = (int) Math.floor(fval);
    int lindex = (int) Math.floor(lval);
    if (1+findex - fval < ERR) findex++;
    if (1+lindex - lval < ERR) lindex++;
    // If min-percent is at or above max-percent, nothing is selected. Clamping to 0..100 keeps
    // lindex at or below the list size.
    for (; findex < lindex; findex++) {
      AssetValue av = al.get(findex);
      numericCompositionMap_.put(av.getAsset(), new Double(av.getValue()));
    }
    al.clear();
    if (source instanceof EmptyAction) {
      ((EmptyAction) source).clearExpression();
    }
  }

  public double getMaxPercent() {
    return maxPercent_;
  }

  public double getMinPercent() {
    return minPercent_;
  }

  /**
   * Internal property get method
   */
  public Map<String, String> getProperties() {
    HashMap<String, String> map = new HashMap<String, String>();
    map.put("min-percent", Double.toString(minPercent_));
    map.put("max-percent", Double.toString(maxPercent_));
    return map;
  }

  /**
   * Out-of-range values are clamped, not rejected. Nothing enforces min-percent at or below
   * max-percent.
   */
  public void setMaxPercent(double maxValue) {
    referenceCheck();
    if (maxValue < 0)
      maxValue = 0.0;
    if (maxValue > 100)
      maxValue = 100.0;

    maxPercent_ = maxValue;
    notifyDynamicGroup();
  }

  public void setMinPercent(double minValue) {
    referenceCheck();
    if (minValue < 0)
      minValue = 0.0;
    if (minValue > 100)
      minValue = 100.0;
    minPercent_ = minValue;
    notifyDynamicGroup();
  }

  public boolean setProperty(String prop, String value) {
    if ("min-percent".equalsIgnoreCase(prop)) {
      setMinPercent(Double.parseDouble(value));
      return true;
    }
    if ("max-percent".equalsIgnoreCase(prop)) {
      setMaxPercent(Double.parseDouble(value));
      return true;
    }
    return false;
  }

  public RangeAction makeCopy(DynamicGroup copyOwner, EmptyAction copyParent) {
    RangeAction newAction = new RangeAction(copyOwner);
    initCopy(newAction, copyParent);
    return newAction;
  }
}
