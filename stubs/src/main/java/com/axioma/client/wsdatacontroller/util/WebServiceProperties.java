/* Stand-in for the data platform's library: address of the data web service (in the stand-in: PostgreSQL host, port, database). */
package com.axioma.client.wsdatacontroller.util;

public class WebServiceProperties {
    private final String host;
    private final String port;
    private final String context;

    public WebServiceProperties(String host, String port, String context) {
        this.host = host;
        this.port = port;
        this.context = context;
    }

    public String getHost() {
        return host;
    }

    public String getPort() {
        return port;
    }

    public String getContext() {
        return context;
    }
}
