/*
 * Logs at info level each way in which two corporate actions differ and returns nothing. It checks
 * asset, date, sequence number, subtype and type, then their apply maps, and matching fields log
 * nothing. It covers the fields that CorporateActionUtils.areEqual compares, but here map values
 * are compared exactly rather than within a tolerance. So values close enough for areEqual can
 * still be logged here.
 */
package com.bravivex.portfolioprecision.dao.corporateactions;

import com.google.common.collect.ImmutableMap;

import java.util.Map;
import java.util.Objects;

import org.apache.log4j.Logger;

public final class CorporateActionLogUtils {
  private static final Logger LOG = Logger.getLogger(CorporateActionLogUtils.class);
  private static final String DATE_NOT_EQUAL = "dates not equal: %s != %s";
  private static final String ASSET_SYMB_NOT_EQUAL = "symbol names not equal: %s != %s";
  private static final String SEQ_NUM_NOT_EQUAL = "sequence number not equal: %d != %d";
  private static final String TYPE_NOT_EQUAL = "type not equal %s != %s";
  private static final String SUB_TYPE_NOT_EQUAL = "sub-type not equal %s != %s";
  private static final String MAP_SIZE_NOT_SIZE = "corporate action map size not equal %s != %s";
  private static final String MAP_ENTRY_NOT_EQUAL =
      "corporate action map entry not equal (%s,%f) != (%s,%f)";

  private CorporateActionLogUtils() {}

  public static void logDifferences(CorporateAction action1, CorporateAction action2) {
    if (!action1.getAssetHolder().equals(action2.getAssetHolder())) {
      LOG.info(
          String.format(ASSET_SYMB_NOT_EQUAL, action1.getAssetHolder().getSymbol(),
              action2.getAssetHolder().getSymbol()));
    }
    if (!action1.getDate().equals(action2.getDate())) {
      LOG.info(String.format(DATE_NOT_EQUAL, action1.getDate().toString(),
          action2.getDate().toString()));
    }
    if (action1.getSequenceNumber() != (action2.getSequenceNumber())) {
      LOG.info(String.format(SEQ_NUM_NOT_EQUAL, action1.getSequenceNumber(),
          action2.getSequenceNumber()));
    }
    // Subtype may be null, hence Objects.equals; type is called on directly, so action1's type
    // must be non-null.
    if (!Objects.equals(action1.getSubType(), action2.getSubType())) {
      LOG.info(String.format(SUB_TYPE_NOT_EQUAL, action1.getSubType(), action2.getSubType()));
    }
    if (!action1.getType().equals(action2.getType())) {
      LOG.info(String.format(TYPE_NOT_EQUAL, action1.getType(), action2.getType()));
    }

    ImmutableMap<AssetHolder, Double> action1Map = action1.apply();
    ImmutableMap<AssetHolder, Double> action2Map = action2.apply();

    // Entries are compared only when the sizes match; a size mismatch logs one line and skips the
    // per-entry check.
    if (action1Map.size() == action2Map.size()) {
      for (Map.Entry<AssetHolder, Double> entry : action1Map.entrySet()) {
        // Boxed Double.equals is exact, and a key missing from action2's map makes get return
        // null. Both cases are logged as a differing entry, for example 1.02 against 1.0200001, or
        // 1.02 against null.
        if (!entry.getValue().equals(action2Map.get(entry.getKey()))) {
          LOG.info(String.format(MAP_ENTRY_NOT_EQUAL, entry.getKey(), entry.getValue(),
              entry.getKey(), action2Map.get(entry.getKey())));
        }
      }
    } else {
      LOG.info(String.format(MAP_SIZE_NOT_SIZE, action1Map.size(), action2Map.size()));
    }
  }
}
