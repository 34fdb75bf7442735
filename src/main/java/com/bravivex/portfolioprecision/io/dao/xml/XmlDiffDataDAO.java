/*
 * Reads diff documents through the shared XML DAO base with the diff-data handler installed by the
 * two-argument constructor, and, like the full data reader, reports no rollback.
 */
package com.bravivex.portfolioprecision.io.dao.xml;

import com.bravivex.portfolioprecision.io.xml.AbstractDataDAO;

import java.net.URL;

import org.xml.sax.XMLReader;

public class XmlDiffDataDAO extends AbstractDataDAO {

	public XmlDiffDataDAO(XMLReader reader, ClassLoader cl) {
		super(reader, cl);
		setHandler(getDiffDataHandler(this));
	}

	public XmlDiffDataDAO(XMLReader reader) {
		this(reader, null);
	}

	public XmlDiffDataDAO() {
		this((XMLReader)null);
	}

	@Override
	public URL getSchema() {
		return getClass().getResource( "/xsd/diff.xsd" );
	}
	
	@Override
	public boolean supportsRollBack() {
		return false;
	}
	
	/**
	 * Empty override: nothing applied from a diff is undone here, matching supportsRollBack
	 * returning false.
	 */
	@Override
	public void rollBack() {
	}

	@Override
	protected void info(String s) {
		getTargetLogger().info(s);
	}

}
