/*
 * Reads account documents through the shared XML DAO base: every constructor funnels into the
 * two-argument one, which installs the base's accounts handler, and validation uses the
 * account.xsd classpath resource.
 */
package com.bravivex.portfolioprecision.io.dao.xml;

import com.bravivex.portfolioprecision.io.xml.AbstractDataDAO;

import java.net.URL;

import org.xml.sax.XMLReader;

public class XmlAccountDAO extends AbstractDataDAO {

	public XmlAccountDAO(XMLReader reader, ClassLoader cl) {
		super(reader, cl);
		setHandler(getAccountsHandler(this));
	}

	public XmlAccountDAO(XMLReader reader) {
		this(reader, null);
	}

	public XmlAccountDAO() {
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
