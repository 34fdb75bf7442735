/*
 * Checked exception carrying a message and, optionally, the cause that led to it.
 */
package com.bravivex.portfolioprecision.io.dao;

public class DAOProcessingException extends Exception {

    private static final long serialVersionUID = 1L;

    public DAOProcessingException(String message) {
        super(message);
    }

    public DAOProcessingException(String message, Throwable cause) {
        super(message, cause);
    }
}
