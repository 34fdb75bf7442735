/*
 * Declares a connector that builds a risk payload as a File, either from portfolio holdings, from
 * workspace asset sets or from existing files, and then uploads it or tests a connection. Each
 * builder reads its options from a Properties object whose keys are the PROP constants below. The
 * File a builder returns has the type that uploadPayload takes.
 */
package com.bravivex.portfolioprecision.risk;

import com.bravivex.portfolioprecision.AssetSet;
import com.bravivex.portfolioprecision.Holdings;
import com.bravivex.portfolioprecision.Workspace;

import java.io.File;
import java.util.Collection;
import java.util.List;
import java.util.Properties;

public interface IAxiomaRiskConnector {
    /**
     * Keys for the Properties argument of the createPayload methods.
     */
    String PROP_NAME = "portfolio-name";
    String PROP_PORTFOLIO_DATE = "portfolio-date";
    String PROP_BATCH_GROUP = "batch-group";
    String PROP_CLIENT_ID_MAP = "client-id-map";
    String PROP_REPORT_PROCESSOR = "report-processor";
    String PROP_OUTPUT_DIR = "output-dir";

    File createPayloadFromPortfolio(Holdings portfolioHoldings,
                                    Workspace ws,
                                    List<String> instrumentLookupMaps,
                                    Collection<String> positionAttributes,
                                    Properties props);

    File createPayloadFromWorkspace(
            Workspace ws,
            Collection<AssetSet> assetSets,
            List<String> instrumentLookupMaps, Properties props);

    /**
     * Builds a payload from existing files instead of workspace data.
     */
    File createPayloadFromFiles(List<File> files, Properties props);

    /**
     * The payload parameter can take the File returned by any createPayload method. Unlike
     * testConnection, no unit is given here for timeout.
     */
    void uploadPayload(File payload, String hostname, String username,
            String password,  int port, int timeout);

    /**
     * The timeout here is in milliseconds.
     */
    void testConnection(String hostname, String username, String password,
            int port, int timeoutMillis);
}
