/*
 * Restricts the HTTP authentication property to the descriptions that HttpAuthenticationType
 * supplies.
 */
package com.bravivex.portfolioprecision.io.dao;

import com.bravivex.portfolioprecision.io.dao.types.StringEnumeration;
import com.bravivex.utilities.io.http.HttpAuthenticationType;
import com.google.common.collect.Sets;

class HttpAuthType extends StringEnumeration {

    HttpAuthType() {
        // A linked set keeps their order and drops duplicates; the default is NONE's string form.
        super(Sets.newLinkedHashSet(HttpAuthenticationType.getTypeDescriptions()), HttpAuthenticationType.NONE.toString());
    }
}
