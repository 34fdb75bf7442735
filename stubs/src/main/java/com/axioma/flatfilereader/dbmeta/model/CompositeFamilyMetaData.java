/* Stand-in for the vendor's data-directory reader library (com.axioma.flatfilereader): one composite family of DbMeta.xml. */
package com.axioma.flatfilereader.dbmeta.model;

import java.util.List;

/** A composite (ETF) family and the factor models it supports. */
public class CompositeFamilyMetaData {

    private final String name_;
    private final List<String> models_;

    /**
     * @param name family name
     * @param models names of the supported factor models
     */
    public CompositeFamilyMetaData(String name, List<String> models) {
        name_ = name;
        models_ = models;
    }

    /** @return the family name */
    public String getName() {
        return name_;
    }

    /** @return the names of the supported factor models */
    public List<String> getModels() {
        return models_;
    }
}
