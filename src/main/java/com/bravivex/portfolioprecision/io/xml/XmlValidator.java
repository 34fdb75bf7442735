/*
 * Checks an XML input stream against one of a fixed set of schemas bundled on the classpath, with
 * one package-private method per document kind. Each of those methods passes its schema path to
 * the private validate. That method resolves the resource and hands the stream and URL to the
 * inherited validate. It then turns any exception, together with the inherited error count, into a
 * single boolean.
 */
package com.bravivex.portfolioprecision.io.xml;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

import org.apache.log4j.Logger;
import org.xml.sax.SAXException;

class XmlValidator extends SchemaValidator {

    /**
     * The same logger given to the superclass, kept here so the private validate can log debug and
     * error messages itself.
     */
    private Logger targetLogger;

    XmlValidator(Logger Logger) {
        super(Logger);
        this.targetLogger = Logger;
    }

    boolean validateWorkspace(InputStream in) {
        return validate(in, "/xsd/workspace.xsd");
    }

    boolean validateData(InputStream in) {
        return validate(in, "/xsd/data.xsd");
    }

    boolean validateStrategy(InputStream in) {
        return validate(in, "/xsd/strategy.xsd");
    }

    boolean validateConstraints(InputStream in) {
        return validate(in, "/xsd/constraints.xsd");
    }

    boolean validateRebalancing(InputStream in) {
        return validate(in, "/xsd/rebalancing.xsd");
    }

    boolean validateAccount(InputStream in) {
        return validate(in, "/xsd/account.xsd");
    }

    boolean validateGroup(InputStream in) {
        return validate(in, "/xsd/group.xsd");
    }

    boolean validateAssetSet(InputStream in) {
        return validate(in, "/xsd/assetset.xsd");
    }

    boolean validateMetagroup(InputStream in) {
        return validate(in, "/xsd/metagroup.xsd");
    }

    boolean validateFactorRiskModel(InputStream in) {
        return validate(in, "/xsd/factorModel.xsd");
    }

    boolean validateDenseRiskModel(InputStream in) {
        return validate(in, "/xsd/denseModel.xsd");
    }

    boolean validateTransactionCostModel(InputStream in) {
        return validate(in, "/xsd/costmodel.xsd");
    }

    boolean validateAssetMap(InputStream in) {
        return validate(in, "/xsd/map.xsd");
    }

    boolean validateGSTransactionCostModel(InputStream in) {
        return validate(in, "/xsd/gsshortfallmodel.xsd");
    }

    boolean validateBacktestWorkspace(InputStream in) {
        return validate(in, "/xsd/backtestworkspace.xsd");
    }

    /**
     * Returns true only when no SAXException or IOException is thrown and getErrorCount() reports
     * zero afterwards. A caught exception is logged by its message alone and yields false whatever
     * the count is.
     */
    private boolean validate(InputStream in, String xsdPath) {
        boolean ok = true;
        try {
            // A leading slash makes getResource look the path up from the classpath root rather
            // than relative to this class's package.
            URL url = getClass().getResource(xsdPath);
            // The isDebugEnabled guard skips building the message string when debug output is off.
            if (targetLogger.isDebugEnabled())
                targetLogger.debug("validating stream with schema: " + url.toExternalForm());
            validate(in, url);
        }
        catch (SAXException se) {
            targetLogger.error(se.getMessage());
            ok = false;
        }
        catch (IOException ioe) {
            targetLogger.error(ioe.getMessage());
            ok = false;
        }
        return ok && getErrorCount() == 0;
    }
}
