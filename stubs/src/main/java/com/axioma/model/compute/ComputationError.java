/* Stand-in for the data platform's library: one error found during a computation. */
package com.axioma.model.compute;

import java.util.List;

public class ComputationError {
    private final String message;
    private final List<RuntimeException> exceptions;

    public ComputationError(String message, List<RuntimeException> exceptions) {
        this.message = message;
        this.exceptions = exceptions;
    }

    public String getMessage() {
        return message;
    }

    public List<RuntimeException> getExceptions() {
        return exceptions;
    }
}
