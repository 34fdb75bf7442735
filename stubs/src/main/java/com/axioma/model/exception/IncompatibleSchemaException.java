/* Stand-in for the data platform's library: the database schema version does not fit this library. */
package com.axioma.model.exception;

public class IncompatibleSchemaException extends Exception {
    private static final long serialVersionUID = 1L;

    public IncompatibleSchemaException(String message) {
        super(message);
    }
}
