/* Stand-in for the vendor's data-directory reader library (com.axioma.flatfilereader): one classification of DbMeta.xml. */
package com.axioma.flatfilereader.dbmeta.model;

import org.joda.time.LocalDate;

/** A classification scheme listed in DbMeta.xml, with the dates it covers. */
public class ClassificationMetaData {

    private final String name_;
    private final LocalDate fromDate_;
    private final LocalDate thruDate_;

    /**
     * @param name classification name
     * @param fromDate first date covered
     * @param thruDate last date covered (inclusive)
     */
    public ClassificationMetaData(String name, LocalDate fromDate, LocalDate thruDate) {
        name_ = name;
        fromDate_ = fromDate;
        thruDate_ = thruDate;
    }

    /** @return the classification name */
    public String getName() {
        return name_;
    }

    /** @return the first date covered */
    public LocalDate getFromDate() {
        return fromDate_;
    }

    /** @return the last date covered (inclusive) */
    public LocalDate getThruDate() {
        return thruDate_;
    }
}
