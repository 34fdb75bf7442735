/*
 * Reads account group documents through the shared XML DAO base; the constructor chain ends in the
 * two-argument form, which installs the account-groups handler, and the schema is the account.xsd
 * classpath resource.
 */
package com.bravivex.portfolioprecision.io.dao.xml;

import com.bravivex.portfolioprecision.io.xml.AbstractDataDAO;

import java.net.URL;

import org.xml.sax.XMLReader;

public class XmlAccountGroupDAO extends AbstractDataDAO  {
	
	public XmlAccountGroupDAO(XMLReader reader, ClassLoader cl) {
		super(reader, cl);
		setHandler(getAccountGroupsHandler(this));
	}

	public XmlAccountGroupDAO(XMLReader reader) {
		this(reader, null);
	}

	public XmlAccountGroupDAO() {
		this(null, null);
	}

	@Override
	public URL getSchema() {
		return getClass().getResource( "/xsd/account.xsd" );
	}
	
	@Override
	protected void info(String s) {
		getTargetLogger().info(s);
	}

}
