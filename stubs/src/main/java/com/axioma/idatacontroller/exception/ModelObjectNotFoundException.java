/* Stand-in for the data platform's library: a stored object to change or delete does not exist. */
package com.axioma.idatacontroller.exception;

public class ModelObjectNotFoundException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public ModelObjectNotFoundException(String message) {
        super(message);
    }
}
