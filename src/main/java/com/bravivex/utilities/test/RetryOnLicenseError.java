package com.bravivex.utilities.test;

import java.util.Locale;

import org.apache.log4j.Logger;
import org.junit.rules.TestRule;
import org.junit.runner.Description;
import org.junit.runners.model.Statement;

/**
 * JUnit rule that runs a test again, up to {@value #TRIES} times in all, when it fails with a
 * license error: a throwable whose message, or the message of one of its causes, mentions a
 * license. The last failure is rethrown. Other failures are rethrown at once.
 */
public class RetryOnLicenseError implements TestRule {

    private static final Logger LOG = Logger.getLogger(RetryOnLicenseError.class);
    private static final int TRIES = 3;
    private static final long PAUSE_MILLIS = 200;

    @Override
    public Statement apply(final Statement base, final Description description) {
        return new Statement() {
            @Override
            public void evaluate() throws Throwable {
                for (int attempt = 1; ; attempt++) {
                    try {
                        base.evaluate();
                        return;
                    } catch (Throwable t) {
                        if (attempt >= TRIES || !isLicenseError(t)) {
                            throw t;
                        }
                        LOG.warn(description.getDisplayName() + " failed with a license error, try " + attempt
                                + " of " + TRIES + ": " + t.getMessage());
                        Thread.sleep(PAUSE_MILLIS);
                    }
                }
            }
        };
    }

    private static boolean isLicenseError(Throwable t) {
        int depth = 0;
        for (Throwable c = t; c != null && depth < 20; c = c.getCause(), depth++) {
            String message = c.getMessage();
            if (message != null && message.toLowerCase(Locale.ROOT).contains("licen")) {
                return true;
            }
        }
        return false;
    }
}
