/*
 * Reads shortfall model documents through the shared XML DAO base: the two-argument constructor,
 * which the others delegate to, installs the handler from getGSShortfallModelsHandler, and
 * validation uses gsshortfallmodel.xsd from the classpath.
 */
package com.bravivex.portfolioprecision.io.dao.xml;

import com.bravivex.portfolioprecision.io.xml.AbstractDataDAO;

import java.net.URL;

import org.xml.sax.XMLReader;

public class XmlGoldmanSachsShortfallModelDAO  extends AbstractDataDAO {
	
	public XmlGoldmanSachsShortfallModelDAO(XMLReader reader, ClassLoader cl) {
		super(reader, cl);
		setHandler(getGSShortfallModelsHandler(this));
	}

	public XmlGoldmanSachsShortfallModelDAO(XMLReader reader) {
		this(reader, null);
	}

	public XmlGoldmanSachsShortfallModelDAO() {
		this((XMLReader)null);
	}
	
	@Override
	public URL getSchema() {
		return getClass().getResource( "/xsd/gsshortfallmodel.xsd" );
	}
	
	@Override
	protected void info(String s) {
		getTargetLogger().info(s);
	}
}
