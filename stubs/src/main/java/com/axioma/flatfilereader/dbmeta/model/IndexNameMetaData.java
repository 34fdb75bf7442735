/* Stand-in for the vendor's data-directory reader library (com.axioma.flatfilereader): one official name of an index. */
package com.axioma.flatfilereader.dbmeta.model;

import org.joda.time.LocalDate;

/** An official (display) name of an index and the last date it was valid. */
public class IndexNameMetaData {

    private final String officialName_;
    private final LocalDate thruDate_;

    /**
     * @param officialName the official name
     * @param thruDate last date the name was valid (inclusive)
     */
    public IndexNameMetaData(String officialName, LocalDate thruDate) {
        officialName_ = officialName;
        thruDate_ = thruDate;
    }

    /** @return the official name */
    public String getOfficialName() {
        return officialName_;
    }

    /** @return the last date the name was valid */
    public LocalDate getThruDate() {
        return thruDate_;
    }
}
