package com.bravivex.portfolioprecision.optimization;

/**
 * An exception specific to the construction of a {@link Decomposition} object.
 */
public class DecompositionException extends Exception {

	/**
	 * message_ is kept separately because two constructors never pass m to super, so the inherited
	 * message would be null there.
	 */
	private static final long serialVersionUID = 1L;

	private String message_;
	private boolean alphaDecompFailed_;
	private boolean holdingsDecompFailed_;
	
	/**
	 * Create an instance with a message string.
	 * 
	 * @param m message string
	 */
	public DecompositionException(String m) {
		message_ = m;
		// With no explicit flags, both the alpha and the holdings decomposition are reported as
		// failed.
		alphaDecompFailed_ = true;
		holdingsDecompFailed_ = true;
	}
	
	/**
	 * Create an instance with message string and cause.
	 *  
	 * @param m message string
	 * @param cause cause of this exception
	 */
	public DecompositionException(String m, Throwable cause) {
		super(m, cause);
		message_ = m;
		alphaDecompFailed_ = true;
		holdingsDecompFailed_ = true;		
	}	
	
	/**
	 * Create an instance with message string and indicated failures.
	 * 
	 * @param m message string
	 * @param alphaDecompFailed true if unable to generate alpha decomposition
	 * @param holdingsDecompFailed true if unable to generate holdings decomposition
	 */
	public DecompositionException(String m, boolean alphaDecompFailed,
			boolean holdingsDecompFailed) {
		message_ = m;
		alphaDecompFailed_ = alphaDecompFailed;
		holdingsDecompFailed_ = holdingsDecompFailed;		
	}
		
	/**
	 * Create an instance with messages string, cause and indicated failures.  
	 * 
	 * @param m message string
	 * @param cause cause of this exception
	 * @param alphaDecompFailed true if unable to generate alpha decomposition
	 * @param holdingsDecompFailed true if unable to generate holdings decomposition
	 */	
	public DecompositionException(String m, Throwable cause, 
			boolean alphaDecompFailed, boolean holdingsDecompFailed) {
		super(m, cause);
		message_ = m;
		alphaDecompFailed_ = alphaDecompFailed;
		holdingsDecompFailed_ = holdingsDecompFailed;		
	}
			
	/**
	 * True if alpha decomposition failed.
	 *  
	 * @return true if alpha decomposition failed
	 */
	public boolean isAlphaDecompFailed() {
		return alphaDecompFailed_;
	}
	
	/**
	 * True if holdings decomposition failed. 
	 *
	 * @return true if holdings decomposition failed
	 */
	public boolean isHoldingsDecompFailed() {
		return holdingsDecompFailed_;
	}
	
	
	/**
	 * Return the message string this exception was created with.
	 */
	@Override
	public String getMessage() {
		// Always returns the stored m, including for the constructors that leave the inherited
		// message null.
		return message_;
	}
	
}
