/*
 * Limits the error action property to "fatal" or "warn".
 */
package com.bravivex.portfolioprecision.io.dao;

import com.bravivex.portfolioprecision.io.dao.types.StringEnumeration;

class WarnFatalOnErrorAction extends StringEnumeration {
    WarnFatalOnErrorAction() {
        // "warn" is the default.
        super(new String[]{"fatal", "warn"},
            "warn");
    }
}
