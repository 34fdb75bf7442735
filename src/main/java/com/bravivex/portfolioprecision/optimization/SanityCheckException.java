package com.bravivex.portfolioprecision.optimization;

/**
 * Exception reporting a failed sanity check.
 * 
 */
public class SanityCheckException extends Exception {
    private static final long serialVersionUID = 1L;
    private String message = null;

    /**
     * Create the exception with the given message.
     */
    public SanityCheckException(String m) {
        // The message is kept in this field instead of being passed to Exception, which is why
        // getMessage is overridden.
        message = m;
    }

    @Override
    public String getMessage() {
        return message;
    }
}
