/* Stand-in for the data platform's library: data controllers reached through the data web service; in the stand-in the service's
   host and port are those of the PostgreSQL server, its context is the database, and the application user logs in to it. */
package com.axioma.client.hybriddatacontroller;

import com.axioma.client.wsdatacontroller.util.WebServiceProperties;
import com.axioma.datacontroller.JdbcDataController;
import com.axioma.datacontroller.UserCredentials;
import com.axioma.idatacontroller.IDataController;
import com.axioma.model.exception.IncompatibleSchemaException;
import com.axioma.utils.DataSourceProperties;
import com.axioma.utils.exception.ValidationException;

public class HybridDataControllerFactory {
    private WebServiceProperties properties;

    public void setWebServiceProperties(WebServiceProperties properties) {
        this.properties = properties;
    }

    public void initialize() throws ValidationException {
        if (properties == null || properties.getHost() == null || properties.getPort() == null || properties.getContext() == null) {
            throw new ValidationException("Web service host, port and context must be set before initialize()");
        }
    }

    public IDataController getDataController(UserCredentials user) throws ValidationException, IncompatibleSchemaException {
        String url = "jdbc:postgresql://" + properties.getHost() + ":" + properties.getPort() + "/" + properties.getContext();
        return JdbcDataController.connect(new DataSourceProperties(user.getUsername(), user.getPassword(), url, "org.postgresql.Driver"), user);
    }
}
