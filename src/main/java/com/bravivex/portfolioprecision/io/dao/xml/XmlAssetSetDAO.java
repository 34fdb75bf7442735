/*
 * Reads asset set documents through the shared XML DAO base: the two-argument constructor installs
 * the asset-sets handler and the others delegate to it, and the schema comes from set.xsd on the
 * classpath.
 */
package com.bravivex.portfolioprecision.io.dao.xml;

import com.bravivex.portfolioprecision.io.xml.AbstractDataDAO;

import java.net.URL;

import org.xml.sax.XMLReader;

public class XmlAssetSetDAO extends AbstractDataDAO {
	public XmlAssetSetDAO(XMLReader reader, ClassLoader cl) {
		super(reader, cl);
		setHandler(getAssetSetsHandler(this));
	}

	public XmlAssetSetDAO(XMLReader reader) {
		this(reader, null);
	}

	public XmlAssetSetDAO() {
		this((XMLReader) null);
	}

	@Override
	public URL getSchema() {
		return getClass().getResource( "/xsd/set.xsd" );
	}
	
	@Override
	protected void info(String s) {
		getTargetLogger().info(s);
	}
}
