/*
 * Stores a text value for each asset on behalf of a group, where groups of other kinds hold
 * numeric compositions. The owning group passed to the constructor must also be a
 * ReferencedElement. Each change to the map ends with fireUpdated on the owner. The numeric
 * composition and symbol-group methods throw UnsupportedOperationException, so the text map is
 * read through getTextGroupIterator or getAssetCompositions.
 */
package com.bravivex.portfolioprecision;

import com.bravivex.portfolioprecision2.AssetSymbolGroup;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

//helper class to manage ITextGroup
class TextGroupWorker {

	/**
	 * Both fields hold the same owner object, typed once as the group interface and once as
	 * ReferencedElement so the worker can send update notifications.
	 */
	private final ITextGroup delegator_;
	private final ReferencedElement reDelegator_;
    private HashMap<Asset, String> assetCompositions_;
    
    TextGroupWorker(ITextGroup delegator)
    {
    	if (!(delegator instanceof ReferencedElement))
        {
    		throw new IllegalArgumentException("delegator is of an unexpected type");
        }
        
        delegator_ = delegator;
        reDelegator_ = (ReferencedElement)delegator;
        this.assetCompositions_ = new HashMap<Asset, String>();
    }

    String getTextComposition(Asset a)
    {
    	// Returns null for an asset that has no stored text.
    	delegator_.validityCheck();
    	return assetCompositions_.get(a);
    }
    
    void setComposition(Asset a, String text)
    {

    	// The owner's numeric composition for the asset is set to zero before the text is stored;
    	// an owner that is neither a TextGroup nor a DynamicGroup throws here, leaving the map
    	// unchanged.
    	if (delegator_ instanceof TextGroup) 
    		((TextGroup)delegator_).setSuperComposition(a, 0);
    	else if (delegator_ instanceof DynamicGroup)
    		((DynamicGroup)delegator_).setSuperComposition(a, 0);
    	else
    		throw new IllegalArgumentException("delegator is of an unexpected type");
    	
        assetCompositions_.put(a, text);

        reDelegator_.fireUpdated();
    }

    void removeComposition(Asset asset)
    {
    	assetCompositions_.remove(asset);
        // Listeners are notified even when the asset had no entry.
        reDelegator_.fireUpdated();
    }

    
    AssetSymbolGroup getCurrencyAssetSymbolGroup(Group prices, double referenceSize) {
		throw new UnsupportedOperationException();
	}

	void destroy( )
	{
        assetCompositions_ = null;
	}
	
    boolean canBeBenchmark( )
    {
        return false;
    }
    
    Map<Asset, String> getAssetCompositions() {
		// Read-only view backed by the live map, so later changes show through it.
		return Collections.unmodifiableMap(assetCompositions_);
	}
    
    double getComposition(Asset a) {
		throw new UnsupportedOperationException();
	}
    
    void setComposition(Collection<AssetValue> weights)
    {
    	throw new UnsupportedOperationException();
	}
    
    void setComposition(AssetValue weight)
    {
    	throw new UnsupportedOperationException();
	}
    
    void setComposition(Asset a, double value)
    {
    	throw new UnsupportedOperationException();
	}
    
    double getCompositionSum( ) 
    {
    	throw new UnsupportedOperationException();
    }   
    
    AssetSymbolGroup getAssetSymbolGroup()
    {
    	throw new UnsupportedOperationException();
    }
    
    Iterator<AssetValue> iterator()
    {
    	throw new UnsupportedOperationException("Use getTextGroupIterator() instead");
    }
    
    Iterator<Map.Entry<Asset, String>> getTextGroupIterator( ) 
    {
    	// The owner builds its text element first, so the iterator walks the map as it stands
    	// after that build.
    	delegator_.buildTextElement();
  		GroupIterator git = new GroupIterator(delegator_);
  		return git;
  	}
    
    class GroupIterator implements Iterator<Map.Entry<Asset, String>>
	{
    	Iterator <Map.Entry<Asset, String>> it_;
    	
    	GroupIterator(ITextGroup g)
    	{

    		// Walks the worker's map through its read-only view, so entries cannot be changed
    		// through this iterator.
    		it_ = getAssetCompositions().entrySet().iterator();
    		
    	}

		@Override
		public boolean hasNext() 
		{

			return it_.hasNext();
		}

		@Override
		public Map.Entry<Asset, String> next() 
		{
			Map.Entry<Asset, String> currentAssetCompositionPair = it_.next();
			
			return currentAssetCompositionPair;
		}

		@Override
		public void remove() 
		{
			throw new UnsupportedOperationException("Remove is not allowed");
		}
		
	}
    
  

	void clear() 
	{
		assetCompositions_.clear();
		reDelegator_.fireUpdated();
		
	}
    
    
}
