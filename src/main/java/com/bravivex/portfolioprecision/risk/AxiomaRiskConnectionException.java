/*
 * Unchecked exception carrying a message and, optionally, the causing Throwable, so callers need
 * not declare or catch it.
 */
package com.bravivex.portfolioprecision.risk;

public class AxiomaRiskConnectionException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public AxiomaRiskConnectionException(String message) {
        super(message);
    }

    public AxiomaRiskConnectionException(String message, Throwable cause) {
        super(message, cause);
    }
}
