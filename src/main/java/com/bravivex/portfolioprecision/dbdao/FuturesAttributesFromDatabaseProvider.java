/*
 * Builds one workspace group for each future-tagged attribute header on the given date, then loads
 * asset values into those groups. createFuturesAttributes must run before the update and getter
 * calls, because it creates the list and the attribute-name-to-group-identity map they use.
 * updateFuturesAttributes passes that map to the inherited updateAttributes.
 */
package com.bravivex.portfolioprecision.dbdao;

import com.axioma.idatacontroller.IDataController;
import com.axioma.model.Tag;
import com.axioma.model.asset.Asset;
import com.axioma.model.attribute.Attribute;
import com.bravivex.portfolioprecision.Group;
import com.bravivex.portfolioprecision.Workspace;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;

import org.joda.time.LocalDate;

class FuturesAttributesFromDatabaseProvider extends AttributeBuilder
{
	private List<String> warnings_;
	private List<String> error_;
	private List<Group> futuresAttributes_;
    private Map<String, String> attrDtoId_FutGpId_Map_;
	
	
	public FuturesAttributesFromDatabaseProvider(Workspace ws, IDataController dctx, LocalDate jdate)
    {
	    super(ws, dctx, jdate);
	    warnings_ = Lists.newArrayList();
        error_ = Lists.newArrayList();
        ws_ = ws;
        dctx_ = dctx;
        jdate_ = jdate;
    }
	   
    void createFuturesAttributes()
    {
        attrDtoId_FutGpId_Map_ = Maps.newHashMap();
        futuresAttributes_ = new ArrayList<Group>();
        SortedSet<Attribute<?>> futureAtts = dctx_.getAttributeHeadersForTag(Tag.FUTURE_ATTRIBUTE, jdate_, jdate_);
        for (Attribute<?> futureAtt : futureAtts)
        {
            // Names already used by a workspace group are skipped, so no group is built or mapped
            // for them.
            if (ws_.getGroup(futureAtt.getName()) != null)
            {
                continue;
            }  
            Group gp = buildGroup(ws_, futureAtt);
            futuresAttributes_.add(gp);
            attrDtoId_FutGpId_Map_.put(futureAtt.getName(), gp.getIdentity());
        }        
    }
    
    void updateFuturesAttributes(Set<Asset> assetsDto)
    {
        // Same precondition as the getters: the map is null until createFuturesAttributes runs.
        super.updateAttributes(attrDtoId_FutGpId_Map_, assetsDto);        
    }
    
    List<String> getWarnings()
    {
        return warnings_;
    }
    
    @Override
    void unloadProvider() 
    {
        // The lists are cleared and nulled, so getWarnings returns null afterwards; the map is
        // kept.
        warnings_.clear(); warnings_ = null;
        error_.clear(); error_ = null;
        futuresAttributes_.clear(); futuresAttributes_ = null;        
    }

    public Set<String> getFuturesAttributeGroups()
    {
        // Returns the map's key view, which holds attribute names rather than group identities and
        // reflects later changes to the map.
        return attrDtoId_FutGpId_Map_.keySet();
    }

    public List<Group> getFutureAttributes()
    {
        return futuresAttributes_;
    }
}
