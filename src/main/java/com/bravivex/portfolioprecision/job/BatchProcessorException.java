/*
 * Carries an integer return code alongside the message, so BatchProcessor can turn usage requests,
 * validation failures and processing errors into a process exit status.
 */
package com.bravivex.portfolioprecision.job;

/**
 * Used for usage violations or usage requests
 */
public class BatchProcessorException extends Exception {
    
	private static final long serialVersionUID = 1L; 

	// codes for error conditions
    public static final int NO_ERROR = 0;
    /**
     * NO_ERROR is also the code for informational exits such as help, version and error-code
     * output, which end the run through this exception.
     */
    public static final int NO_BATCHJOB = 1;
    public static final int USAGE_ERROR = 100;
    public static final int XML_ERROR = 101;
    public final static int DATA_ERROR = 102; 
    public final static int UNKNOWN_ERROR = -1;

    /**
     * Every constructor overwrites this value.
     */
    private int errorCode_ = UNKNOWN_ERROR;

    /**
     * This constructor sets no message, so getMessage returns null and BatchProcessor logs and
     * prints null for it.
     */
    public BatchProcessorException(int errorCode) {
        this.errorCode_ = errorCode;
    }

    public BatchProcessorException(final String message, int errorCode,
            final Throwable cause) {
        super(message, cause);
        this.errorCode_ = errorCode;
    }

    public BatchProcessorException(final String message, int errorCode) {
        super(message);
        this.errorCode_ = errorCode;
    }

    public BatchProcessorException(final Throwable cause, int errorCode) {
        super(cause);
        this.errorCode_ = errorCode;
    }

    public int getErrorCode() {
        return errorCode_;
    }

}
