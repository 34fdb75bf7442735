package com.bravivex.portfolioprecision.dbdao.helper;

/**
 * A precision identity generator mainly attached with an Axioma Classification.
 */
public class AxiomaClassificationIdentityGenerator implements IClassificationIdentityGenerator
{
    public AxiomaClassificationIdentityGenerator()
    {
    }

    @Override
    public String getChildPrefix(String parentNodeName)
    {
        // Children get no prefix, so a child's identity is its own name.
        return "";
    }

    @Override
    public boolean removePrefix()
    {
        return false;
    }
}
