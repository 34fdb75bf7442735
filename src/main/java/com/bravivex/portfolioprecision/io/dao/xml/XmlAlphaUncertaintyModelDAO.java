/*
 * Reads alpha uncertainty model documents through the shared XML DAO base, installing the
 * alpha-uncertainty-models handler in the two-argument constructor that the other constructors
 * delegate to.
 */
package com.bravivex.portfolioprecision.io.dao.xml;

import com.bravivex.portfolioprecision.io.xml.AbstractDataDAO;

import java.net.URL;

import org.xml.sax.XMLReader;

public class XmlAlphaUncertaintyModelDAO extends AbstractDataDAO {

	public XmlAlphaUncertaintyModelDAO(XMLReader reader, ClassLoader cl) {
		super(reader, cl);
		setHandler(getAlphaUncertaintyModelsHandler(this));
	}

	public XmlAlphaUncertaintyModelDAO(XMLReader reader) {
		this(reader, null);
	}

	public XmlAlphaUncertaintyModelDAO() {
		// The cast picks the one-argument constructor, so the reader and the class loader both end
		// up null.
		this((XMLReader)null);
	}

	@Override
	public URL getSchema() {
		return getClass().getResource( "/xsd/alphauncertaintymodel.xsd" );
	}
	
	@Override
	protected void info(String s) {
		getTargetLogger().info(s);
	}
}
