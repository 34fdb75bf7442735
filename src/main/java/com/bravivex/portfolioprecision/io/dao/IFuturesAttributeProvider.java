package com.bravivex.portfolioprecision.io.dao;

import java.util.Set;

/**
 * Provides the groups that hold the attributes specific to futures positions.
 */
public interface IFuturesAttributeProvider {

    /**
     * Returns the groups which contain the futures specific attributes
     * @return Set of groups which contain futures specific attributes
     */
    public Set<String> getFutureAttributeGroups();
}
