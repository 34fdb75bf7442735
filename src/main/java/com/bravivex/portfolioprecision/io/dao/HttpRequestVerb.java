/*
 * Restricts the HTTP request verb property to the descriptions that HttpVerb supplies.
 */
package com.bravivex.portfolioprecision.io.dao;

import com.bravivex.portfolioprecision.io.dao.types.StringEnumeration;
import com.bravivex.utilities.io.http.HttpVerb;
import com.google.common.collect.Sets;

class HttpRequestVerb extends StringEnumeration {

    HttpRequestVerb() {
        // A linked set keeps the given order and drops duplicates; POST's string form is the
        // default.
        super(Sets.newLinkedHashSet(HttpVerb.getVerbDescriptions()), HttpVerb.POST.toString());
    }
}
