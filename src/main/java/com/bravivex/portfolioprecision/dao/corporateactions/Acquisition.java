/*
 * Corporate action in which the holding of one asset is replaced by a new asset at a given value.
 * The constructor records the type as ACQUISITION with no subtype and builds an apply map whose
 * only key is the new asset, mapped to that value.
 */
package com.bravivex.portfolioprecision.dao.corporateactions;

import com.google.common.collect.ImmutableMap;

import org.joda.time.LocalDate;

public class Acquisition extends AbstractCorporateAction {

    public static final String ACQ = "ACQUISITION";

    private final AssetHolder newAsset;
    private final double value;

    public Acquisition(AssetHolder asset, LocalDate date, int sequenceNumber, AssetHolder newAsset,
                       double value) {
        super(asset, date, ACQ, null, sequenceNumber);
        this.newAsset = newAsset;
        this.value = value;
        createApplyMap();
    }

    public AssetHolder getNewAsset() {
        return this.newAsset;
    }

    public double getValue() {
        return this.value;
    }

    @Override
    public String toString() {
        return String.format("ACQUISITION - [Asset is %s, Date is %s, Sequence number is %s, " +
                "New Asset is %s, Value is %g]", this.getAssetHolder().getSymbol(), this.getDate(),
                this.getSequenceNumber(), this.getNewAsset().getSymbol(), value);
    }

    private void createApplyMap() {
        // ImmutableMap.of rejects null keys, so a null new asset makes construction throw
        // NullPointerException here.
        applyMap = ImmutableMap.of(newAsset, value);
    }
}
