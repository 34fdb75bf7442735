package com.bravivex.portfolioprecision.dbdao.helper;

/**
 * A precision identity generator mainly attached to a custom classification. When a client is saved to precision
 * the custom classification is given a new identity but children of the custom classification, just take on the name
 * of their parent with a dot separator.
 */
public class CustomClassificationIdentityGenerator implements IClassificationIdentityGenerator
{
    public CustomClassificationIdentityGenerator()
    {
    }

    @Override
    public String getChildPrefix(String parentNodeName)
    {
        // A child is prefixed with its parent's name. For example, parent "Sector" gives
        // "Sector.", and the prefixes grow with each level of nesting.
        return parentNodeName + '.';
    }

    @Override
    public boolean removePrefix()
    {
        return false;
    }
}
