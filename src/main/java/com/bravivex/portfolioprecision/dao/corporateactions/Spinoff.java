/*
 * Models a spin-off corporate action on an asset. It holds the asset being spun off and a value,
 * and builds the inherited applyMap from them during construction.
 */
package com.bravivex.portfolioprecision.dao.corporateactions;

import com.google.common.collect.ImmutableMap;

import org.joda.time.LocalDate;

public class Spinoff extends AbstractCorporateAction {

    public static final String SPIN_OFF = "SPIN_OFF";

    private final AssetHolder newAsset;
    private final double value;

    public Spinoff(AssetHolder asset,LocalDate date, int sequenceNumber,AssetHolder newAsset,double value) {
        super(asset, date, SPIN_OFF, null, sequenceNumber);
        this.newAsset = newAsset;
        this.value = value;
        // This must run after newAsset and value are assigned, because the map is built from both.
        createApplyMap();
    }

    public AssetHolder getNewAsset() {
        return newAsset;
    }

    public double getValue() {
        return value;
    }

    @Override
    public String toString() {
        return String.format("SPIN_OFF - [Asset is %s, Date is %s, Sequence number is %s, New Asset is %s, Value is %g]",
            getAssetHolder().getSymbol(),
            getDate(),
            getSequenceNumber(),
            getNewAsset().getSymbol(),
            getValue());
    }

    private void createApplyMap() {
        // The same-asset case is merged into one entry because ImmutableMap.of rejects duplicate
        // keys. For example, with value 0.25 it gives {asset: 1.25}; with a different new asset it
        // gives {asset: 1.0, newAsset: 0.25}.
        if (getAssetHolder().equals(newAsset)) {
            applyMap = ImmutableMap.of(getAssetHolder(), 1.0 + value);
        } else {
            applyMap = ImmutableMap.of(getAssetHolder(), 1.0, newAsset, value);
        }
    }

}
