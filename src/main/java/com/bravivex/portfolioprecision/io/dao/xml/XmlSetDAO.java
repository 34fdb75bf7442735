/*
 * Reads asset set documents through the shared XML DAO base with the same asset-sets handler and
 * set.xsd schema that XmlAssetSetDAO uses, installed by the two-argument constructor.
 */
package com.bravivex.portfolioprecision.io.dao.xml;

import com.bravivex.portfolioprecision.io.xml.AbstractDataDAO;

import java.net.URL;

import org.xml.sax.XMLReader;

public class XmlSetDAO extends AbstractDataDAO {

	public XmlSetDAO(XMLReader reader, ClassLoader cl) {
		super(reader,cl);
		setHandler(getAssetSetsHandler(this));
	}

	public XmlSetDAO(XMLReader reader) {
		this(reader, null);
	}

	public XmlSetDAO() {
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
