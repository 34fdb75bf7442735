/*
 * Corporate action that pays a cash value on an asset into a named cash asset. The constructor
 * builds the apply map from that value and that cash asset at once.
 */
package com.bravivex.portfolioprecision.dao.corporateactions;

import com.google.common.collect.ImmutableMap;

import org.joda.time.LocalDate;

public class CashDividend extends AbstractCorporateAction {

    public static final String CASH_DIVIDEND = "CASH_DIV";

    private final double value;
    private final CashAssetHolder cashAsset;

    public CashDividend(AssetHolder asset, LocalDate date, String subType, int sequenceNumber, double value,
                        CashAssetHolder cashAsset) {
        super(asset, date, CASH_DIVIDEND, subType, sequenceNumber);
        this.value = value;
        this.cashAsset = cashAsset;
        createApplyMap();
    }

    public double getValue() {
        return this.value;
    }

    public CashAssetHolder getCashAsset() {
        return this.cashAsset;
    }

    @Override
    public String toString() {
        return String.format("CASH_DIV - [Asset is %s, Date is %s, Sequence number is %s, Value is %g, " +
                "Cash asset is %s]", this.getAssetHolder().getSymbol(), this.getDate(),
                this.getSequenceNumber(), value, cashAsset.getSymbol());
    }

    private void createApplyMap() {
        // When the dividend's own asset is the cash holder, the value folds into one factor, so
        // 0.02 gives {asset: 1.02}. Otherwise the asset keeps factor 1.0 and the cash asset gets
        // the value as a second entry. Because equality includes the class, a simple holder that
        // carries the cash symbol takes the second branch.
        if (getAssetHolder().equals(cashAsset)) {
            applyMap = ImmutableMap.of(getAssetHolder(), 1 + value);
        } else {
            applyMap = ImmutableMap.of(getAssetHolder(), 1.0d, cashAsset, value);
        }
    }
}
