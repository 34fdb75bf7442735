/*
 * Unchecked exception holding a message and, when given, the underlying Throwable, so throwers
 * need no throws clause.
 */
package com.bravivex.portfolioprecision.risk;

public class AxiomaRiskPayloadCreationException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public AxiomaRiskPayloadCreationException(String message) {
        super(message);
    }

    public AxiomaRiskPayloadCreationException(String message, Throwable cause) {
        super(message, cause);
    }
}
