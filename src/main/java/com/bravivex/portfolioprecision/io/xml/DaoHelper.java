package com.bravivex.portfolioprecision.io.xml;

import com.bravivex.portfolioprecision.ReferencedElement;
import com.bravivex.portfolioprecision.Workspace;
import com.bravivex.portfolioprecision.WorkspaceElement;
import com.bravivex.portfolioprecision.providers.DataProvider;

import java.util.Date;

/**
 * Centralized DAO methods
 */
abstract class DaoHelper extends ReferencedElement  
{

    /**
     * constructor
     * @param ws the workspace
     * @param id the id
     * @param desc the description
     * @param d the last updated
     */

	DaoHelper(Workspace ws, String id, String desc, Date d) 
	{
		super(ws, id, desc, d);
	}


	/**
	 * The provider is cast, so a provider that is not a DataProvider throws ClassCastException.
	 */
	protected static DataProvider getDataProvider(WorkspaceElement we)  
	{
		return (DataProvider)we.getProvider();
	}
	
	
 
}
