/*
 * Decides whether two corporate actions match. Asset, date, type, subtype and sequence number must
 * be equal, the apply maps must have the same size, and each value must match its counterpart
 * within a relative tolerance.
 */
package com.bravivex.portfolioprecision.dao.corporateactions;

import com.google.common.collect.ImmutableMap;

import java.util.Map;
import java.util.Objects;

public final class CorporateActionUtils {

  private CorporateActionUtils() {}

  public static boolean areEqual(CorporateAction action1, CorporateAction action2) {
    boolean equalityBit =
        action1.getAssetHolder().equals(action2.getAssetHolder())
            && action1.getDate().equals(action2.getDate())
            && action1.getType().equals(action2.getType());
    equalityBit =
        equalityBit
            && Objects.equals(action1.getSubType(), action2.getSubType())
            && action1.getSequenceNumber() == action2.getSequenceNumber();

    equalityBit = equalityBit && action1.apply().size() == action2.apply().size();
    ImmutableMap<AssetHolder, Double> action1Map = action1.apply();
    ImmutableMap<AssetHolder, Double> action2Map = action2.apply();

    double errorEpsilon = 1e-6;

    for (Map.Entry<AssetHolder, Double> entry : action1Map.entrySet()) {
      if (equalityBit == false) {
        break;
      }
      Double value1 = entry.getValue();
      Double value2 = action2Map.get(entry.getKey());
      // A value passes when the difference is at most 1e-6 times the smaller magnitude. For
      // example, 1.0 against 1.0000005 differs by 5e-7 and passes, while 0.0 against 1e-12 fails
      // because the bound is 0. A key absent from action2's map fails too.
      equalityBit =
          equalityBit
              && value2 != null
              && StrictMath.abs(value1.doubleValue() - value2.doubleValue())
              <= errorEpsilon
              * StrictMath.min(
              StrictMath.abs(value1.doubleValue()), StrictMath.abs(value2.doubleValue()));
    }

    return equalityBit;
  }
}
