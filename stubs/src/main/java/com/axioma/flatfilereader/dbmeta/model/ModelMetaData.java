/* Stand-in for the vendor's data-directory reader library (com.axioma.flatfilereader): one factor model of DbMeta.xml. */
package com.axioma.flatfilereader.dbmeta.model;

import org.joda.time.LocalDate;

/** A factor risk model listed in DbMeta.xml, with the dates it covers. */
public class ModelMetaData {

    private final String name_;
    private final String region_;
    private final String description_;
    private final LocalDate fromDate_;
    private final LocalDate thruDate_;

    /**
     * @param name model name, as used in the model database file names
     * @param region region the model belongs to
     * @param description display description
     * @param fromDate first date covered
     * @param thruDate last date covered (inclusive)
     */
    public ModelMetaData(String name, String region, String description, LocalDate fromDate, LocalDate thruDate) {
        name_ = name;
        region_ = region;
        description_ = description;
        fromDate_ = fromDate;
        thruDate_ = thruDate;
    }

    /** @return the model name */
    public String getName() {
        return name_;
    }

    /** @return the region name */
    public String getRegion() {
        return region_;
    }

    /** @return the description */
    public String getDescription() {
        return description_;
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
