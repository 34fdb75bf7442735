/* Stand-in for the data platform's library: a strict handler throws at the first error, a lenient one collects them. */
package com.axioma.model.compute;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class DefaultErrorHandler {
    private final boolean strict;
    private final List<ComputationError> errors = new ArrayList<>();

    private DefaultErrorHandler(boolean strict) {
        this.strict = strict;
    }

    public static DefaultErrorHandler getStrictErrorHandler() {
        return new DefaultErrorHandler(true);
    }

    public static DefaultErrorHandler getLenientErrorHandler() {
        return new DefaultErrorHandler(false);
    }

    /** Reports an error: thrown by a strict handler, kept by a lenient one. */
    public void error(String message) {
        if (strict) {
            throw new ComputationException(message, Collections.emptyList());
        }
        errors.add(new ComputationError(message, Collections.emptyList()));
    }

    public List<ComputationError> getErrors() {
        return errors;
    }
}
