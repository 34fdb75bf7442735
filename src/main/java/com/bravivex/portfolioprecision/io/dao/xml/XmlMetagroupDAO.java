/*
 * Reads metagroup documents through the shared XML DAO base; each constructor ends in the
 * two-argument form, which installs the metagroups handler, and the schema is metagroups.xsd on
 * the classpath.
 */
package com.bravivex.portfolioprecision.io.dao.xml;

import com.bravivex.portfolioprecision.io.xml.AbstractDataDAO;

import java.net.URL;

import org.xml.sax.XMLReader;

public class XmlMetagroupDAO extends AbstractDataDAO {

	public XmlMetagroupDAO(XMLReader reader, ClassLoader cl) {
		super(reader, cl);
		setHandler(getMetagroupsHandler(this));
	}

	public XmlMetagroupDAO(XMLReader reader) {
		this(reader, null);
	}

	public XmlMetagroupDAO() {
		this((XMLReader)null);
	}
		
	@Override
	public URL getSchema() {
		return getClass().getResource( "/xsd/metagroups.xsd" );
	}
	
	@Override
	protected void info(String s) {
		getTargetLogger().info(s);
	}
	
}
