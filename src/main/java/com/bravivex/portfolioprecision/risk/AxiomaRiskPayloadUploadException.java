/*
 * Unchecked exception built from a message alone or from a message plus the Throwable that caused
 * it.
 */
package com.bravivex.portfolioprecision.risk;

public class AxiomaRiskPayloadUploadException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public AxiomaRiskPayloadUploadException(String message) {
        super(message);
    }

    public AxiomaRiskPayloadUploadException(String message, Throwable cause) {
        super(message, cause);
    }

}
