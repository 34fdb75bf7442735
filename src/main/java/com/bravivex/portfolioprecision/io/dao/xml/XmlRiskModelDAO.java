/*
 * Reads risk model documents through the shared XML DAO base; every constructor ends in the
 * two-argument form, which installs the risk-models handler, and the schema is riskmodels.xsd on
 * the classpath.
 */
package com.bravivex.portfolioprecision.io.dao.xml;

import com.bravivex.portfolioprecision.io.xml.AbstractDataDAO;

import java.net.URL;

import org.xml.sax.XMLReader;

public class XmlRiskModelDAO extends AbstractDataDAO {

	public XmlRiskModelDAO(XMLReader reader, ClassLoader cl) {
		super(reader, cl);
		setHandler(getRiskModelsHandler(this));
	}

	public XmlRiskModelDAO(XMLReader reader) {
		this(reader, null);
	}

	public XmlRiskModelDAO() {
		this((XMLReader)null);
	}

	@Override
	public URL getSchema() {
		return getClass().getResource( "/xsd/riskmodels.xsd" );
	}
	
	@Override
	protected void info(String s) {
		getTargetLogger().info(s);
	}
}
