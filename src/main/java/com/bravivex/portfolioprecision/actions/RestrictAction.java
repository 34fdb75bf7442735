/*
 * Keeps only those assets of the primary source that also appear in the secondary source, with
 * their primary values unchanged. The secondary source supplies only its asset set, so its values
 * are ignored and a plain number is rejected. A text-unit group or a text-type UnaryAction fills
 * textCompositionMap_; any other IAssetComposition fills numericCompositionMap_. Sources that are
 * EmptyActions are built before reading and cleared afterwards.
 */
package com.bravivex.portfolioprecision.actions;

import com.bravivex.portfolioprecision.Asset;
import com.bravivex.portfolioprecision.AssetValue;
import com.bravivex.portfolioprecision.DynamicGroup;
import com.bravivex.portfolioprecision.EmptyAction;
import com.bravivex.portfolioprecision.Group;
import com.bravivex.portfolioprecision.IAssetComposition;
import com.bravivex.portfolioprecision.ITextGroup;

import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * The RestrictAction uses assets of its secondary source as the assets of its source.
 */
public class RestrictAction extends BinaryAction {
  /**
   * Constructor taking the DynamicGroup that owns the new RestrictAction
   * @param owner The DynamicGroup that owns the new action
   */
  public RestrictAction(DynamicGroup owner) {
    super(owner);
  }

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
    if (!(src2 instanceof IAssetComposition))
      throw new IllegalArgumentException("Invalid secondary source for restrict action");


    // Only membership is tested, so for a source with IBM=10 and MSFT=20 and a secondary holding
    // MSFT, the result is MSFT=20.
    Set<Asset> allowedAssets = ((IAssetComposition) src2).getAssets();

    // Text sources are handled in the first two branches so their string values go to
    // textCompositionMap_ rather than the numeric map.
    if (Group.isTextUnitGroup(src1)) {
      ITextGroup tg = (ITextGroup) src1;
      Iterator<Map.Entry<Asset,String>> entryIt = tg.getTextGroupIterator();
      while(entryIt.hasNext()) {
        Map.Entry<Asset,String> entry = entryIt.next();
        if (allowedAssets.contains(entry.getKey()))
          textCompositionMap_.put(entry.getKey(), entry.getValue());
      }
    }  // finished dealing with a TextGroup
    else if (src1 instanceof UnaryAction && ((UnaryAction) src1).getStrategyType() == TEXT_TYPE) {
      UnaryAction expr = (UnaryAction) src1;
      Asset a;
      expr.buildExpression(); // this will populate the textCompositionMap_
      Iterator<Map.Entry<Asset, String>> textIt = expr.getTextIterator();
      while (textIt.hasNext()) {
        Map.Entry<Asset, String> entry = textIt.next();
        a = entry.getKey();
        if (allowedAssets.contains(a))
          textCompositionMap_.put(a, entry.getValue());
      }
    }  // finished dealing with an expr
    else {
      // Verify source
      if (!(src1 instanceof IAssetComposition))
        throw new IllegalArgumentException("Invalid source for restrict action");
      // The numeric branch copies AssetValue pairs from the source's iterator, keeping assets that
      // pass the membership test.
      IAssetComposition source = (IAssetComposition) src1;

      // iterate through source
      for (AssetValue av : source) {
        if (allowedAssets.contains(av.getAsset()))
          numericCompositionMap_.put(av.getAsset(), new Double(av.getValue()));
      }
    }
    // Clearing after the results are copied leaves the nested actions empty until they are built
    // again.
    if (src1 instanceof EmptyAction) {
      ((EmptyAction) src1).clearExpression();
    }
    if (src2 instanceof EmptyAction) {
      ((EmptyAction) src2).clearExpression();
    }
  }

  /**
   * The type follows the primary source, so restricting a text source gives a text result.
   */
  public int getSourceType() {
    return getSourceType(getSource());
  }


  @Override
  public void setSecondarySource(double d) {
    // A number has no assets to restrict against.
    throw new UnsupportedOperationException("A number source is not allowed");
  }

  public RestrictAction makeCopy(DynamicGroup copyOwner, EmptyAction copyParent) {
    RestrictAction newAction = new RestrictAction(copyOwner);
    initCopy(newAction, copyParent);
    return newAction;
  }
}
