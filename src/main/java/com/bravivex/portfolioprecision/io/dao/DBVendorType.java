/*
 * Restricts a database vendor property to a fixed list of two names.
 */
package com.bravivex.portfolioprecision.io.dao;

import com.bravivex.portfolioprecision.io.dao.types.StringEnumeration;

class DBVendorType extends StringEnumeration {

    public DBVendorType() {
        // Only "sqlserver" and "postgresql" are listed, and "sqlserver" is the default.
        super(
            new String[] {
                "sqlserver",
                "postgresql"
            },
            "sqlserver");
    }
}
