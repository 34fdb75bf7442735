/*
 * Read-only view of a corporate action: its asset, ex date, sequence number, type and subtype,
 * plus apply(), which maps affected assets to values.
 */
package com.bravivex.portfolioprecision.dao.corporateactions;

import com.google.common.collect.ImmutableMap;

import org.joda.time.LocalDate;

public interface CorporateAction {

    LocalDate getDate();

    AssetHolder getAssetHolder();

    int getSequenceNumber();

    String getType();

    String getSubType();

    ImmutableMap<AssetHolder, Double> apply();
}
