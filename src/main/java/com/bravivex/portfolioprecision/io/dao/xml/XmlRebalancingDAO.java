/*
 * Reads rebalancing documents through the shared XML DAO base; every constructor ends in the
 * two-argument form, which installs the rebalancings handler, and the schema is rebalancing.xsd on
 * the classpath.
 */
package com.bravivex.portfolioprecision.io.dao.xml;

import com.bravivex.portfolioprecision.io.xml.AbstractDataDAO;

import java.net.URL;

import org.xml.sax.XMLReader;

public class XmlRebalancingDAO extends AbstractDataDAO {

	public XmlRebalancingDAO(XMLReader reader, ClassLoader cl) {
		super(reader, cl);
		setHandler(getRebalancingsHandler(this));
	}

	public XmlRebalancingDAO(XMLReader reader) {
		this(reader, null);
	}

	public XmlRebalancingDAO() {
		this((XMLReader)null);
	}

	@Override
	public URL getSchema() {
		return getClass().getResource( "/xsd/rebalancing.xsd" );
	}
	
	@Override
	protected void info(String s) {
		getTargetLogger().info(s);
	}
}
