package com.bravivex.portfolioprecision.optimization;

import com.bravivex.portfolioprecision.Account;
import com.bravivex.portfolioprecision.Asset;
import com.bravivex.portfolioprecision.AssetSet;
import com.bravivex.portfolioprecision.Group;
import com.bravivex.portfolioprecision.Holdings;
import com.bravivex.portfolioprecision.License;
import com.bravivex.portfolioprecision.RiskModel;
import com.bravivex.portfolioprecision.SubElement;
import com.bravivex.portfolioprecision.TransactionCostModel;
import com.bravivex.portfolioprecision.Workspace;
import com.bravivex.portfolioprecision.optimization.constraints.ConstraintProperties;
import com.bravivex.portfolioprecision.optimization.constraints.SelectionConstraint;
import com.bravivex.portfolioprecision2.AssetGroup;
import com.bravivex.portfolioprecision2.Portfolio;
import com.bravivex.portfolioprecision2.PortfolioException;
import com.bravivex.portfolioprecision2.SolutionMemento;
import com.bravivex.portfolioprecision2.XmlUtil;
import com.bravivex.utilities.io.AxiomaFilePaths;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.SortedSet;
import java.util.TreeSet;

import org.apache.commons.lang.StringUtils;

/**
 * This is a Multi-Stage Rebalancing object.<br>
 * It is made of periods that share one account and strategy.<br>
 * <p>
 * The first period supplies the defaults such as Alphas, Betas,
 * Benchmark, TransactionCostModel and RiskModel when no period is named. <br>
 * If the period has no transaction cost model, the rebalancing level one is used.
 * <p>
 * Constraints are shared across periods. However, instead of "TotalValue"
 * variables, "Qualification" is defined by adding periods.
 *
 * @see TransactionCostModel
 * @see RiskModel
 * @see Workspace
 */
public class MultiPeriodRebalancing extends RebalancingBase {

	private LinkedHashMap<String, Period> periods_;

	/*
	 * First period is the "master" period. It is used whenever no period
	 * name is given.
	 */
	private Period firstPeriod_;

	/*
	 * list of assets in the portfolio that are not taxable
	 */
	private AssetSet nonTaxableAssets_;

	private MultiPeriodRebalancingSolution solution_;

	/**
	 * Creates a multi-period rebalancing with a unique generated name.
	 *
	 * @param ws
	 *            a reference to the parent Workspace
	 * @param account
	 *            the initial portfolio
	 * @see TransactionCostModel
	 * @see RiskModel
	 * @see Workspace
	 */
	public MultiPeriodRebalancing(Workspace ws, Account account) {

		this(ws, account, ws.getUniqueElementName(Workspace.ElementType.MULTIPERIODREBALANCING), null, null);

	}

	/**
	 * Creates a multi-period rebalancing.
	 *
	 * @param ws
	 *            a reference to the parent Workspace
	 * @param account
	 *            the initial portfolio
	 * @param id
	 *            the identifier of the multi rebalancing
	 * @param description
	 *            optional description
	 * @param date
	 *            the date of this rebalancing
	 *
	 * @see TransactionCostModel
	 * @see RiskModel
	 * @see Workspace
	 */
	public MultiPeriodRebalancing(Workspace ws, Account account, String id, String description, Date date) {
		super(ws, account, id, description, date);

		// check license here so partially-constructed object can be destroyed if thrown
		try {
			// The license is checked after the base constructor has run, so that destroy() can
			// release what it registered before the exception is rethrown unchanged.
			License.checkValidLicense("Multi_Period_Optimization");
		} catch (IllegalArgumentException ex) {
			destroy();
			throw ex;
		}

		// These are assigned only after the license check passes. A failed check leaves no period
		// map or solution behind.
		periods_ = new LinkedHashMap<String, Period>();
		solution_ = new MultiPeriodRebalancingSolution(this);
	}

	/**
	 * @return a list of periods
	 */
	public LinkedHashMap<String, Period> getPeriods() {
		// This returns the live map. Changes made through it bypass the numbering and firstPeriod_
		// upkeep done by addPeriod and removePeriod.
		return periods_;
	}

	/**
	 * @return first period
	 */
	public Period getFirstPeriod() {
		return firstPeriod_;
	}

	/**
	 * @param periodName
	 *            period name. passing a blank name returns the return
	 *            estimates of the first period
	 * @return estimated return group
	 */
	public Group getEstReturnGroup(String periodName) {
		validityCheck();
		String name = null;
		if (StringUtils.isBlank(periodName)) {
			name = firstPeriod_.getEstimatedReturnGroupRef();
		} else {
			// A non-blank name must be a period already added; an unknown name has no map entry.
			// The same rule holds for the other per-period getters.
			name = periods_.get(periodName).getEstimatedReturnGroupRef();
		}
		return getWorkspace().getGroup(name);
	}

	/**
	 * @param periodName
	 *            period name. passing a blank name returns the alpha group of
	 *            the first period
	 * @return alpha group
	 */
	public Group getAlphaGroup(String periodName) {
		validityCheck();
		String name = null;
		if (StringUtils.isBlank(periodName)) {
			name = firstPeriod_.getAlphaGroupName();
		} else {
			name = periods_.get(periodName).getAlphaGroupName();
		}
		return getWorkspace().getGroup(name);
	}

	/**
	 * @return first period's alpha group
	 */
	@Override
	public Group getAlphaGroup() {
		// This requires at least one added period, since firstPeriod_ is otherwise unset.
		return getAlphaGroup(firstPeriod_.getIdentity());
	}

	/**
	 * @param periodName
	 *            period name. passing a blank name returns the beta group of
	 *            the first period
	 * @return beta group
	 */
	public Group getBetaGroup(String periodName) {
		validityCheck();
		String name = null;
		if (StringUtils.isBlank(periodName)) {
			name = firstPeriod_.getBetaGroupName();
		} else {
			name = periods_.get(periodName).getBetaGroupName();
		}
		return getWorkspace().getGroup(name);
	}

	/**
	 * @return first period's beta group
	 */
	@Override
	public Group getBetaGroup() {
		return getBetaGroup(firstPeriod_.getIdentity());
	}

	/**
	 * @param periodName
	 *            period name. passing a blank name returns the benchmark of
	 *            the first period
	 * @return benchmark
	 */
	public Group getBenchmark(String periodName) {
		validityCheck();
		String name = null;
		if (StringUtils.isBlank(periodName)) {
			name = firstPeriod_.getBenchmarkName();
		} else {
			name = periods_.get(periodName).getBenchmarkName();
		}
		return getWorkspace().getGroup(name);
	}

	/**
	 * @return benchmark for the first period
	 */
	@Override
	public Group getBenchmark() {
		return getBenchmark(firstPeriod_.getIdentity());
	}

	/**
	 * @return rebalancing's transaction cost model for the first period
	 */
	@Override
	public TransactionCostModel getTransactionCostModel() {
		validityCheck();
		return getTransactionCostModel(firstPeriod_.getIdentity());
	}

	/**
	 * @param periodName
	 *            period name. passing a blank name returns the transaction
	 *            cost model of the first period
	 * @return transaction cost model
	 */
	public TransactionCostModel getTransactionCostModel(String periodName) {
		validityCheck();
		String name = null;
		if (StringUtils.isBlank(periodName)) {
			name = firstPeriod_.getTCostModelName();
		} else {
			name = periods_.get(periodName).getTCostModelName();
		}
		TransactionCostModel tc = null;
		// A period with no cost model name falls back to the rebalancing-level model from the base
		// class.
		if (Strings.isNullOrEmpty(name))
			tc = super.getTransactionCostModel();
		else
			tc = getWorkspace().getTransactionCostModel(name);

		return tc;
	}

	/**
	 * @param periodName
	 *            period name. passing a blank name returns the risk model for
	 *            the first period
	 * @return risk model
	 */
	public RiskModel getRiskModel(String periodName) {
		validityCheck();
		String name = null;
		if (StringUtils.isBlank(periodName)) {
			name = firstPeriod_.getRiskModelName();
		} else {
			name = periods_.get(periodName).getRiskModelName();
		}
		return getWorkspace().getRiskModel(name);
	}

	/**
	 * @return risk model for the first period
	 */
	@Override
	public RiskModel getRiskModel() {
		return getRiskModel(firstPeriod_.getIdentity());
	}

	/**
	 * @param periodName
	 *            period name. passing a blank name returns the cash injection
	 *            for the first period
	 * @return cash injection
	 */
	public Double getCashInjection(String periodName) {
		validityCheck();
		String name = null;
		if (StringUtils.isBlank(periodName)) {
			name = firstPeriod_.getIdentity();
		} else {
			name = periodName;
		}
		// Cash injection is stored on the Period itself, so the name is resolved first and then
		// looked up in periods_.
		return periods_.get(name).getCashInjection();
	}

	/**
	 * @param periodName
	 *            period name. passing a blank name returns the portfolio
	 *            injection for the first period
	 * @return portfolio injection
	 */
	public Account getPortfolioInjection(String periodName) {
		validityCheck();
		String name = null;
		if (StringUtils.isBlank(periodName)) {
			name = firstPeriod_.getPortfolioInjectionAccountRef();
		} else {
			name = periods_.get(periodName).getPortfolioInjectionAccountRef();
		}
		return getWorkspace().getAccount(name);
	}

	/**
	 * Add a Period to this MultiRebalancing
	 *
	 * @param period
	 *            the period to add
	 */
	public void addPeriod(Period period) {
		runningCheck();
		// The period number is the insertion index, so the first period added gets 0 and becomes
		// firstPeriod_. The result loop in solve() relies on number 0 to pick the empty
		// qualification.
		int number = periods_.size();
		if (number == 0) {
			firstPeriod_ = period;
		}

		// The identity is the map key and must be unique within this rebalancing. A duplicate
		// throws and is not stored.
		if (periods_.containsKey(period.getIdentity())) {
			throw new IllegalArgumentException("Period with name " + period.getIdentity() + " already added to the rebalancing!");
		} else {
			period.setPeriodNumber(number);
			periods_.put(period.getIdentity(), period);
		}
	}

	/**
	 * Destroy this multi rebalancing.
	 */
	@Override
	public void destroy() {
		validityCheck();

		super.destroy();
		if (solution_ != null) {
			// The solution is cleared before it is dropped, so its state is released along with
			// this object.
			solution_.resetAll();
		}
		solution_ = null;

		periods_ = null;
		nonTaxableAssets_ = null;
	}

	/**
	 * @return Set of Asset Objects
	 */
	@Override
	public SortedSet<Asset> getAssets() {
		validityCheck();
		// This returns a new sorted set built from the account's assets. Changing it does not
		// affect the account.
		TreeSet<Asset> assets = new TreeSet<Asset>();
		Account ac = getAccount();
		assets.addAll(ac.getAssets());
		return assets;
	}

	/**
	 * @return the budget size
	 */
	@Override
	public double getBudgetSize() {
		validityCheck();
		return getAccount().getBudgetSize();
	}

	/**
	 * @return the reference size
	 */
	@Override
	public double getReferenceSize() {
		validityCheck();
		return getAccount().getReferenceSize();
	}

	/**
	 * Get the solution of this MultiPeriodRebalancing.
	 *
	 * @return solution of this MultiPeriodRebalancing.
	 */
	public MultiPeriodRebalancingSolution getSolution() {
		validityCheck();
		return solution_;
	}

	/**
	 * Remove period from this MultiPeriodRebalancing and renumber the rest.
	 *
	 * @param periodName
	 *            the period name
	 */
	public void removePeriod(String periodName) {
		runningCheck();
		// Removing an unknown name changes nothing in the map. The loop below still renumbers
		// every period.
		periods_.remove(periodName);
		int number = 0;

		// Remaining periods are renumbered 0..n-1 in insertion order, and the first one becomes
		// the new firstPeriod_. For example, removing "P1" from P1, P2, P3 gives P2=0 and P3=1.
		for (Map.Entry<String, Period> e : periods_.entrySet()) {
			Period period = e.getValue();
			if (number == 0) {
				firstPeriod_ = period;
			}

			period.setPeriodNumber(number);
			number = number + 1;
		}
	}

	/**
	 * Reset this multi-period rebalancing. Solution data is reset. All other
	 * data is not altered.
	 */
	@Override
	public void reset() {
		validityCheck();
		solution_.reset();
	}

	/**
	 * Sets the account and resets the solution to it.
	 *
	 * @param a
	 *            Account for this MultiPeriodRebalancing
	 */
	@Override
	public void setAccount(Account a) {
		super.setAccount(a);
		if (solution_ != null) {
			// The solution's initial holdings follow the new account, and earlier results are
			// cleared. After destroy() solution_ is null and this step is skipped.
			solution_.setInitialHoldings(a);
			solution_.reset();
		}
	}

	/**
	 * Solve this MultiPeriodRebalancing into its own solution.
	 *
	 * @return the status of the solution.
	 */
	public RebalancingBase.Status solve() {
		return solve(solution_, false, null, false);
	}

	/**
	 * Solve this MultiPeriodRebalancing into the given solution.
	 *
	 * @param solution
	 *            a MultiPeriodRebalancingSolution
	 * @param printFolio
	 *            an indication to print the folio XML
	 * @return the status of the solution.
	 */
	@Override
	public RebalancingBase.Status solve(RebalancingSolution solution, boolean printFolio) {
		Preconditions.checkArgument(solution instanceof MultiPeriodRebalancingSolution,
				"solution object should be of the type MultiPeriodRebalancingSolution");
		// The memento created by this solve is released once the status is logged, so it is not
		// carried into a later call.
		Status status = solve((MultiPeriodRebalancingSolution) solution, false, null, printFolio);
		log.info(String.format("Run status for rebalancing %s is %s" , solution.getRebalancingBase().getIdentity(), status.toString()));
		releaseSolutionMemento();
		return status;
	}

	/**
	 * Not supported for multi-period rebalancings; use {@link #solve()}.
	 *
	 * @param solution	an instance of {@link com.bravivex.portfolioprecision.optimization.RebalancingSolution}
	 * @throws UnsupportedOperationException if called
	 */
	@Override
	public Status solve(RebalancingSolution solution) {
		throw new UnsupportedOperationException("Use solve() to solve multi-rebalancing");
	}

	@Override
	public String toString() {
		validityCheck();
		return getWorkspace().toString() + ":MultiRebalancing:" + getIdentity();
	}

	public boolean containsPeriod(Period period) {
		return periods_.containsKey(period.getIdentity());
	}

	/*
	 * package private; only writes the folio XML, does not optimize
	 */
	@SuppressFBWarnings
	Status writeModelXml(MultiPeriodRebalancingSolution solution, boolean translateException, SolutionMemento memento) {

		// This only builds the model and writes folio.xml to the logs directory. No optimization
		// runs and the returned status is null.
		solving = true;
		MultiPeriodModeler modeler = null;

		try {
			modeler = new MultiPeriodModeler(this, getStrategy(), solution);
			Portfolio folio = modeler.getPortfolio();
			String axiomaLogsDir = AxiomaFilePaths.getAxiomaPortfolioLogsDirStr();
			File file = new File(axiomaLogsDir);
			if (!file.exists()) {
				file.mkdirs();
			}
			XmlUtil.printXML(folio, axiomaLogsDir + "/folio.xml");
		} finally {
			if (modeler != null) {
				modeler.destroy(true);
			}
			solving = false;
		}
		return null;
	}

	@Override
	public void printXML(String filename, Calendar date) {
		MultiPeriodModeler modeler = null;
		// A fresh solution is used so printing the XML leaves this rebalancing's own solution
		// untouched.
		try {
			modeler = new MultiPeriodModeler(this, getStrategy(), new MultiPeriodRebalancingSolution(this));
			Portfolio folio = modeler.getPortfolio();
			folio.getTaxInfo().setDate(date);
			XmlUtil.printXML(folio, filename);
		} finally {
			if (modeler != null) {
				modeler.destroy(true);
			}
		}
	}

	@Override
	public void sanityCheck() throws SanityCheckException {
		validityCheck();

		if (getWorkspace().getAssetCount() == 0) {
			throw new SanityCheckException("No assets in workspace");
		}
		if (getAccount() == null) {
			throw new SanityCheckException(getRequiredRebElementsErrorMessage("Missing account"));
		}
		// For example, a reference size of 0.005 is rejected here, and 0.01 itself passes.
		if (getReferenceSize() < 0.01) {
			throw new SanityCheckException("Reference size of rebalancing must be > 0.01");
		}
		if (getStrategy() == null) {
			throw new SanityCheckException(getRequiredRebElementsErrorMessage("Missing strategy"));
		}

		// Qualifications are checked once the strategy is known, so an unknown period name in a
		// constraint is reported before any missing-default error.
		checkConstraintQuals();
		if (getPriceGroup() == null) {
			throw new SanityCheckException(getRequiredRebElementsErrorMessage("Missing prices"));
		}
		if (getStrategy().getActiveObjective() == null) {
			throw new SanityCheckException(getRequiredRebElementsErrorMessage("Missing active objective"));
		}

		String missingCostModel = "Missing cost model";
		String missingAlphas = "Missing alphas";
		String missingBetas = "Missing betas";
		String missingBenchmark = "Missing benchmark";
		String missingLotSizes = "Missing lot sizes";
		String missingRiskModel = "Missing risk model";

		String objectiveTerm = "objective term";
		String constraint = "constraint";
		String stgy = "strategy";
		boolean hasPeriod;

		boolean lotCheck = (getRoundLotGroup() == null);
		// The cost model check always uses the first period's model or the rebalancing-level
		// fallback, for every period.
		boolean costcheck = getTransactionCostModel() == null;

		for (String periodName : periods_.keySet()) {
			boolean alphacheck = getAlphaGroup(periodName) == null;
			boolean betaCheck = getBetaGroup(periodName) == null;
			boolean benchmarkCheck = getBenchmark(periodName) == null;
			boolean rmCheck = getRiskModel(periodName) == null;
			// if no defaults are missing, skip this period
			if (!alphacheck && !betaCheck && !costcheck && !benchmarkCheck && !lotCheck && !rmCheck) {
				continue;
			}

			for (ObjectiveTerm term : getStrategy().getActiveObjective().getObjectiveTerms()) {
				// A term matches only when its period string equals this period name exactly. A
				// term with no period never matches a named period.
				hasPeriod = StringUtils.equals(term.getPeriod(), periodName);
				if (costcheck && term.hasRebalancingTransactionCostModel() && hasPeriod) {
					throw new SanityCheckException(getMissingRebDefaultsErrorMessage(missingCostModel, objectiveTerm, term.getIdentity(), stgy, getStrategy().getIdentity()));
				}
				if (alphacheck && term.hasRebalancingAlphas() && hasPeriod) {
					throw new SanityCheckException(getMissingRebDefaultsErrorMessage(missingAlphas, objectiveTerm, term.getIdentity(), stgy, getStrategy().getIdentity()));
				}
				if (betaCheck && term.hasRebalancingBetas() && hasPeriod) {
					throw new SanityCheckException(getMissingRebDefaultsErrorMessage(missingBetas, objectiveTerm, term.getIdentity(), stgy, getStrategy().getIdentity()));
				}
				if (benchmarkCheck && term.hasRebalancingBechmark() && hasPeriod) {
					throw new SanityCheckException(getMissingRebDefaultsErrorMessage(missingBenchmark, objectiveTerm, term.getIdentity(), stgy, getStrategy().getIdentity()));
				}
				// The round-lot check applies to every term, whatever its period.
				if (lotCheck && term.hasRebalancingRoundLots()) {
					throw new SanityCheckException(getMissingRebDefaultsErrorMessage(missingLotSizes, objectiveTerm, term.getIdentity(), stgy, getStrategy().getIdentity()));
				}
				if (rmCheck && term.hasRebalancingRiskModel() && hasPeriod) {
					throw new SanityCheckException(getMissingRebDefaultsErrorMessage(missingRiskModel, objectiveTerm, term.getIdentity(), stgy, getStrategy().getIdentity()));
				}
				term.sanityCheck();
			}

			for (Constraint con : getStrategy().getConstraints()) {
				if (!con.isEnabled()) {
					continue;
				}
				// Disabled constraints are skipped above, and period matching is left to the
				// constraint.
				hasPeriod = con.hasPeriod(periodName);
				if (costcheck && con.hasRebalancingTransactionCostModel() && hasPeriod) {
					throw new SanityCheckException(
							getMissingRebDefaultsErrorMessage(missingCostModel, constraint, con.getIdentity(), stgy, getStrategy().getIdentity()));
				}
				if (alphacheck && con.hasRebalancingAlphas() && hasPeriod) {
					throw new SanityCheckException(
							getMissingRebDefaultsErrorMessage(missingAlphas, constraint, con.getIdentity(), stgy, getStrategy().getIdentity()));
				}
				if (betaCheck && con.hasRebalancingBetas() && hasPeriod) {
					throw new SanityCheckException(
							getMissingRebDefaultsErrorMessage(missingBetas, constraint, con.getIdentity(), stgy, getStrategy().getIdentity()));
				}
				if (benchmarkCheck && con.hasRebalancingBechmark() && hasPeriod) {
					throw new SanityCheckException(
							getMissingRebDefaultsErrorMessage(missingBenchmark, constraint, con.getIdentity(), stgy, getStrategy().getIdentity()));
				}
				if (rmCheck && hasRebalancingRiskModelReference(con) && hasPeriod) {
					throw new SanityCheckException(
							getMissingRebDefaultsErrorMessage(missingRiskModel, constraint, con.getIdentity(), stgy, getStrategy().getIdentity()));
				}
			}
		}
		// Base-class checks run only after all per-period checks pass.
		super.sanityCheck();
	}

	/**
	 * Get non taxable assets
	 *
	 * @return assets not qualified in Tax Info
	 */
	public AssetSet getNonTaxableAssets() {
		return nonTaxableAssets_;
	}

	/**
	 * @param assetSet
	 *            assets not qualified in Tax Info
	 */
	public void setNonTaxableAssets(AssetSet assetSet) {
		this.nonTaxableAssets_ = assetSet;
	}

	// every qualification used by an enabled selection constraint must name a period
	private void checkConstraintQuals() throws SanityCheckException {

		ArrayList<String> rebQuals = getRebQuals();
		ConstraintProperties cp;

		for (SubElement sube : getStrategy().getConstraints()) {
			Constraint con = (Constraint) sube;
			if (con.isEnabled() && con instanceof SelectionConstraint) {
				SelectionConstraint sc = (SelectionConstraint) con;
				for (int i = 0; i < sc.getAssetSelectionCount(); i++) {
					cp = sc.getAssetSelectionProperties(i);
					checkForQual(con, cp, rebQuals);
				}
				for (int i = 0; i < sc.getAssetSetSelectionCount(); i++) {
					cp = sc.getAssetSetSelectionProperties(i);
					checkForQual(con, cp, rebQuals);
				}
				for (int i = 0; i < sc.getGroupSelectionCount(); i++) {
					cp = sc.getGroupSelectionProperties(i);
					checkForQual(con, cp, rebQuals);
				}
				for (int i = 0; i < sc.getMetagroupSelectionCount(); i++) {
					cp = sc.getMetagroupSelectionProperties(i);
					checkForQual(con, cp, rebQuals);
				}
			}
		}
	}

	private ArrayList<String> getRebQuals() {
		ArrayList<String> rebQuals = new ArrayList<String>();
		for (Period period : periods_.values()) {
			rebQuals.add(period.getIdentity());
		}
		return rebQuals;
	}

	private void checkForQual(Constraint con, ConstraintProperties cp, ArrayList<String> rebQuals) throws SanityCheckException {
		String qual = (String) cp.getProperty(ConstraintProperties.Property.QUALIFICATION);
		// A blank qualification is ignored. Otherwise it must equal a period identity exactly,
		// with no trimming in the comparison; " P1" does not match period "P1".
		if (qual != null && qual.trim().length() > 0) {
			if (!rebQuals.contains(qual)) {
				throw new SanityCheckException("Qualification " + qual + " not added to multirebalancing " + this.getIdentity() + ", but used in constraint " + con.getIdentity());
			}
		}
	}

	@SuppressFBWarnings
	Status solve(MultiPeriodRebalancingSolution solution, boolean translateException, SolutionMemento memento, boolean printFolio) {

		validityCheck();
		runningCheck();

		Status mystatus = Status.NoSolutionFound;

		// A sanity failure surfaces as IllegalStateException with the original message. This
		// happens before solving is set, so the flag is not left on.
		try {
			sanityCheck();
		} catch (SanityCheckException se) {
			throw new IllegalStateException(se.getMessage(), se);
		} catch (Exception e) {
			throw new IllegalStateException("Unexpected error: " + e.getMessage());
		}

		solving = true;

		MultiPeriodModeler modeler = null;
		try {
			modeler = new MultiPeriodModeler(this, getStrategy(), solution);
			Portfolio folio = modeler.getPortfolio();

			if (callBack_ != null) {
				folio.useCallBack(callBack_);
			}

			if (memento != null) {
				folio.setSolution(memento);
			}

			if (log.isDebugEnabled() || printFolio) {
				String axiomaLogsDir = AxiomaFilePaths.getAxiomaPortfolioLogsDirStr();
				File file = new File(axiomaLogsDir);
				if (!file.exists()) {
					file.mkdirs();
				}

				XmlUtil.printXML(folio, axiomaLogsDir + "/folio.xml");
			}

			// Lot sizes are not enforced in this optimization run.
			folio.setLotSizesEnforced(false);

			AssetGroup rawGroup = null;
			AssetGroup finalGroup = null;
			double rawOptValue = 0.;
			boolean solutionFound = false;

			folio.setNeedsInfeasDiag(generateInfeasibilityCauses_);

			Portfolio.OptStatus status = null;
			int last;
			if (getStrategy().getObjectiveHierarchy().isEnabled()) {
				// With an objective hierarchy, feasibility is judged on the first result, while
				// the objective value, holdings and bound come from the last result.
				com.bravivex.portfolioprecision2.ObjectiveHierarchy.Result[] ohrs = modeler.getObjectiveHierarchy().apply();

				mystatus = Status.SolutionFound;
				if (ohrs.length >= 1) {
					last = ohrs.length - 1;
				} else {
					last = ohrs.length;
				}
				if (ohrs[0].feasible) {
					solutionFound = true;
					rawOptValue = ohrs[last].objectiveValue;
					rawGroup = ohrs[last].solution;
					// A feasible objective-hierarchy run is reported as RelaxedSolutionFound, not
					// SolutionFound.
					mystatus = Status.RelaxedSolutionFound;
					solution.setBestObjectiveBound(ohrs[last].objectiveValue);
				} else {
					mystatus = Status.NoSolutionFound;
				}
			} else {
				status = folio.optimize();
				if (status.status == Portfolio.Status.NoSolutionFound) {
					// The constraint hierarchy is tried only after a plain optimize finds no
					// solution. The last >= 0 test covers an empty result array.
					if (getStrategy().getConstraintHierarchy().isEnabled()) {
						com.bravivex.portfolioprecision2.ConstraintHierarchy.Result[] rs = modeler.getHierarchy().apply();
						last = rs.length - 1;
						if (last >= 0 && rs[last].completed) {
							solutionFound = true;
							rawOptValue = rs[last].rawObjectiveValue;
							rawGroup = rs[last].rawSolution;
							mystatus = Status.RelaxedSolutionFound;
							solution.setBestObjectiveBound(rs[last].bestObjBound);
						}
						// Release every raw solution except the one kept in rawGroup
						for (int j = 0; j < rs.length; j++) {
							if (rs[j].rawSolution != rawGroup) {
								rs[j].rawSolution.release();
							}
						}
					}

					if (mystatus == Status.NoSolutionFound) {
						// Infeasibility causes are collected only when requested. A failure while
						// converting them is logged at debug level and does not fail the solve.
						if (generateInfeasibilityCauses_) {
							InfeasibilityExplanation cause1 = null;
							InfeasibilityExplanation cause2 = null;
							try {
								InfeasibilityCauseConverter icConverter = new InfeasibilityCauseConverter(this, solution, modeler.qRepository_);
								if (status.cause1 != null) {
									cause1 = icConverter.convertCause(status.cause1);
								}
								if (status.cause2 != null) {
									cause2 = icConverter.convertCause(status.cause2);
								}
								solution.setInfeasibilityCauses(cause1, cause2);
								icConverter.clearCache();
							} catch (Exception e) {
								if (log.isDebugEnabled()) {
									log.error(e.getMessage());
								}
							}
						}
					}
				} else {
					if (status.status == Portfolio.Status.SolutionFound) {
						mystatus = Status.SolutionFound;
						solutionFound = true;
						solution.setBestObjectiveBound(status.bestObjBound);
						rawOptValue = status.optValue;
						rawGroup = folio.getOptimizedHoldings();
					} else {
						// Any other optimizer status leaves mystatus at NoSolutionFound.
						if (status.status == Portfolio.Status.InternalError) {
							mystatus = Status.InternalError;
						} else {
							if (status.status == Portfolio.Status.NoLicense) {
								mystatus = Status.NoLicense;
							}
						}
					}
				}
			}

			if (solutionFound) {
				// set results
				int size = periods_.size();
				Holdings sols[] = new Holdings[size];
				int i = 0;
				for (Map.Entry<String, Period> e : periods_.entrySet()) {
					Period p = e.getValue();
					String qual = e.getKey();
					// The modeler keys the first period's holdings by the empty qualification, and
					// every other period by its name.
					if (p.getPeriodNumber() == 0) {
						qual = "";
					}
					// sols is filled in map insertion order, which matches period numbers 0..n-1
					// as kept by addPeriod and removePeriod.
					sols[i] = modeler.getOptimizedHoldings(qual);
					i = i + 1;
				}
				solution.setFinalObjectiveValue(rawOptValue);
				finalGroup = rawGroup;

				i = 0;
				for (Map.Entry<String, Period> e : periods_.entrySet()) {
					Period p = e.getValue();
					// Only the last period is flagged as the final holdings.
					if (i == periods_.size() - 1) {
						solution.setFinalHoldings(sols[i], p.getIdentity(), true);
					} else {
						solution.setFinalHoldings(sols[i], p.getIdentity(), false);
					}
					i = i + 1;
				}

				solution.setOptimizedTransHoldings(modeler.optimizedTransHoldings);
				solution.setOptimizedActiveHoldings(modeler.optimizedActiveHoldings);

				// The memento is kept on the rebalancing after a found solution. The two-argument
				// solve releases it before returning.
				solutionMemento_ = folio.createSolutionMemento();

				if (isEvaluationOn()) {
					solution.evaluate(folio.getInitialHoldings(), rawGroup, finalGroup);
				}
			}
		} catch (PortfolioException e) { // release the partial solution so it is not reused on the next solve
			// The memento is dropped so a partial solution from a failed run is not reused.
			releaseSolutionMemento();
			if (log.isDebugEnabled()) {
				log.error(e.getMessage());
			}

			// IllegalStateException carries only the message, while RuntimeException keeps the
			// PortfolioException as its cause.
			if (translateException) {
				throw new IllegalStateException(e.getMessage());
			} else {
				throw new RuntimeException(e.getMessage(), e);
			}
		} finally {
			// The modeler is destroyed and solving cleared on every exit path, including
			// exceptions.
			if (modeler != null) {
				modeler.destroy(true);
			}

			solving = false;
		}
		return mystatus;
	}
}
