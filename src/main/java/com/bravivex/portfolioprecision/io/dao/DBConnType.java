/*
 * Restricts a property to the two DataConnectionMode keys, database or web services, with the
 * database key as the default.
 */
package com.bravivex.portfolioprecision.io.dao;

import com.bravivex.portfolioprecision.dbdao.DataConnectionMode;
import com.bravivex.portfolioprecision.io.dao.types.StringEnumeration;

class DBConnType extends StringEnumeration {

    public DBConnType() {
        // The accepted strings come from getKey(), so changing a mode's key changes which property
        // values are accepted.
        super(
                new String[] {
                    DataConnectionMode.DATABASE_CONNECTION.getKey(),
                    DataConnectionMode.WEB_SERVICES_CONNECTION.getKey()
                },
                DataConnectionMode.DATABASE_CONNECTION.getKey());
    }
}
