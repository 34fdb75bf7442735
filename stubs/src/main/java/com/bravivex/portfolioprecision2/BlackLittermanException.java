/* Stand-in for the optimization engine's binding (com.bravivex.portfolioprecision2): unchecked error raised by the engine. */
package com.bravivex.portfolioprecision2;

/**
 * Error raised by the engine; unchecked, the project only catches it and reads the message.
 */
public class BlackLittermanException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    /**
     * @param msg the message
     */
    BlackLittermanException(String msg) {
        super(msg);
    }
}
