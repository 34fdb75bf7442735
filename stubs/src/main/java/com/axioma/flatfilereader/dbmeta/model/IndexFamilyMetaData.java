/* Stand-in for the vendor's data-directory reader library (com.axioma.flatfilereader): one index family of DbMeta.xml. */
package com.axioma.flatfilereader.dbmeta.model;

import java.util.List;

/** An index family and its indexes. */
public class IndexFamilyMetaData {

    private final String name_;
    private final List<IndexMetaData> indexes_;

    /**
     * @param name family name
     * @param indexes the family's indexes
     */
    public IndexFamilyMetaData(String name, List<IndexMetaData> indexes) {
        name_ = name;
        indexes_ = indexes;
    }

    /** @return the family name */
    public String getName() {
        return name_;
    }

    /** @return the family's indexes */
    public List<IndexMetaData> getIndexes() {
        return indexes_;
    }
}
