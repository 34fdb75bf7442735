package com.bravivex.utilities.io.http;

import java.util.ArrayList;
import java.util.List;

/**
 * The HTTP methods for writing a resource by URL. {@link #toString()} gives the method name, the
 * value of the {@code http-write-verb} property.
 */
public enum HttpVerb {

    /** HTTP POST. */
    POST,
    /** HTTP PUT. */
    PUT;

    /**
     * @return the names of all methods, in declaration order
     */
    public static Iterable<String> getVerbDescriptions() {
        List<String> descriptions = new ArrayList<String>();
        for (HttpVerb verb : values()) {
            descriptions.add(verb.toString());
        }
        return descriptions;
    }
}
