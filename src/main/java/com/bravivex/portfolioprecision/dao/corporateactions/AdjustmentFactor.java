/*
 * Corporate action that rescales the holding of its own asset by a shares adjustment factor,
 * tagged with a caller-supplied subtype. The constructor stores the factor and builds the apply
 * map from it straight away.
 */
package com.bravivex.portfolioprecision.dao.corporateactions;

import com.google.common.collect.ImmutableMap;

import org.joda.time.LocalDate;

public class AdjustmentFactor extends AbstractCorporateAction {

    public static final String ADJ_FACTOR = "ADJ_FACTOR";

    private final double sharesAdjFactor;

    public AdjustmentFactor(AssetHolder asset, LocalDate date, String subType, int sequenceNumber,
                            double sharesAdjFactor) {
        super(asset, date, ADJ_FACTOR, subType, sequenceNumber);
        this.sharesAdjFactor = sharesAdjFactor;
        createApplyMap();
    }

    public double getSharesAdjustmentFactor() {
        return sharesAdjFactor;
    }

    @Override
    public String toString() {
        return String.format("ADJ_FACTOR - [Asset is %s, Date is %s, Sequence number is %s, " +
                "Subtype is %s, shares adj factor is %g]", this.getAssetHolder().getSymbol(), this.getDate(),
                this.getSequenceNumber(), this.getSubType(), this.sharesAdjFactor);
    }

    private void createApplyMap() {
        // Single entry keyed by the action's own asset, so a factor of 2.0 gives {asset: 2.0}.
        applyMap = ImmutableMap.of(getAssetHolder(), this.sharesAdjFactor);
    }
}
