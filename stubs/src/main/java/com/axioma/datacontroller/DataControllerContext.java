/* Stand-in for the data platform's library: what IDataController.getContext() returns (the user and the data source). */
package com.axioma.datacontroller;

import com.axioma.utils.DataSourceProperties;

public class DataControllerContext {
    private final UserCredentials userCredentials;
    private final DataSourceProperties dataSourceProperties;

    public DataControllerContext(UserCredentials userCredentials, DataSourceProperties dataSourceProperties) {
        this.userCredentials = userCredentials;
        this.dataSourceProperties = dataSourceProperties;
    }

    public UserCredentials getUserCredentials() {
        return userCredentials;
    }

    public DataSourceProperties getDataSourceProperties() {
        return dataSourceProperties;
    }
}
