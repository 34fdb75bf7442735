/*
 * Gives DAOs a lazily built list of risk-model names from the 'selected-riskmodels' property and a
 * region count derived from it. getSelectedRiskModels fills the cached list on its first call,
 * after properties are set. getNumberOfRegions reads that cache along with the meta version
 * numbers held statically by DbMasterProviderDAO. unloadProvider clears the cache so that a later
 * load reads the property again.
 */
package com.bravivex.portfolioprecision.dao;

import com.bravivex.portfolioprecision.io.dao.DAOPropertyType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.concurrent.NotThreadSafe;

/**
 * This abstract class encapsulates the optional property called
 * 'selected-riskmodels'. The property contains a comma-separated 
 * list of riskmodels that should be extracted from the database - if the 
 * property is not set then the list of selected riskmodels is empty.
 *
 */
@NotThreadSafe
public abstract class DbProviderWithSelectedRiskModelsDAO extends DbProviderDAO
{
	
	/**Names of various properties used by the Axioma Database DAOs.*/
    public static final String SELECTED_RISKMODELS = "selected-riskmodels";
    
    /**
     * Null means the property has not been read yet; an empty list means the property was absent.
     */
    protected List<String>      selectedRiskModels_ = null;
	
	DbProviderWithSelectedRiskModelsDAO(final Map<String, DAOPropertyType> propTypes,
			 								             final Map<String, String>          reqProps, 
			                               final Map<String, String>          resProps, 
			                               final Map<String, String>          optProps)
	{
		this(propTypes, reqProps, resProps, optProps, new HashSet<String>());
	}
	
	DbProviderWithSelectedRiskModelsDAO(final Map<String, DAOPropertyType> propTypes,
			 								             final Map<String, String>          reqProps, 
			                               final Map<String, String>          resProps, 
			                               final Map<String, String>          optProps,
			                               final Set<String>          				  propDeps)
	{
		super(propTypes, reqProps, resProps, optProps, propDeps);
	}
	
	protected void getSelectedRiskModels()
	{
		// props_ must already be set, because getRiskModelListFromString reads it.
		if (this.selectedRiskModels_ == null)
		    this.selectedRiskModels_ = getRiskModelListFromString();
	}
	
	private List<String> getRiskModelListFromString()
    {
	    final String selectedModels = this.props_.getProperty(SELECTED_RISKMODELS);
	
	    if (selectedModels != null)
	    {
		    // The names are not trimmed, so "A, B" yields "A" and " B". Arrays.asList returns a
		    // fixed-size list, so add or remove on it throws.
		    final String[] models = selectedModels.split(",");
		    return Arrays.asList(models);
	    }
	    else
	    {
	    	return new ArrayList<String>();
	    }
    }
 
	protected int getNumberOfRegions()
	{
	    int regions = 0;
	    if ((selectedRiskModels_ != null) &&
	    	(selectedRiskModels_.size() > 0))
	    {
	        // The count stays 0 unless models are selected and the meta version is 2.x with minor
	        // above 0. For example, two models under version 2.1 give 2 + 3 = 5.
	        if ((DbMasterProviderDAO.dbMetaMajorVersionNumber_ == 2) &&
	            (DbMasterProviderDAO.dbMetaMinorVersionNumber_ > 0)) 
	        {
	        	final int cover2_0And2_1InSameDirectory = 3;
	        	regions = selectedRiskModels_.size() + cover2_0And2_1InSameDirectory;
	        }
	    }
	    return regions;
	}
	
	@Override
    public void unloadProvider()
    {
        super.unloadProvider();
        // Resetting to null makes the next load parse the property again.
        this.selectedRiskModels_ = null;
    }
}
