package com.bravivex.portfolioprecision.io.xml;

import com.bravivex.portfolioprecision.dao.DbProviderDAO;
import com.bravivex.portfolioprecision.dbdao.DatabaseProviderDAO;

import java.util.Properties;

import org.xml.sax.Attributes;

/**
 * SAX Handler for DAO properties
 */
class DAOPropertyHandler extends WorkspaceElementHandler 
{
    private Properties props;
	private Properties propertiesModifications;
	private boolean replaceInsteadOfAppend_;

    /**
     * Constructor
     */
    DAOPropertyHandler(BaseHandler wh) 
    {
        super(wh);
    }

	/**
	 * Get the modifications applied to the script at load time.
	 *
	 * @return propertiesModifications
	 */
	public Properties getPropertiesModifications() {
		return propertiesModifications;
	}

    /**
     * Set the properties that will be used
     * @param p Properties
     */
    void setProperties(Properties p)  
    {
        this.props = p;
    }

    /**
     * Destroy all heavy weight members
     */
    void destroy() 
    {
    	getParentHandler().destroy();
    }

    /**
     * Request a PROPERTY
     */
    public void startElement(String namespaceURI, String localName, String qName, Attributes atts)    
    {
        if(qName.equals("PROPERTY")) 
        {
        	String name = atts.getValue("name");
            String value = atts.getValue("value");
			if (replaceInsteadOfAppend_)
			{
				// In replace mode a modification is used only when it is non-empty; otherwise the
				// document value stays.
				value = getStringToReplaceValue(name, value, propertiesModifications);
			}
			else
			{
				//Append the given modification to the value.
				value += getStringToAppendInValue(name, propertiesModifications);
			}
            // In append mode a non-empty modification is added after a comma, e.g. value "A" with
            // modification "B" becomes "A,B". A later PROPERTY with the same name overwrites an
            // earlier one.
            props.setProperty(name, value);
        }
    }

	/**
	 * Used to replace an existing value with a modification.
	 * @param name of property to modified.
	 * @param value to be modified.
	 * @param propsFilters where to find modification for this property.
	 * @return new modified value.
	 */
	private String getStringToReplaceValue(String name, String value,
	                                       Properties propsFilters) {
		String newValue = "";
		if (propsFilters != null)
		{
			newValue = propsFilters.getProperty(name);
			if (newValue != null && newValue.length() > 0) {
				value = newValue;
			}
		}
		return value;
	}

	/**
	 * Returns the string to append to the value: the modification prefixed
	 * with a comma, or an empty string if there is no modification.
	 *
	 * @param name   of attribute to modify.
	 * @param propsFilters where modification lies for day to day and rebalancing.
	 * @return the string to append.
	 */
	private String getStringToAppendInValue(String name, Properties propsFilters) {
		String value = "";
		if (propsFilters != null)
		{
			value = propsFilters.getProperty(name);
			if (value != null && value.length() > 0)
			{
				value = "," + value;
			} else {
				value = "";
			}
		}
		return value;
	}

	/**
	 * Set the modifications applied to the script at load time.
	 *
	 * @param props:                     New modifications for current scenario.
	 * @param replaceInsteadOfAppend_ Setting whether to replace or to append for modification.
	 */
	protected void setPropertiesModifications(Properties props, boolean replaceInsteadOfAppend_) {
		this.propertiesModifications = props;
		this.replaceInsteadOfAppend_ = replaceInsteadOfAppend_;
	}

	/**
     * End element handling
     */
    public void endElement(String namespaceURI, String localName, String qName)
    {
        if(qName.equals("PROPERTIES")) 
        {
        	// Only the master database provider gets the lookback property; every other class goes
        	// through the composite property step.
        	if (((DAOHandler) getParentHandler()).getClassName().equalsIgnoreCase("com.bravivex.portfolioprecision.dbdao.DatabaseMasterProviderDAO")) {
        		appendLookbackProperty();
        	} else {
        		appendDbCompositeProperty();
        	}
            super.resetHandler();
        }
    }

    
	private void appendDbCompositeProperty() {
		if (getParentHandler() instanceof DAOHandler) {
			// The returned properties become defaults of a fresh Properties, visible through
			// getProperty but not through keySet or entrySet.
			props = new Properties(DbProviderDAO.appendDbCompositeProperty(((DAOHandler) getParentHandler()).getClassName(), props));
		}
	}

	private void appendLookbackProperty() {
		if (getParentHandler() instanceof DAOHandler) {
			props = new Properties(DatabaseProviderDAO.appendLookbackProperty(((DAOHandler) getParentHandler()).getClassName(), props, propertiesModifications));
		}

	}
}
