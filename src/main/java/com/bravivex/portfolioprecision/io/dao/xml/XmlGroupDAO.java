/*
 * Reads group documents through the shared XML DAO base; the two-argument constructor installs the
 * groups handler for all three constructors, and groups.xsd on the classpath is the schema.
 */
package com.bravivex.portfolioprecision.io.dao.xml;

import com.bravivex.portfolioprecision.io.xml.AbstractDataDAO;

import java.net.URL;

import org.xml.sax.XMLReader;

public class XmlGroupDAO extends AbstractDataDAO {

	public XmlGroupDAO(XMLReader reader, ClassLoader cl) {
		super(reader, cl);
		setHandler(getGroupsHandler(this));
	}

	public XmlGroupDAO(XMLReader reader) {
		this(reader, null);
	}

	public XmlGroupDAO() {
		this((XMLReader)null);
	}

	@Override
	public URL getSchema() {
		return getClass().getResource( "/xsd/groups.xsd" );
	}

	@Override
	protected void info(String s) {
		getTargetLogger().info(s);
	}
}
