/* Stand-in for the data platform's library: a computation failed. */
package com.axioma.model.compute;

import java.util.List;

public class ComputationException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public ComputationException(String message, List<?> details) {
        super(details.isEmpty() ? message : message + " " + details);
    }
}
