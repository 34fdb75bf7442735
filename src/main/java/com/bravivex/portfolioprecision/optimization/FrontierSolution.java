package com.bravivex.portfolioprecision.optimization;

/**
 * The {@link FrontierSolution} object contains the frontier, the current frontier 
 * value associated with this solution, and the results of the 
 * optimization which was performed.
 * 
 * @see RebalancingSolution
 * @see Frontier
 */
public class FrontierSolution 
	extends RebalancingSolution 
{
	private double currentValue_;
	private Frontier frontier_;
		
	public FrontierSolution(Frontier frontier, double currentValue) {
		super(frontier);
		frontier_ = frontier; 
		currentValue_ = currentValue;
	}
	
	/**
	 * Evaluate a frontier sub-solution.
	 */
	@Override
	public void evaluate() {
		
		try {
			// Sanity failures are rethrown as unchecked IllegalStateException, as in
			// Frontier.solve.
			frontier_.sanityCheck();
		}
		catch(SanityCheckException se) {
			throw new IllegalStateException(se.getMessage());
		}
		catch(Exception e) {
			throw new IllegalStateException("Unexpected error: " + e.getMessage());
		}

		// Build a new strategy and map back to the original at the end
		Strategy myStrategy = frontier_.copyStrategy(currentValue_);
		
		// Evaluate using this strategy
		evaluate(myStrategy);
		
		// Map results to the strategy of the frontier
		mapToStrategy(frontier_.getStrategy());
		
		// Destroy the strategy
		myStrategy.destroy();
	}
	
	/**
	 * Get the value of the frontier constraint or objective term that was
	 * varied at this point on the frontier.
	 * @return double The value of the varying frontier constraint or objective term.
	 */
	public double getValue() {
		return currentValue_;
	}
	
	@Override
	public RebalancingSolution makeCopy() {
		// The copy shares the frontier and value; copyTo transfers the results.
		FrontierSolution copySol = new FrontierSolution(frontier_, currentValue_);
		copyTo(copySol);
		return copySol;
	}
	
}
