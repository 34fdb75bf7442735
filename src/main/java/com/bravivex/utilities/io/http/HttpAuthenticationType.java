package com.bravivex.utilities.io.http;

import java.util.ArrayList;
import java.util.List;

/**
 * The HTTP authentication schemes for reading and writing resources by URL. {@link #toString()}
 * gives the description used as the value of the {@code http-authentication} property.
 */
public enum HttpAuthenticationType {

    /** No authentication. */
    NONE("None"),
    /** Basic authentication with the {@code http-username} and {@code http-password} properties. */
    BASIC("Basic");

    private final String description_;

    HttpAuthenticationType(String description) {
        description_ = description;
    }

    @Override
    public String toString() {
        return description_;
    }

    /**
     * @return the descriptions of all schemes, in declaration order
     */
    public static Iterable<String> getTypeDescriptions() {
        List<String> descriptions = new ArrayList<String>();
        for (HttpAuthenticationType type : values()) {
            descriptions.add(type.toString());
        }
        return descriptions;
    }
}
