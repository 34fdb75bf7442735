/*
 * Reads map documents through the shared XML DAO base, with the maps handler installed by the
 * two-argument constructor and map.xsd from the classpath serving as schema.
 */
package com.bravivex.portfolioprecision.io.dao.xml;

import com.bravivex.portfolioprecision.io.xml.AbstractDataDAO;

import java.net.URL;

import org.xml.sax.XMLReader;

public class XmlMapDAO extends AbstractDataDAO {

	public XmlMapDAO(XMLReader reader, ClassLoader cl) {
		super(reader, cl);
		setHandler(getMapsHandler(this));
	}
	
	public XmlMapDAO(XMLReader reader) {
		this(reader, null);
	}

	public XmlMapDAO() {
		this((XMLReader)null);
	}


	@Override
	public URL getSchema() {
		return getClass().getResource( "/xsd/map.xsd" );
	}

	@Override
	protected void info(String s) {
		getTargetLogger().info(s);
	}

}
