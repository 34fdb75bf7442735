/* Stand-in for the data platform's library: validation failure (bad login, bad settings). */
package com.axioma.utils.exception;

public class ValidationException extends Exception {
    private static final long serialVersionUID = 1L;

    public ValidationException(String message) {
        super(message);
    }
}
