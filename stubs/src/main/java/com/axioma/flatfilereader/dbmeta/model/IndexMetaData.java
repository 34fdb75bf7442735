/* Stand-in for the vendor's data-directory reader library (com.axioma.flatfilereader): one index of DbMeta.xml. */
package com.axioma.flatfilereader.dbmeta.model;

import java.util.List;

import org.joda.time.LocalDate;

/** An index (benchmark), the dates it covers and its official names over time. */
public class IndexMetaData {

    private final String name_;
    private final LocalDate fromDate_;
    private final LocalDate thruDate_;
    private final List<IndexNameMetaData> names_;

    /**
     * @param name index name
     * @param fromDate first date covered
     * @param thruDate last date covered (inclusive)
     * @param names official names, each with its validity
     */
    public IndexMetaData(String name, LocalDate fromDate, LocalDate thruDate, List<IndexNameMetaData> names) {
        name_ = name;
        fromDate_ = fromDate;
        thruDate_ = thruDate;
        names_ = names;
    }

    /** @return the index name */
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

    /** @return the official names */
    public List<IndexNameMetaData> getNames() {
        return names_;
    }
}
