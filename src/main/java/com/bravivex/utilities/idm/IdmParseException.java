package com.bravivex.utilities.idm;

/**
 * Thrown when a file is not a valid identifier map (IDM) file.
 */
public class IdmParseException extends Exception {

    private static final long serialVersionUID = 1L;

    /**
     * @param message what is wrong with the file
     */
    public IdmParseException(String message) {
        super(message);
    }

    /**
     * @param message what is wrong with the file
     * @param cause the underlying failure
     */
    public IdmParseException(String message, Throwable cause) {
        super(message, cause);
    }
}
