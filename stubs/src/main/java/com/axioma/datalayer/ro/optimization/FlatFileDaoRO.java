/* Stand-in for the data platform's library: resource object (JSON DTO) of the optimization service. */
package com.axioma.datalayer.ro.optimization;

import java.util.Map;

public class FlatFileDaoRO {
    private String daoType;
    private String url;
    private Map<String, Object> properties;

    public String getDaoType() {
        return daoType;
    }

    public String getUrl() {
        return url;
    }

    public Map<String, Object> getProperties() {
        return properties;
    }
}
