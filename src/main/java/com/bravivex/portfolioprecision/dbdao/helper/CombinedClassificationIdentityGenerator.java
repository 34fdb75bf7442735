package com.bravivex.portfolioprecision.dbdao.helper;

/**
 * A precision identity generator mainly attached to combined classification, where the stored classification name is
 * based on the combined name of two classifications.
 */
public class CombinedClassificationIdentityGenerator implements IClassificationIdentityGenerator
{
    private final String topLevelClassificationName_;

    public CombinedClassificationIdentityGenerator(String topLevelClassificationName)
    {
        topLevelClassificationName_ = topLevelClassificationName;
    }

    @Override
    public String getChildPrefix(String parentNodeName)
    {
        // Every child takes the top-level name as its prefix, whatever its parent is. For example,
        // "Top" gives "Top.".
        return topLevelClassificationName_ + '.';
    }

    @Override
    public boolean removePrefix()
    {
        return false;
    }
}
