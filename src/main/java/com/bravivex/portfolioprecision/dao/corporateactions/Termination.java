/*
 * Models a termination corporate action on an asset. It carries no data beyond the base fields,
 * and its applyMap is set to an empty map during construction.
 */
package com.bravivex.portfolioprecision.dao.corporateactions;

import com.google.common.collect.ImmutableMap;

import org.joda.time.LocalDate;

public class Termination extends AbstractCorporateAction {

    public static final String TERMN = "TERMINATION";

    public Termination(AssetHolder asset,LocalDate date, int sequenceNumber) {
        super(asset, date, TERMN, null, sequenceNumber);
        createApplyMap();
    }

    @Override
    public String toString() {
        return String.format("TERMINATION - [Asset is %s, Date is %s, Sequence number is %s]",
            getAssetHolder().getSymbol(),
            getDate(),
            getSequenceNumber());
    }

    private void createApplyMap() {
        // The map is empty, so this action assigns a factor to no asset, not even the terminated
        // one.
        applyMap = ImmutableMap.of();
    }

}
