/*
 * Reads risk uncertainty model documents through the shared XML DAO base; every constructor ends
 * in the two-argument form, which installs the risk-uncertainty-models handler, with
 * riskuncertaintymodel.xsd on the classpath as schema.
 */
package com.bravivex.portfolioprecision.io.dao.xml;

import com.bravivex.portfolioprecision.io.xml.AbstractDataDAO;

import java.net.URL;

import org.xml.sax.XMLReader;

public class XmlRiskUncertaintyModelDAO extends AbstractDataDAO {

	public XmlRiskUncertaintyModelDAO(XMLReader reader, ClassLoader cl) {
		super(reader, cl);
		setHandler(getRiskUncertaintyModelsHandler(this));
	}

	public XmlRiskUncertaintyModelDAO(XMLReader reader) {
		this(reader, null);
	}

	public XmlRiskUncertaintyModelDAO() {
		this((XMLReader)null);
	}

	@Override
	public URL getSchema() {
		return getClass().getResource( "/xsd/riskuncertaintymodel.xsd" );
	}

	@Override
	protected void info(String s) {
		getTargetLogger().info(s);
	}
}
