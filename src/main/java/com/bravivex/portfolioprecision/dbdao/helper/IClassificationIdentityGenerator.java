package com.bravivex.portfolioprecision.dbdao.helper;

/**
 * Generates the prefix used for the identity of child classification nodes stored in Portfolio Precision,
 * e.g. the <parent-name>.<client-name> naming system.
 */
public interface IClassificationIdentityGenerator
{
    /**
     * Returns the text placed before a child node's name. It may be empty.
     */
    String getChildPrefix(String parentNodeName);

    boolean removePrefix();
}
