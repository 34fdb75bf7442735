/*
 * Builds workspace groups from the database's fundamental-attribute headers for one date, plus the
 * market.MIC attribute when present, and later fills them with asset values.
 * createFundamentalAttributes must run first. It builds each group, records a map from attribute
 * name to group identity, and handles price and MIC specially. updateFundamentalAttributes hands
 * that map to the inherited updateAttributes, and unloadProvider clears the lists at the end.
 */
package com.bravivex.portfolioprecision.dbdao;

import com.axioma.idatacontroller.IDataController;
import com.axioma.model.Tag;
import com.axioma.model.asset.Asset;
import com.axioma.model.attribute.Attribute;
import com.axioma.model.currency.CurrencyAttribute;
import com.bravivex.portfolioprecision.Group;
import com.bravivex.portfolioprecision.Unit;
import com.bravivex.portfolioprecision.Workspace;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;

import org.joda.time.LocalDate;

class FundamentalAttributesFromDatabaseProvider extends AttributeBuilder
{
    static final String   LOCAL_PRICES_GROUP_ID = "LocalPrices";
   
    List<String> warnings = new ArrayList<String>();
    List<String> error = new ArrayList<String>();
    private List<Group> fundamentalAttributes_;
    private Group micAttribute;
   
    private Map<String, String> attrDtoId_FundGpId_Map_;
        
    
	public FundamentalAttributesFromDatabaseProvider(Workspace ws, IDataController dctx, LocalDate jdate)
    {	    
        super(ws, dctx, jdate);
        ws_ = ws;
        dctx_ = dctx;
        jdate_ = jdate;
    }
	
	
	
	CurrencyAttribute  getExchangeRateAttribute()
	{
		// Fetched anew on each call; createFundamentalAttributes stores the result in the
		// inherited exchrate_ field.
		return dctx_.getCurrencyAttribute("Exchange Rate", jdate_);
	}
	
	
    void createFundamentalAttributes()
    {	
    	attrDtoId_FundGpId_Map_ = new HashMap<String, String>();
    	fundamentalAttributes_ = new ArrayList<Group>();
    	
    	exchrate_ = getExchangeRateAttribute();
    	
		SortedSet<Attribute<?>> fundAtts = dctx_.getAttributeHeadersForTag(Tag.FUNDAMENTAL_ATTRIBUTE, jdate_, jdate_);
		Attribute<?> mic = dctx_.getAttribute("market.MIC", jdate_);
		// MIC is fetched separately from the tagged headers and is added to that set only when the
		// date has it.
		if(mic != null)
			fundAtts.add(mic);
		for (Attribute<?> fundAtt: fundAtts)
		{
			// Attributes whose name already matches a workspace group are skipped, so they are
			// never mapped or updated.
			if (ws_.getGroup(fundAtt.getName()) != null)
			{
				continue;
			}		
			Group gp = buildGroup(ws_, fundAtt);
			// For price, the first group built is renamed LocalPrices with unit NUMBER. A second
			// group built from the same attribute becomes the listed, mapped and default price
			// group.
			if (gp.getIdentity().equals("market.Price") || gp.getIdentity().equals("Price"))
			{
				gp.setIdentity(LOCAL_PRICES_GROUP_ID);
				gp.setUnit(Unit.NUMBER);
				Group price = buildGroup(ws_, fundAtt);
				fundamentalAttributes_.add(price);
				attrDtoId_FundGpId_Map_.put(fundAtt.getName(), price.getIdentity());
				ws_.setDefaultPriceGroup(price);
			}
			else
			{
				// MIC is kept out of the returned list but is still mapped, so updates fill it
				// too.
				if(gp.getIdentity().equals("market.MIC"))
					micAttribute = gp;
				else 
					fundamentalAttributes_.add(gp);
				attrDtoId_FundGpId_Map_.put(fundAtt.getName(), gp.getIdentity());
			}
		}    	   
    }
    
       
    void updateFundamentalAttributes(Set<Asset> assetsDto)
    {
    	// Precondition: createFundamentalAttributes has run; otherwise the map passed here is
    	// null.
    	super.updateAttributes(attrDtoId_FundGpId_Map_, assetsDto);        
    }

    
    List<String> getWarnings()
	{
		return warnings;
	}
	
	@Override
	void unloadProvider() 
	{
		// warnings and error are nulled, so getWarnings returns null after this; the attribute map
		// is left intact.
		warnings.clear(); warnings = null;
		error.clear(); error = null;
		
		fundamentalAttributes_.clear(); fundamentalAttributes_ = null;
		micAttribute = null;
	}



	public List<Group> getFundamentalAttributes() {
		return fundamentalAttributes_;
	}
	
	public Group getMICAttribute() {
		return micAttribute;
	}
}
