/*
 * Reads full data documents through the shared XML DAO base with its data handler, installed by
 * the two-argument constructor the others delegate to, and opts out of rollback.
 */
package com.bravivex.portfolioprecision.io.dao.xml;

import com.bravivex.portfolioprecision.io.xml.AbstractDataDAO;

import java.net.URL;

import org.xml.sax.XMLReader;

public class XmlDataDAO extends AbstractDataDAO {

	public XmlDataDAO(XMLReader reader, ClassLoader cl) {
		super(reader, cl);
		setHandler(getDataHandler(this));
	}

	public XmlDataDAO(XMLReader reader) {
		this(reader, null);
	}

	public XmlDataDAO() {
		this((XMLReader) null);
	}

	@Override
	public URL getSchema() {
		return getClass().getResource( "/xsd/data.xsd" );
	}
	
	@Override
	public boolean supportsRollBack() {
		// Tells callers that data loaded by this reader cannot be undone through it.
		return false;
	}
	
	// Roll back is not supported; loaded data is left in place.
	@Override
	public void rollBack() {
	}

	@Override
	protected void info(String s) {
		getTargetLogger().info(s);
	}

}
