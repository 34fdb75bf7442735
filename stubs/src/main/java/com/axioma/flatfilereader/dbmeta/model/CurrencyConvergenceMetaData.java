/* Stand-in for the vendor's data-directory reader library (com.axioma.flatfilereader): one currency convergence. */
package com.axioma.flatfilereader.dbmeta.model;

import org.joda.time.LocalDate;

/** A currency replaced by another from a date on, with the ratio that carries the old exchange rate over to the new currency. */
public class CurrencyConvergenceMetaData {

    private final String oldIsoCode_;
    private final String newIsoCode_;
    private final LocalDate effectiveDate_;
    private final double ratio_;

    /**
     * @param oldIsoCode ISO code of the replaced currency
     * @param newIsoCode ISO code of the replacing currency
     * @param effectiveDate date from which the new currency applies
     * @param ratio conversion ratio between the two
     */
    public CurrencyConvergenceMetaData(String oldIsoCode, String newIsoCode, LocalDate effectiveDate, double ratio) {
        oldIsoCode_ = oldIsoCode;
        newIsoCode_ = newIsoCode;
        effectiveDate_ = effectiveDate;
        ratio_ = ratio;
    }

    /** @return the ISO code of the replaced currency */
    public String getOldIsoCode() {
        return oldIsoCode_;
    }

    /** @return the ISO code of the replacing currency */
    public String getNewIsoCode() {
        return newIsoCode_;
    }

    /** @return the date from which the new currency applies */
    public LocalDate getEffectiveDate() {
        return effectiveDate_;
    }

    /** @return the conversion ratio */
    public double getRatio() {
        return ratio_;
    }
}
