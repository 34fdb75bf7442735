/*
 * Reads transaction cost model XML using the base class's default url, on-error and on-invalid-ref
 * properties, with a transaction cost models handler and the costmodel.xsd classpath schema.
 */
package com.bravivex.portfolioprecision.io.dao.xml;

import com.bravivex.portfolioprecision.io.xml.AbstractDataDAO;

import java.net.URL;

import org.xml.sax.XMLReader;

public class XmlTransactionCostModelDAO extends AbstractDataDAO {

    public XmlTransactionCostModelDAO(XMLReader r, ClassLoader cl) {
        super(r, cl);
        setHandler(getTransactionCostModelsHandler(this));
    }

    public XmlTransactionCostModelDAO(XMLReader r) {
        this(r, null);
    }

    public XmlTransactionCostModelDAO() {
        this(null);
    }

    public URL getSchema() {
        return getClass().getResource("/xsd/costmodel.xsd");
    }

    protected void info(String s) {
        getTargetLogger().info(s);
    }
}
