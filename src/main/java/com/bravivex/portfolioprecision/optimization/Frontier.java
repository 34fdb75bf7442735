package com.bravivex.portfolioprecision.optimization;

import com.bravivex.portfolioprecision.Account;
import com.bravivex.portfolioprecision.Asset;
import com.bravivex.portfolioprecision.RiskUncertaintyModel;
import com.bravivex.portfolioprecision.Workspace;
import com.bravivex.portfolioprecision.job.JobItem;
import com.bravivex.portfolioprecision.optimization.constraints.ConstraintProperties;
import com.bravivex.portfolioprecision.optimization.objectives.RiskTerm;
import com.bravivex.portfolioprecision.optimization.objectives.RobustTerm;
import com.bravivex.portfolioprecision.optimization.objectives.VarianceTerm;
import com.bravivex.portfolioprecision2.SolutionMemento;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.SortedSet;
import java.util.TreeSet;

/**
 * An instance of class {@link Frontier} finds optimal solutions
 * within a family of constrained optimization problems defined by varying values 
 * of a designated constraint or objective term property.
 * 
 * A frontier instance is created for a particular {@link Account}
 * instance.
 * The {@link #sanityCheck}
 * method determines whether or not the frontier data members are appropriate
 * for solving and throws an informative exception otherwise.  
 * <P>
 * The frontier type, range and number of points for the indicated value
 * on the frontier are set before solving.  
 * <P>
 * During the solution process a copy of the strategy is created and solved for
 * each point.  Once the solution is achieved, this strategy is destroyed and only
 * the results are kept.  The results are stored in the {@link FrontierSolution} instances
 * obtained by calling {@link #getSolutions}.
 * <P>
 * Solutions are cleared by calling {@link #reset}.
 *
 */
public class Frontier extends RebalancingBase
	implements JobItem {
		
	// define frontier constraint when I'm doing this from a constraint
	private Constraint frontierConstraint_;		 
	/**
	 * At most one of frontierConstraint_ and frontierObjectiveTerm_ is set; each setter clears the
	 * other.
	 */
	private ObjectiveTerm frontierObjectiveTerm_;
	
	
	// define frontier property
	private ConstraintProperties.Property frontierConstraintProperty_;
	
	// objective term property to vary
	private String frontierObjectiveTermProperty_ = "weight";
	
	// define frontier range
	private double startValue_ = 0.0;
	private double endValue_ = 0.0;
	
	// define the number of points for the frontier
	private int numPoints_ = 1;
	 
	// Frontier solutions, one per point.
	private ArrayList<FrontierSolution> solutions_ = new ArrayList<FrontierSolution> ();

	// 
	//
	// constructors and destructor
	//
	//
	
	/**
	 * Creates a frontier for the <i>workspace</i> and <i>account</i> arguments.  
	 */
	public Frontier(Workspace ws, Account a) {
		this (ws, a, ws.getUniqueElementName(Workspace.ElementType.FRONTIER), null, null);
	}

	public Frontier(Workspace ws, Account a, String id, String desc, Date d)
	{
		super(ws, a, id, desc, d);
	}
	
	/**
	 * Destroys this frontier object
	 */
	@Override
	public void destroy() {
		validityCheck();
		solutions_.clear();
		solutions_ = null;
		frontierConstraint_ = null;
		frontierObjectiveTerm_ = null;
		super.destroy();
	}
		
	//
	//
	// get methods
	//
	//
	
	/**
	 * Get value of the end value of the frontier range.
	 * @return double frontier end range value
	 */
	public double getEndValue() {
		return endValue_;
	}
	/**
	 * Get value of frontier constraint.
	 * @return Constraint frontier constraint
	 */
	public Constraint getFrontierConstraint() {
		return frontierConstraint_;
	}
	/**
	 * Get value of frontier constraint property.
	 * @return ConstraintProperties.Property frontier constraint property
	 */
	public ConstraintProperties.Property getFrontierConstraintProperty() {
		return frontierConstraintProperty_;
	}
	
	/**
	 * Get value of frontier objective term.
	 * @return ObjectiveTerm frontier objective term
	 */
	public ObjectiveTerm getFrontierObjectiveTerm() {
		return frontierObjectiveTerm_;
	}
	
	/**
	 * Get value of frontier objective term property.
	 * @return String frontier objective term property
	 */
	public String getFrontierObjectiveTermProperty() {
		return frontierObjectiveTermProperty_;
	}
	
	/**
	 * Get number of frontier solution points.
	 * @return int number of frontier solution points
	 */
	public int getNumberOfPoints() {
		return numPoints_;
	}
	
	/**
	 * Get value of start value of the frontier range.
	 * @return double frontier start range value
	 */
	public double getStartValue() {
		return startValue_;
	}	
	
	/**
	 * Get solutions for the frontier.
	 * @return List<FrontierSolution> frontier solutions
	 */
	public List<FrontierSolution> getSolutions() {
		return solutions_;
	}

	//
	//
	// set/reset methods
	//
	//
	/** 
	 * Clears solutions for this frontier.
	 */
	@Override
	public void reset() {
		validityCheck();
		for(FrontierSolution sol: solutions_) {
			sol.reset();
		}		
		solutions_.clear();
		releaseSolutionMemento();
	}
	
	/**
	 * Set end range value for the frontier constraint.
	 * @param endValue frontier end range value
	 */
	public void setEndValue(double endValue) {
		endValue_ = endValue;
	}
	
	/**
	 * Set frontier constraint. This must be a constraint that is contained in the 
	 * strategy associated with this frontier instance.
	 * @param con frontier constraint
	 */
	public void setFrontierConstraint(Constraint con) {
		frontierConstraint_ = con;
		// The constraint property is left as it was and must be set separately.
		frontierObjectiveTerm_ = null;
	}
	
	/**
	 * Set frontier constraint property. 
	 * @param prop ConstraintProperties.Property frontier constraint property
	 */
	public void setFrontierConstraintProperty(ConstraintProperties.Property prop) {
		frontierConstraintProperty_ = prop;
	}
	
	/**
	 * Set frontier objective term. This must be an objective term that is contained in the 
	 * strategy associated with this frontier instance.
	 * @param ot frontier objective term
	 */
	public void setFrontierObjectiveTerm(ObjectiveTerm ot) {
		frontierConstraint_ = null;
		// Cleared because a non-null constraint property takes precedence over
		// frontierObjectiveTermProperty_ in buildStrategy.
		frontierConstraintProperty_ = null;
		frontierObjectiveTerm_ = ot;
	}

	/**
	 * Set frontier objective term property.
	 * @param prop String frontier objective term property
	 */
	public void setFrontierObjectiveTermProperty(String prop) {
		frontierObjectiveTermProperty_ = prop;
	}
	
	/**
	 * Set number of frontier points.
	 * @param numPoints int number of frontier points
	 * @throws IllegalArgumentException if numPoints is less than 1
	 */
	public void setNumberOfPoints(int numPoints) {
		if (numPoints < 1) {
			throw new IllegalArgumentException("Number of frontier points must be positive");
		}
		numPoints_ = numPoints;
	}

	/**
	 * Set start value for the frontier constraint.
	 * @param startValue double start range value
	 */
	public void setStartValue(double startValue) {
		startValue_ = startValue;
	}

		
	//
	//
	// solve methods
	//
	//
	
	/**
	 * Run and solve each frontier point in sequence.
	 */
	public void solve() {
		try {
			sanityCheck();
		}
		catch(SanityCheckException se) {
			// Sanity failures surface as unchecked IllegalStateException with the same message.
			throw new IllegalStateException(se.getMessage());
		}
		catch(Exception e) {
			throw new IllegalStateException("Unexpected error: " + e.getMessage());
		}

		// Clear old solutions
		reset();
		
		
		// Keep the original strategy, frontier constraint and objective term
		Strategy originalStrat = getStrategy();
		// Saved because buildStrategy re-points these fields at the copy's elements on every
		// point. They are restored after the copy is destroyed.
		Constraint originalConstraint = frontierConstraint_;
		ObjectiveTerm originalObjectiveTerm = frontierObjectiveTerm_;
		
		// Working copy of the strategy, reused for every point
		Strategy frontierStrat = null;
		
		double currentValue;
		
		// Example: start 0.02, end 0.10 and 5 points give a step of 0.02 and values 0.02, 0.04,
		// 0.06, 0.08, 0.10. One point gives step 0, so only the start value is solved.
		double stepSize = numPoints_ == 1 ? 0.0 : 
			(endValue_ - startValue_) / (double)(numPoints_ - 1);
		
		boolean solveInReverse = false;
		
		// Points are always solved from the tightest bound to the loosest: a MAX bound ascending,
		// a MIN bound descending. Objective-term frontiers have a null constraint property, so
		// they never reverse.
		if ((stepSize < 0.0 && frontierConstraintProperty_ == ConstraintProperties.Property.MAX) || 
				(stepSize > 0.0 && frontierConstraintProperty_ == ConstraintProperties.Property.MIN)) {
			solveInReverse = true;
		}
				
		// Solve for each value in the range.
		for(int i = 0; i < numPoints_; ++i) {
			
			// Calculate current value
			if(solveInReverse){
				// Example: MAX from 0.10 down to 0.02 over 5 points, step -0.02; i = 0 gives 0.10
				// + 4 * -0.02 = 0.02.
				currentValue = startValue_ + (double)(numPoints_ - i - 1) * stepSize;
			}
			else{
				currentValue = startValue_ + (double)i * stepSize;
			}
			
			// build strategy from current strategy, assuming we have not done so already
			try {
				frontierStrat = buildStrategy(frontierStrat, currentValue);
			}
			catch (RuntimeException ex) {
				// get rid of the frontier strategy and restore the frontier fields
				releaseSolutionMemento();
				if (frontierStrat != null) {
					frontierStrat.destroy();
				}
				frontierConstraint_ = originalConstraint;
				frontierObjectiveTerm_ = originalObjectiveTerm;
				throw ex;
			}

			// share frontierStrat among points
			setStrategy(frontierStrat);

			// create new return solution
			FrontierSolution solution = new FrontierSolution(this, currentValue);
			
			try {
				SolutionMemento memento = getSolutionMemento();
				solve(solution, false, memento, false);
			}
			catch (RuntimeException ex) {
				// restore original strategy if something goes wrong
				setStrategy(originalStrat);
				releaseSolutionMemento();
				frontierStrat.destroy();
				frontierConstraint_ = originalConstraint;
				frontierObjectiveTerm_ = originalObjectiveTerm;
				throw ex;
			}
			
			// insert solution at the front of solution vector if solving in reverse
			if(solveInReverse){
				// Inserting at the front keeps solutions_ ordered from start value to end value,
				// whatever the solve order.
				solutions_.add(0, solution);
			}
			else{
				solutions_.add(solution);
			}
			
			// restore original strategy
			setStrategy(originalStrat);		
		}
		
		releaseSolutionMemento();
		
		
		// get rid of frontier strategy
		frontierStrat.destroy();
		// frontierStrat is non-null here because numPoints_ >= 1 runs the loop at least once.
		frontierConstraint_ = originalConstraint;
		frontierObjectiveTerm_ = originalObjectiveTerm;
	}
	
	@Override
	public void sanityCheck() throws SanityCheckException {
		
		//
		// look up the frontier constraint and objective term in the current strategy
		//
	
		Constraint currentConstraint = null;
		if (frontierConstraint_ != null) {
			// Looked up by identity, so an element held from another strategy object resolves to
			// the current strategy's element, or to null if absent.
			currentConstraint = getStrategy().getConstraint(frontierConstraint_.getIdentity());
		}		
		
		
		ObjectiveTerm currentObjTerm = null;
		if (frontierObjectiveTerm_ != null) {
			currentObjTerm = getStrategy().getObjectiveTerm(frontierObjectiveTerm_.getIdentity());
		}
 
		//
		// constraint sanity checks
		//
		if (currentObjTerm == null && currentConstraint == null) {
			throw new SanityCheckException("missing frontier type");
		}
		
		if (currentConstraint != null && !currentConstraint.isEnabled()) {
			throw new SanityCheckException("disabled frontier constraint");
		}
		
		// An objective term must belong to the active objective, not merely to the strategy.
		if (currentObjTerm != null && !getStrategy().getActiveObjective().containsObjectiveTerm(currentObjTerm)) {
			throw new SanityCheckException("invalid frontier objective");
		}

		// number of points > 0 
		if (numPoints_ < 1) {
			throw new SanityCheckException("frontier points must be > 0");
		}
		
		super.sanityCheck();
	}
	
	@Override
	public String toString() {
		validityCheck();
		return "" + getWorkspace().toString() + ":Frontier:" + getIdentity();
	}		
	
	//
	//
	// helper code
	//
	//
	public Strategy buildStrategy(Strategy strat, double currentValue) {
		
		// Copy constraints and objective term, so as not to modify the original
		boolean created = false;
		if(strat == null){
			// The copy's name is made unique and derived from this frontier's identity.
			strat = getStrategy().makeCopy(getWorkspace().getUniqueElementName(Workspace.ElementType.STRATEGY, getIdentity()));
			created = true;
		}
		// Requires a frontier constraint or objective term; solve ensures one through sanityCheck.
		String id = (frontierConstraint_ != null) ? frontierConstraint_.getIdentity() : frontierObjectiveTerm_.getIdentity();
		String property = (frontierConstraintProperty_ != null) ? frontierConstraintProperty_.toString() : frontierObjectiveTermProperty_;
		boolean isconstraint = (frontierConstraint_ != null) ? true : false;		
		Strategy newStg;
		try {
			newStg = buildStrategy(strat, id, currentValue, property, isconstraint);
		}
		catch (RuntimeException ex) {
			// A copy made here is not returned, so it is destroyed here.
			if (created) {
				strat.destroy();
			}
			throw ex;
		}
		if(isconstraint) {
			// Re-points the frontier at the copy's element, which the next lookup by id relies on.
			frontierConstraint_ = newStg.getConstraint(id);
		}
		else {
			frontierObjectiveTerm_ = newStg.getObjectiveTerm(id);			
		}
		return newStg;
	}
	
	/**
	 * Always makes a fresh copy and leaves the frontier fields untouched. The caller owns the copy
	 * and must destroy it.
	 */
	public Strategy copyStrategy(double currentValue) {
		
		// Copy constraints and objective term, so as not to modify the original
		Strategy strat = getStrategy().makeCopy(getWorkspace().getUniqueElementName(Workspace.ElementType.STRATEGY, getIdentity()));
		String id = (frontierConstraint_ != null) ? frontierConstraint_.getIdentity() : frontierObjectiveTerm_.getIdentity();
		String property = (frontierConstraintProperty_ != null) ? frontierConstraintProperty_.toString() : frontierObjectiveTermProperty_;
		boolean isconstraint = (frontierConstraint_ != null) ? true : false;		
		Strategy newStg;
		try {
			newStg = buildStrategy(strat, id, currentValue, property, isconstraint);
		}
		catch (RuntimeException ex) {
			strat.destroy();
			throw ex;
		}
		return newStg;
	}
	
	/**
	 * Mutates stg in place and returns the same object.
	 */
	public static Strategy buildStrategy(Strategy stg, String id, double currentValue, String property, boolean isconstraint) {
		// Look up the constraint or objective term in the strategy
		Constraint currentConstraint = null;
		ObjectiveTerm currentObjTerm = null;
		if (isconstraint) {
			currentConstraint = stg.getConstraint(id);
		}
		else {
			currentObjTerm = stg.getObjectiveTerm(id);			
		}		
		
		if (currentConstraint != null) {
			updateConstraintProperties(stg, currentValue, property,
					currentConstraint);
		}
		else {			
			updateObjectiveProperties(stg, currentValue, property, stg,
					currentObjTerm);
		}
		return stg;
	}
	
	private static void updateObjectiveProperties(Strategy stg,
			double currentValue, String property, Strategy strat,
			ObjectiveTerm currentObjTerm) {
		Objective obj = strat.getActiveObjective();
		List<String> objFrontierSupportedProperties = null;
		try {
			// Calls a static getFrontierSupportedProperties on the term's runtime class. Any
			// reflection failure becomes IllegalStateException.
			objFrontierSupportedProperties = (List<String>) 
					currentObjTerm.getClass().getMethod("getFrontierSupportedProperties").invoke(null);
		}
		catch (Exception e) {
			throw new IllegalStateException("Unsupported method \"getFrontierSupportedProperties\" for objective term : " + 
					currentObjTerm.getIdentity());
		}
		
		if (!objFrontierSupportedProperties.contains(property)) {
			throw new IllegalStateException("Invalid objective term property " + property + " specified for frontier");
		}

		// Handle non-weight-value properties of objective terms
		if (property.equals("factor weight")) {
			if (currentObjTerm instanceof RiskTerm)
				((RiskTerm)currentObjTerm).setFactorWeight(currentValue);
			else if (currentObjTerm instanceof VarianceTerm)
				((VarianceTerm)currentObjTerm).setFactorWeight(currentValue);
		}
		else if (property.equals("specific weight")) {
			if (currentObjTerm instanceof RiskTerm)
				((RiskTerm)currentObjTerm).setSpecificWeight(currentValue);
			else if (currentObjTerm instanceof VarianceTerm)
				((VarianceTerm)currentObjTerm).setSpecificWeight(currentValue);				
		}
		else if (property.equals("alpha factor volatility")) {
			// The frontier value is passed as the lookup argument for the risk uncertainty model.
			RiskUncertaintyModel rum = RiskUncertaintyModel.getRiskUncertaintyModel(stg.getWorkspace(), currentValue);
			if (currentObjTerm instanceof RiskTerm) {
				((RiskTerm)currentObjTerm).setRiskUncertaintyModel(rum);
			}
			else if (currentObjTerm instanceof VarianceTerm)
				((VarianceTerm)currentObjTerm).setRiskUncertaintyModel(rum);
		}
		else if (property.equals("kappa")) {
			if (currentObjTerm instanceof RobustTerm) {
				((RobustTerm)currentObjTerm).setKappa(currentValue);
			} 
		}
		// Otherwise assume weight
		else {  	
			// Any other supported property is applied as the term's weight in the active
			// objective.
			obj.setObjectiveTermWeight(currentObjTerm, currentValue);
		}
	}
	
	private static void updateConstraintProperties(Strategy stg,
			double currentValue, String property, Constraint currentConstraint) {
		ConstraintProperties cp = currentConstraint.getProperties();
		// property must be an enum constant name; valueOf throws IllegalArgumentException
		// otherwise.
		ConstraintProperties.Property prop = ConstraintProperties.Property.valueOf(property);
		
		if (prop == ConstraintProperties.Property.RISK_UNCERTAINTY_MODEL) {
			RiskUncertaintyModel rum = RiskUncertaintyModel.getRiskUncertaintyModel(stg.getWorkspace(), currentValue);
			// A null model for this value unsets the property instead of setting it.
			if (rum == null) {
				cp.unsetProperty(prop);
			}
			else {
				cp.setProperty(prop, rum.getIdentity());
			}			
		}		
		else {
			cp.setProperty(ConstraintProperties.Property.valueOf(property), currentValue);
		}
		// The modified properties are written back through setProperties.
		currentConstraint.setProperties(cp);
	}
	
	@Override
	public SortedSet<Asset> getAssets(){
		validityCheck();
		// A new sorted set in Asset natural order, so changes to it do not touch the account.
		TreeSet<Asset> assets = new TreeSet<Asset>();
		Account ac = getAccount();
		assets.addAll(ac.getAssets());
		return assets;
	}
}
