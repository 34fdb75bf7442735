package com.bravivex.portfolioprecision.optimization;

import com.bravivex.portfolioprecision.Account;
import com.bravivex.portfolioprecision.AccountGroup;
import com.bravivex.portfolioprecision.Asset;
import com.bravivex.portfolioprecision.AssetSet;
import com.bravivex.portfolioprecision.Holdings;
import com.bravivex.portfolioprecision.License;
import com.bravivex.portfolioprecision.TaxCode;
import com.bravivex.portfolioprecision.Workspace;
import com.bravivex.portfolioprecision.WorkspaceElement;
import com.bravivex.portfolioprecision.optimization.constraints.ConstraintProperties;
import com.bravivex.portfolioprecision.optimization.constraints.SelectionConstraint;
import com.bravivex.portfolioprecision2.AssetGroup;
import com.bravivex.portfolioprecision2.Portfolio;
import com.bravivex.portfolioprecision2.PortfolioException;
import com.bravivex.portfolioprecision2.SolutionMemento;
import com.bravivex.portfolioprecision2.XmlUtil;
import com.bravivex.utilities.io.AxiomaFilePaths;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.SortedSet;
import java.util.TreeSet;

/**
 * Multi-account rebalancing over a set of accounts and account groups that are all taxable or all
 * non-taxable, and that share one tax code when taxable. Creating one requires the
 * Multi_Account_Optimization license.
 */
public class MultiRebalancing extends RebalancingBase
{
	// ------------------------------------------------- PACKAGE VARIABLES
	boolean taxable_;

	// ---------------------------------------------- PRIVATE/PROTECTED VARIABLES
	private LinkedHashSet<Account> accounts_;
	private LinkedHashSet<AccountGroup> accountGroups_;
	private TaxCode taxCode_;
	private MultiRebalancingSolution solution_;
	private AssetSet nonTaxableAssets_;

	// ------------------------------------------------- CONSTRUCTORS

	public MultiRebalancing(Workspace ws)
	{
		this(ws, ws.getUniqueElementName(Workspace.ElementType.MULTIREBALANCING), null, null);
	}

	public MultiRebalancing(Workspace ws, String id, String desc, Date d)
	{
		super(ws, null, id, desc, d);
		accounts_ = new LinkedHashSet<Account>();
		accountGroups_ = new LinkedHashSet<AccountGroup>();

		try
		{
			// ensure correct license
			License.checkValidLicense("Multi_Account_Optimization");
		}
		catch (IllegalArgumentException ex)
		{
			// The partly built element is destroyed before the license error reaches the caller.
			destroy();
			throw ex;
		}

		solution_ = new MultiRebalancingSolution(this);
	}

	// ------------------------------------------------- PUBLIC METHODS

	/**
	 * Add an account to this MultiRebalancing workflow. Validity checks are performed to ensure consistency across the added accounts: <br>
	 * - all accounts must agree on Component.isTaxable() <br>
	 * - taxable accounts must have the same tax code as per Component.getTaxCode()
	 *
	 *
	 * @param account
	 */
	public void addAccount(Account account)
	{
		runningCheck();

		account.validityCheck();
		if (account.getWorkspace() != getWorkspace())
			throw new IllegalArgumentException("account must be in same workspace");

		// The first account or group added while the workflow is empty fixes taxable_ and
		// taxCode_. Every later addition must match them or it is rejected.
		if (accounts_.isEmpty() && accountGroups_.isEmpty())
		{
			taxable_ = account.isTaxable();
			taxCode_ = account.getTaxCode();
		}

		if (account.isTaxable() != taxable_)
			throw new IllegalArgumentException("all accounts must be either taxable or no taxable");

		if (taxable_ && !TaxCode.equals(taxCode_, account.getTaxCode()))
			throw new IllegalArgumentException("Accounts must have equivalent tax codes ");

		// Adding the same account again does not add a second reference or deactivate the
		// provider. The initial holdings are still refreshed below.
		if (!accounts_.contains(account)) // First time this account has been added
		{
			accounts_.add(account);
			addReference(account);
			setProviderActive(false);
		}

		solution_.updateInitialHoldings();
	}

	public void addAccountGroup(AccountGroup accountGroup)
	{
		runningCheck();

		accountGroup.validityCheck();
		if (accountGroup.getWorkspace() != getWorkspace())
			throw new IllegalArgumentException("account must be in same workspace");

		if (accounts_.isEmpty() && accountGroups_.isEmpty())
		{
			taxable_ = accountGroup.isTaxable();
			taxCode_ = accountGroup.getTaxCode();
		}

		if (accountGroup.isTaxable() != taxable_)
			throw new IllegalArgumentException("all accounts must be either taxable or no taxable");

		if (taxable_ && !TaxCode.equals(taxCode_, accountGroup.getTaxCode()))
			throw new IllegalArgumentException("Accounts must have equivalent tax codes ");

		// Unlike addAccount, a duplicate group add changes nothing, including the initial
		// holdings.
		if (!accountGroups_.contains(accountGroup)) // First time this account has been added
		{
			accountGroups_.add(accountGroup);
			addReference(accountGroup);
			setProviderActive(false);
			solution_.updateInitialHoldings();
		}
	}

	/**
	 * Returns true iff this MultiRebalancing workflow contains the given account
	 *
	 * @param account
	 */
	public boolean containsAccount(Account account)
	{
		validityCheck();

		return accounts_.contains(account);
	}

	/**
	 * Returns true iff this MultiRebalancing workflow contains the given accountGroup
	 *
	 * @param accountGroup
	 */
	public boolean containsAccountGroup(AccountGroup accountGroup)
	{
		validityCheck();

		return accountGroups_.contains(accountGroup);
	}

	@Override
	public void destroy()
	{
		validityCheck();

		super.destroy();

		if (solution_ != null)
			solution_.resetAll();
		solution_ = null;

		// Iterates over a copy, so the loop is not affected if removeReference changes accounts_.
		Collection<Account> accts = new ArrayList<Account>(accounts_);
		for (Account acct : accts)
			super.removeReference(acct);
		accounts_ = null;
		Collection<AccountGroup> acctgps = new ArrayList<AccountGroup>(accountGroups_);

		for (AccountGroup acg : acctgps)
			super.removeReference(acg);
		accountGroups_ = null;

		taxCode_ = null;

		nonTaxableAssets_ = null;
	}

	public Collection<AccountGroup> getAccountGroups()
	{
		validityCheck();
		return Collections.unmodifiableCollection(accountGroups_);
	}

	@Override
	public SortedSet<Asset> getAssets()
	{
		validityCheck();

		// The TreeSet sorts the assets and removes duplicates that are held in more than one
		// account or group.
		TreeSet<Asset> assets = new TreeSet<Asset>();
		for (Account ac : accounts_)
			assets.addAll(ac.getAssets());
		for (AccountGroup acg : accountGroups_)
			assets.addAll(acg.getAssets());
		return assets;
	}

	/**
	 * Returns a collection of accounts in this MultiRebalancing workflow not part of any AccountGroup contained within this MultiRebalancing workflow. To obtain the set of all
	 * accounts contained within this MultiRebalancing workflow, use getAllAccounts().
	 */
	public Collection<Account> getAccounts()
	{
		validityCheck();
		return Collections.unmodifiableCollection(accounts_);
	}

	/**
	 * Return a collection of all accounts contained, directly or indirectly, within this MultiRebalancing workflow. Accounts are obtained by flattening the accounts groups
	 * contained within this MultiRebalancing workflow.
	 *
	 * See also getAccounts()
	 */
	public Collection<Account> getAllAccounts()
	{
		validityCheck();

		// The LinkedHashSet drops an account that is both added directly and a member of a group,
		// and keeps insertion order.
		LinkedHashSet<Account> allaccounts = new LinkedHashSet<Account>();
		allaccounts.addAll(accounts_);
		for (AccountGroup acg : accountGroups_)
			allaccounts.addAll(acg.getAccounts());

		return allaccounts;
	}

	/**
	 * Returns the budget size of this multi-portfolio asset allocation process. The default budget size of a multi-rebalancing process is the sum of its accounts' budget sizes
	 */
	@Override
	public double getBudgetSize()
	{
		validityCheck();
		// Without a specific size and with no accounts, -1 is returned. Otherwise the sizes of all
		// accounts, including group members, are summed: budgets of 100 and 250 give 350.
		double bs = -1;
		if (hasSpecificBudgetSize())
			bs = super.getBudgetSize();
		else
		{
			Collection<Account> cl = getAllAccounts();
			if (!cl.isEmpty())
			{
				bs = 0.0;
				for (Account ac : getAllAccounts())
				{
					bs += ac.getBudgetSize();
				}
			}
		}
		return bs;
	}

	/**
	 * Returns the reference size of this multi-portfolio asset allocation process. The default reference size of a multi-rebalancing process is the sum of its accounts' reference
	 * sizes
	 */
	@Override
	public double getReferenceSize()
	{

		validityCheck();
		// Same rule as getBudgetSize: -1 when there are no accounts, otherwise the sum over
		// getAllAccounts().
		double rs = -1;
		if (hasSpecificReferenceSize())
			rs = super.getReferenceSize();
		else
		{
			Collection<Account> cl = getAllAccounts();
			if (!cl.isEmpty())
			{
				rs = 0.0;
				for (Account ac : cl)
				{
					rs += ac.getReferenceSize();
				}
			}
		}
		return rs;
	}

	public MultiRebalancingSolution getSolution()
	{
		validityCheck();
		return solution_;
	}

	public boolean isTaxable()
	{
		return taxable_;
	}

	/**
	 * Remove an account from this MultiRebalancing workflow
	 *
	 * @param account
	 */
	public void removeAccount(Account account)
	{
		runningCheck();

		if (accounts_.remove(account))
		{
			removeReference(account);
			setProviderActive(false);
			solution_.updateInitialHoldings();
		}
	}

	/**
	 * Remove an account group from this MultiRebalancing workflow
	 *
	 * @param accountGroup
	 */
	public void removeAccountGroup(AccountGroup accountGroup)
	{
		runningCheck();

		if (accountGroups_.remove(accountGroup))
		{
			removeReference(accountGroup);
			setProviderActive(false);
			solution_.updateInitialHoldings();
		}
	}

	@Override
	public void reset()
	{
		validityCheck();
		solution_.reset();
	}

	/**
	 * Unsupported operation in the context of MultiRebalancing: accounts can only be added via addAccount
	 *
	 * @param a
	 */
	@Override
	public void setAccount(Account a)
	{
		// A null argument is accepted and ignored. Any account must go through addAccount so the
		// taxability checks run.
		if (a != null)
			throw new UnsupportedOperationException("Use addAccount() to add account to this rebalancing");
	}

	/**
	 * Solve this MultiRebalancing workflow
	 *
	 * @return the status of the optimization
	 */
	public Status solve()
	{
		return solve(solution_, false, null);
	}

	/**
	 * Override to throw an exception since you can only solve a multi-rebalancing using solve()
	 */
	@Override
	public Status solve(RebalancingSolution solution)
	{
		throw new UnsupportedOperationException("Use solve() to solve multi-rebalancing");
	}

	@Override
	public String toString()
	{
		validityCheck();
		return getWorkspace().toString() + ":" + "MultiRebalancing" + ":" + getIdentity();
	}

	// ---------------------------------------------- PACKAGE METHODS

	public TaxCode getTaxCode()
	{
		return taxCode_;
	}

	@SuppressWarnings("unused")
	@SuppressFBWarnings
	Status writeModelXml(MultiRebalancingSolution solution, boolean translateException, SolutionMemento memento)
	{
		solving = true;
		MultiPortfolioModeler modeler = null;
		try
		{
			modeler = new MultiPortfolioModeler(this, getStrategy(), solution);
			Portfolio folio = modeler.getPortfolio();
			String axiomaLogsDir = AxiomaFilePaths.getAxiomaPortfolioLogsDirStr();
			File file = new File(axiomaLogsDir);
			if (!file.exists())
				file.mkdirs();
			XmlUtil.printXML(folio, axiomaLogsDir + "/folio.xml");
		}
		finally
		{
			if (modeler != null)
				modeler.destroy(true);
			solving = false;
		}
		return null;
	}

	/**
	 * Returns false so the base class skips its single-account check. sanityCheck rejects an empty
	 * workflow instead.
	 */
	@Override
	boolean checkAccount()
	{
		// Check for valid account will be done in sanityCheck
		// MultiRebalancing will throw exception if no accounts so do nothing here
		return false;
	}

	@Override
	public void sanityCheck() throws SanityCheckException
	{

		if (accounts_.isEmpty() && accountGroups_.isEmpty())
			throw new SanityCheckException("Missing account");

		// check accounts
		for (Account account : accounts_)
		{
			// check reference size
			if (account.getReferenceSize() < 1)
			{
				StringBuilder msg = new StringBuilder().append("Reference size of account ").append(account.getIdentity()).append(" must be > 1");
				throw new SanityCheckException(msg.toString());
			}
			if (account instanceof ComplianceAccount)
				((ComplianceAccount) account).sanityCheck(false);
		}

		// check account groups
		for (AccountGroup accountGroup : accountGroups_)
		{
			// check reference size
			if (accountGroup.getReferenceSize() < 1)
			{
				StringBuilder msg = new StringBuilder().append("Reference size of account group ").append(accountGroup.getIdentity()).append(" must be > 1");
				throw new SanityCheckException(msg.toString());
			}

			// check reference size
			Collection<Account> accounts = accountGroup.getAccounts();
			for (Account account : accounts)
			{
				if (account.getReferenceSize() < 1)
				{
					StringBuilder msg = new StringBuilder().append("Reference size of account ").append(account.getIdentity()).append(" must be > 1");
					throw new SanityCheckException(msg.toString());
				}
			}

			if (accountGroup instanceof ComplianceAccountGroup)
				((ComplianceAccountGroup) accountGroup).sanityCheck();
		}

		// Runs after the account checks and before the base class checks.
		if (getStrategy() != null)
			checkConstraintQuals();

		// If we get here it's ok so call super's sanity check
		super.sanityCheck();
	}

	public AssetSet getNonTaxableAssets()
	{
		return this.nonTaxableAssets_;
	}

	public void setNonTaxableAssets(AssetSet asset)
	{
		this.nonTaxableAssets_ = asset;
	}

	// ---------------------------------------------- PRIVATE METHODS
	private void checkConstraintQuals() throws SanityCheckException
	{
		// ensure that qualified selection constraints have a valid qualification key
		ArrayList<String> rebQuals = getRebQuals();
		for (Constraint con : getStrategy().getConstraints())
		{
			if (con.isEnabled() && (con instanceof SelectionConstraint))
			{
				SelectionConstraint sc = (SelectionConstraint) con;
				for (int i = 0; i < sc.getAssetSelectionCount(); i++)
				{
					ConstraintProperties cp = sc.getAssetSelectionProperties(i);
					checkForQual(con, cp, rebQuals);
				}
				for (int i = 0; i < sc.getAssetSetSelectionCount(); i++)
				{
					ConstraintProperties cp = sc.getAssetSetSelectionProperties(i);
					checkForQual(con, cp, rebQuals);
				}
				for (int i = 0; i < sc.getGroupSelectionCount(); i++)
				{
					ConstraintProperties cp = sc.getGroupSelectionProperties(i);
					checkForQual(con, cp, rebQuals);
				}
				for (int i = 0; i < sc.getMetagroupSelectionCount(); i++)
				{
					ConstraintProperties cp = sc.getMetagroupSelectionProperties(i);
					checkForQual(con, cp, rebQuals);
				}
			}
		}
	}

	private ArrayList<String> getRebQuals()
	{
		// Valid qualifiers are the identities of every account, including group members, plus the
		// identities of the added groups.
		Collection<WorkspaceElement> accounts = new ArrayList<WorkspaceElement>(getAllAccounts());
		accounts.addAll(getAccountGroups());
		ArrayList<String> rebQuals = new ArrayList<String>();
		for (WorkspaceElement we : accounts)
			rebQuals.add(we.getIdentity());
		return rebQuals;
	}

	private void checkForQual(Constraint con, ConstraintProperties cp, ArrayList<String> rebQuals) throws SanityCheckException
	{
		String qual = (String) cp.getProperty(ConstraintProperties.Property.QUALIFICATION);
		// A null or blank qualification means the constraint is unqualified and always passes.
		if (qual != null && qual.trim().length() > 0 && !rebQuals.contains(qual))
			throw new SanityCheckException("Qualification " + qual + " not added to multirebalancing " + getIdentity() + ", but used in constraint " + con.getIdentity());
	}

	/**
	 * @param solution
	 * @param translateException
	 *            rethrows optimization exceptions as IllegalStateException if true
	 * @return status of attempt solve, or NoSolutionFound if not successful
	 * @throws IllegalStateException
	 *             thrown if translateException is true and the optimizer throws an exception.
	 */
	@SuppressFBWarnings
	Status solve(MultiRebalancingSolution solution, boolean translateException, SolutionMemento memento)
	{
		validityCheck();
		runningCheck();
		Status mystatus = Status.NoSolutionFound;

		try
		{
			sanityCheck();
		}
		catch (SanityCheckException se)
		{
			// Sanity failures surface as IllegalStateException, carrying only the message.
			throw new IllegalStateException(se.getMessage());
		}
		catch (Exception e)
		{
			throw new IllegalStateException("Unexpected error: " + e.getMessage());
		}

		// solving stays true for the whole optimization. The finally block clears it on every exit
		// path.
		solving = true;
		MultiPortfolioModeler modeler = null;

		try
		{
			modeler = new MultiPortfolioModeler(this, getStrategy(), solution);
			Portfolio folio = modeler.getPortfolio();

			// attach model to call back
			if (callBack_ != null)
				folio.useCallBack(callBack_);

			if (memento != null)
				folio.setSolution(memento);

			// The model is written to folio.xml in the logs directory only when debug logging is
			// on. The directory is created if missing.
			if (log.isDebugEnabled())
			{
				String axiomaLogsDir = AxiomaFilePaths.getAxiomaPortfolioLogsDirStr();
				File file = new File(axiomaLogsDir);
				if (!file.exists())
					file.mkdirs();
				XmlUtil.printXML(folio, axiomaLogsDir + "/folio.xml");
			}

			// lot sizes are enforced separately once a solution is found
			folio.setLotSizesEnforced(false);

			// Get raw and rounded solutions
			AssetGroup rawGroup = null;
			AssetGroup finalGroup = null;
			double rawOptValue = 0.0;
			boolean solutionFound = false;

			folio.setNeedsInfeasDiag(generateInfeasibilityCauses_);

			// initialized to avoid compiler warning
			Portfolio.OptStatus status = null;

			if (getStrategy().getObjectiveHierarchy().isEnabled())
			{
				// use priority objective / constraint if selected
				com.bravivex.portfolioprecision2.ObjectiveHierarchy.Result[] ohrs = modeler.getObjectiveHierarchy().apply();
				mystatus = Status.SolutionFound;
				// last indexes the final hierarchy result. Feasibility is read from the first
				// result, but the objective and solution come from the last one.
				int last = 0;
				if (ohrs.length >= 1)
					last = ohrs.length - 1;
				else
					last = ohrs.length;
				if (ohrs[0].feasible)
				{
					solutionFound = true;
					rawOptValue = ohrs[last].objectiveValue;
					rawGroup = ohrs[last].solution;
					// When the hierarchy's first level is feasible, the status becomes
					// RelaxedSolutionFound, overriding the SolutionFound set above.
					mystatus = Status.RelaxedSolutionFound;
					solution.setBestObjectiveBound(ohrs[last].objectiveValue);
				}
				else
					mystatus = Status.NoSolutionFound;

			}
			else
			{
				// optimize raw problem
				// only want to generate infeasibility causes once
				if (getStrategy().getConstraintHierarchy().isEnabled())
					folio.setNeedsInfeasDiag(false);
				status = folio.optimize();
				folio.setNeedsInfeasDiag(generateInfeasibilityCauses_);
				if (status.status == Portfolio.Status.NoSolutionFound)
				{
					// apply relaxation algorithm if relevant
					if (getStrategy().getConstraintHierarchy().isEnabled())
					{
						// run hierarchy without generating infeasibility causes
						folio.setNeedsInfeasDiag(false);
						com.bravivex.portfolioprecision2.ConstraintHierarchy.Result[] rs = modeler.getHierarchy().apply();
						int last = rs.length - 1;
						// last >= 0 guards an empty result array. Only a completed final level
						// counts as a solution.
						if (last >= 0 && rs[last].completed)
						{
							solutionFound = true;
							rawOptValue = rs[last].rawObjectiveValue;
							rawGroup = rs[last].rawSolution;
							mystatus = Status.RelaxedSolutionFound;
							solution.setBestObjectiveBound(rs[last].bestObjBound);
						}
						else if (last >= 0)
							rs[last].rawSolution.release();
						// Release all
						for (int i = 0; i < rs.length - 1; i++)
						{
							// Every raw solution except the last is released. The last one is kept
							// because rawGroup refers to it.
							rs[i].rawSolution.release();
						}

						// turn on infeasibility causes back
						folio.setNeedsInfeasDiag(generateInfeasibilityCauses_);
					}

					// if asked for, and infeasible then generate infeasibility causes.
					// NOTE: this is done regardless of the use of the priority objective/constraint processing
					if (mystatus == Status.NoSolutionFound)
					{
						if (generateInfeasibilityCauses_)
						{
							InfeasibilityExplanation cause1 = null;
							InfeasibilityExplanation cause2 = null;
							try
							{
								InfeasibilityCauseConverter icConverter = new InfeasibilityCauseConverter(this, solution, modeler.qRepository_);
								if (status.cause1 != null)
									cause1 = icConverter.convertCause(status.cause1);
								if (status.cause2 != null)
									cause2 = icConverter.convertCause(status.cause2);
								solution.setInfeasibilityCauses(cause1, cause2);

								icConverter.clearCache();
							}
							catch (Exception e)
							{
								if (log.isDebugEnabled())
									log.warn(e);
							}
						}
					}
				}
				else if (status.status == Portfolio.Status.SolutionFound)
				{
					mystatus = Status.SolutionFound;
					solutionFound = true;
					solution.setBestObjectiveBound(status.bestObjBound);
					rawOptValue = status.optValue;
					rawGroup = folio.getOptimizedHoldings();
				}
				else if (status.status == Portfolio.Status.InternalError)
					mystatus = Status.InternalError;
				else if (status.status == Portfolio.Status.NoLicense)
					mystatus = Status.NoLicense;

			}

			// Next step - we need to assign tax lots if in a taxable context
			if (solutionFound)
			{
				// Tax lots are assigned before holdings are read, so the per-qualifier holdings
				// include them.
				if (isTaxable())
					folio.assignTaxLots();

				// get rebalancing qualifiers
				String[] quals = modeler.getQuals();
				// One slot per qualifier plus a final slot at quals.length for the holdings read
				// with the empty qualifier.
				Holdings[] sols = new Holdings[quals.length + 1];
				for (int i = 0; i < quals.length; i++)
				{
					sols[i] = modeler.getOptimizedHoldings(quals[i]);
				}
				sols[quals.length] = modeler.getOptimizedHoldings("");

				// Rounding is done only in round lots contexts.
				// There is no rounding in tax lots contexts.
				// Round final raw solution to round lots if not ignoring round lots
				if (!getStrategy().isIgnoreRoundLots() && !isTaxable())
				{
					// Round raw portfolio to round lots
					double roundOptValue;
					String[] accQuals = modeler.getAccQuals();
					com.bravivex.portfolioprecision2.Asset[][] arrayLists = new com.bravivex.portfolioprecision2.Asset[accQuals.length][];
					for (int i = 0; i < accQuals.length; i++)
					{
						com.bravivex.portfolioprecision2.Asset[] assetArray = new com.bravivex.portfolioprecision2.Asset[0];
						// One asset array per account qualifier, in the order of getAccQuals().
						arrayLists[i] = modeler.getQualAssetSet(accQuals[i]).toArray(assetArray);
					}
					// Returns the objective after rounding. Both the raw and the rounded values
					// are stored on the solution.
					roundOptValue = folio.enforceLotSizes(arrayLists);

					solution.setFinalObjectiveValue(rawOptValue, roundOptValue);
					for (int i = 0; i < quals.length; i++)
					{
						// A qualifier is resolved as an account first, and as an account group
						// only when no account has that identity.
						Account acc = getWorkspace().getAccount(quals[i]);
						// sols[i] was read before rounding and fH is read after it, so each pair
						// holds the raw and the rounded holdings.
						Holdings fH = modeler.getOptimizedHoldings(quals[i]);

						if (acc != null)
							solution.setFinalHoldings(sols[i], fH, acc);
						else
							solution.setFinalHoldings(sols[i], fH, getWorkspace().getAccountGroup(quals[i]));
					}
					solution.setFinalHoldings(sols[quals.length], modeler.getOptimizedHoldings(""));

					// Read after enforceLotSizes, so finalGroup holds the rounded holdings. In the
					// other branch it is the raw group itself.
					finalGroup = folio.getOptimizedHoldings();

				}
				else
				{
					solution.setFinalObjectiveValue(rawOptValue);
					finalGroup = rawGroup;
					for (int i = 0; i < quals.length; i++)
					{
						Account acc = getWorkspace().getAccount(quals[i]);

						if (acc != null)
							solution.setFinalHoldings(sols[i], acc);
						else
							solution.setFinalHoldings(sols[i], getWorkspace().getAccountGroup(quals[i]));
					}
					solution.setFinalHoldings(sols[quals.length]);
				}

				// Create a new solution memento and switch it to solution
				solutionMemento_ = folio.createSolutionMemento();

				// check assumptions
				if (isEvaluationOn())
					solution.evaluate(folio.getInitialHoldings(), rawGroup, finalGroup);
			}
		}
		catch (PortfolioException e)
		{
			// Release all solution mementos
			releaseSolutionMemento();

			if (log.isDebugEnabled())
				log.warn(e);
			// see if exception to be translated and re-thrown as runtime exception
			if (translateException)
				throw new IllegalStateException(e.getMessage());
			else
				throw new RuntimeException(e.getMessage(), e);
		}
		finally
		{
			// The modeler is destroyed even when optimization throws.
			if (modeler != null)
				modeler.destroy(true);
			solving = false;
		}

		// return status indicator
		return mystatus;
	}
}
