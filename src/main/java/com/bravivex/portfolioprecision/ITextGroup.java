package com.bravivex.portfolioprecision;

import java.util.Collection;
import java.util.Iterator;
import java.util.Map;

/**
 * This interface extends IGroup, and adds features to handle computations with
 * missing and/or text values contained in given instance(s) of this group
 */
public interface ITextGroup extends IGroup {

    /**
     * Text values are held alongside the numeric ones; this returns the text form for one asset.
     */
    public String getTextComposition(Asset asset);
    
    public void setComposition(Asset asset, String value);
    
    public void removeComposition(Asset asset);
    
    public void destroy();

    public boolean canBeBenchmark();
	
    /**
     * Numeric reads and writes from IGroup are declared again here next to the text forms.
     */
    public double getComposition(Asset asset);

    public void setComposition(Collection<AssetValue> avList);

    public void setComposition(AssetValue av);

    public void setComposition(Asset asset, double value);

    public double getCompositionSum();

    public Iterator<AssetValue> iterator();

    /**
     * Walks asset-to-text entries, separately from the AssetValue iterator above.
     */
    public Iterator<Map.Entry<Asset, String>> getTextGroupIterator();

    public void validityCheck();

    public void buildTextElement();

    public Map<Asset,String> getAssetCompositions();

}
