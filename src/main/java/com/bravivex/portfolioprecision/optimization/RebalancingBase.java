/*
 * Holds the settings of one portfolio rebalancing and runs its optimization. The settings are
 * account, strategy, alpha, beta, round-lot and benchmark groups, cost and risk models, sizes and
 * solver options. Each getter resolves a setting in three tiers: the rebalancing's own value, then
 * the account's, then the workspace default. Setters first call validityCheck and runningCheck,
 * then check workspace and validity, and keep element references balanced by adding the new
 * reference before removing the old one. solve runs sanityCheck, builds a PortfolioModeler, and
 * optimizes through the objective hierarchy, a plain optimize or a constraint-hierarchy fallback.
 * It then optionally rounds to lots and tops up cash, and releases the solver-side groups in a
 * finally block while the solving flag blocks every guarded setter.
 */
package com.bravivex.portfolioprecision.optimization;

import com.bravivex.portfolioprecision.Account;
import com.bravivex.portfolioprecision.AlphaUncertaintyModel;
import com.bravivex.portfolioprecision.Asset;
import com.bravivex.portfolioprecision.AssetSet;
import com.bravivex.portfolioprecision.AssetValue;
import com.bravivex.portfolioprecision.GoldmanSachsShortfallModel;
import com.bravivex.portfolioprecision.Group;
import com.bravivex.portfolioprecision.HoldingLot;
import com.bravivex.portfolioprecision.Holdings;
import com.bravivex.portfolioprecision.InternalRef;
import com.bravivex.portfolioprecision.Metagroup;
import com.bravivex.portfolioprecision.NontaxableHoldings;
import com.bravivex.portfolioprecision.RiskModel;
import com.bravivex.portfolioprecision.RiskfactorGroup;
import com.bravivex.portfolioprecision.SubElement;
import com.bravivex.portfolioprecision.TaxableHoldings;
import com.bravivex.portfolioprecision.TransactionCostModel;
import com.bravivex.portfolioprecision.Unit;
import com.bravivex.portfolioprecision.Workspace;
import com.bravivex.portfolioprecision.WorkspaceDatedElement;
import com.bravivex.portfolioprecision.WorkspaceElement;
import com.bravivex.portfolioprecision.optimization.constraints.BudgetConstraint;
import com.bravivex.portfolioprecision.utils.ErrorMessageHandler;
import com.bravivex.portfolioprecision2.AssetSymbol;
import com.bravivex.portfolioprecision2.AssetSymbolGroup;
import com.bravivex.portfolioprecision2.AssetSymbolSet;
import com.bravivex.portfolioprecision2.CallBack;
import com.bravivex.portfolioprecision2.DenseRiskModel;
import com.bravivex.portfolioprecision2.Environment;
import com.bravivex.portfolioprecision2.FactorRiskModel;
import com.bravivex.portfolioprecision2.GSShortfallModel;
import com.bravivex.portfolioprecision2.Portfolio;
import com.bravivex.portfolioprecision2.PortfolioException;
import com.bravivex.portfolioprecision2.RiskUncertaintyModel;
import com.bravivex.portfolioprecision2.SolutionMemento;
import com.bravivex.portfolioprecision2.XmlUtil;
import com.bravivex.utilities.io.AxiomaFilePaths;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.SortedSet;

import org.apache.commons.lang.time.DateUtils;
import org.apache.log4j.Logger;

/**
 * Subclasses supply getAssets and reset. All other rebalancing state and the whole solve sequence
 * live here, so a subclass only needs to describe its asset set.
 */
public abstract class RebalancingBase extends WorkspaceDatedElement {

	/**
	 * Type-safe enumeration with exactly three shared instances, so callers may compare values
	 * with == as well as equals.
	 */
	public static class RiskApproximation {
		private final String valString_;

		private RiskApproximation(final String val) {
			valString_ = val;
		}

		@Override
		public String toString() {
			return valString_;
		}

		/**
		 * Matching ignores case, so "simple" and "Simple" both return SIMPLE. A null argument
		 * returns null instead of failing, and any other unrecognised text throws
		 * IllegalArgumentException.
		 */
		public static RiskApproximation valueOf(final String str) {
			RiskApproximation ra = null;
			if (str != null) {
				if (str.equalsIgnoreCase(NONE.toString())) {
					ra = NONE;
				} else if (str.equalsIgnoreCase(SIMPLE.toString())) {
					ra = SIMPLE;
				} else if (str.equalsIgnoreCase(BTN.toString())) {
					ra = BTN;
				} else {
					throw new IllegalArgumentException("invalid Risk Approximation: " + str);
				}
			}

			return ra;
		}

		/**
		 * These constants are declared after valueOf but are set during class initialisation,
		 * before any call to valueOf can run.
		 */
		public static final RiskApproximation NONE = new RiskApproximation("NONE");
		public static final RiskApproximation SIMPLE = new RiskApproximation("SIMPLE");
		public static final RiskApproximation BTN = new RiskApproximation("BTN");
	}

	static final boolean DEBUG = false;
	/**
	 * The logger is obtained for the Rebalancing class, so output from this base class appears
	 * under that category.
	 */
	static final Logger log = Logger.getLogger(Rebalancing.class);

	/**
	 * Installed on the portfolio at the start of each solve when not null. Subclasses can reach it
	 * directly.
	 */
	protected CallBack callBack_ = null;
	/**
	 * Read by solve to turn solver infeasibility diagnostics on or off and to decide whether the
	 * two reported causes are converted for the solution.
	 */
	protected boolean generateInfeasibilityCauses_ = true;

	/**
	 * A null value in any of these override fields means the getter falls back to the account's
	 * setting and then to the workspace default. Each non-null value holds an element reference
	 * that destroy or the matching setter removes.
	 */
	private Account account;
	private Strategy strategy;
	private Group alphas;
	private Group betas_;
	private Group roundLots;
	private Group benchmark_;
	private TransactionCostModel transactionCostModel;
	private RiskModel riskModel_;
	/**
	 * solve calls solution.evaluate on initial, raw and final holdings only while this is true.
	 */
	private boolean evaluateOn_;
	/**
	 * referenceSize and budgetSize are used only while isSpecificReference or isSpecificBudget is
	 * set. The reset methods clear the flag but leave the stored number untouched.
	 */
	private double referenceSize = 1.0;
	private double budgetSize = 1.0;
	/**
	 * Both tolerances must stay strictly positive; their setters reject zero and negatives.
	 */
	private double rhsTolerance = 1e-6;
	private double minHoldings_ = 1e-6;
	/**
	 * Starts at -1.0, and setScaleFactor stores any value without a range check.
	 */
	private double scaleFactor = -1.0;
	private boolean useMemento = false;
	/**
	 * Both run-time limits may be set to any non-negative value, and no check ties the minimum to
	 * the maximum.
	 */
	private double runTimeMax = 120;
	private double runTimeMin = 5;
	/**
	 * Holds null or one of the four branch names accepted by validateCardinalityBranch.
	 */
	private String cardinalityBranch_ = DEFAULT;

	/**
	 * Defaults to 0.1 in PERCENT units. setNameCountCriterion requires a strictly positive value
	 * but stores the unit as given.
	 */
	private double nameCountCriterionValue = 0.1;
	private Unit nameCountCriterionUnit = Unit.PERCENT;
	private RiskApproximation riskApproximation = RiskApproximation.NONE;

	/**
	 * Set to true just after sanityCheck passes and cleared in the finally block of solve. While
	 * it is true, runningCheck makes every guarded setter and destroy throw IllegalStateException.
	 */
	protected boolean solving = false;
	private boolean isSpecificReference;
	private boolean isSpecificBudget;
	private boolean isSpecificLotSize_;
	private boolean isUseCashForRoundLot_ = false;
	/**
	 * Used only while isSpecificLotSize_ is true. Zero is accepted by setRoundLotSize.
	 */
	private int lotSize_ = 0;
	/**
	 * Stays at -1.0 until setBenchmarkSize is called. While isSpecificBenchmarkSize_ is false,
	 * getBenchmarkSize returns the reference size instead.
	 */
	private double benchmarkSize_ = -1.0;
	private boolean isSpecificBenchmarkSize_;
	/**
	 * Created from the portfolio after a solution is found. It is released by
	 * releaseSolutionMemento, which runs at the end of the public solve, on a PortfolioException
	 * and in destroy.
	 */
	protected SolutionMemento solutionMemento_;
	/**
	 * Together with DEFAULT and ALTERNATE, these are the only non-null names
	 * validateCardinalityBranch accepts, compared case-sensitively.
	 */
	private static String MOST_FRACTIONAL = "MOST_FRACTIONAL";
	private static String MAX_POSITION = "MAX_POSITION";
	static String DEFAULT = "DEFAULT";
	static String ALTERNATE = "ALTERNATE";

	// Rebalance date for the tax information.
	private Date rebalancingCal = null;

	/**
	 * Generates a workspace-unique rebalancing name and passes no description and no date.
	 */
	public RebalancingBase(final Workspace ws, final Account a) {
		this(ws, a, ws.getUniqueElementName(Workspace.ElementType.REBALANCING), null, null);
	}

	/**
	 * setAccount runs before addToWorkspace. A null, invalid or foreign-workspace account
	 * therefore throws before the element is registered with the workspace.
	 */
	public RebalancingBase(final Workspace ws, final Account a, final String id, final String desc, final Date d) {
		super(ws, id, desc, d);
		setAccount(a);
		super.addToWorkspace();
	}

	/**
	 * Every mutating method calls this, so settings cannot change underneath a running solve.
	 */
	protected void runningCheck() {
		validityCheck();
		if (solving) {
			throw new IllegalStateException("rebalancing is solving");
		}
	}

	public Account getAccount() {
		validityCheck();
		return account;
	}

	public Group getPriceGroup() {
		validityCheck();
		return getWorkspace().getDefaultPriceGroup();
	}

	/**
	 * Resolution order, for example: no own benchmark, and the account has one, so the account's
	 * group is returned. If neither has one, the workspace default is returned, and it may itself
	 * be null.
	 */
	public Group getBenchmark() {
		validityCheck();
		Group g;
		if (hasSpecificBenchmark()) {
			g = benchmark_;
		} else if (account != null && account.hasSpecificBenchmark()) {
			g = account.getBenchmark();
		} else {
			g = getWorkspace().getDefaultBenchmark();
		}
		return g;
	}

	/**
	 * Without a specific benchmark size this follows getReferenceSize. That value may come from
	 * the account or, failing that, from the account's total value at default prices.
	 */
	public double getBenchmarkSize() {
		validityCheck();
		return hasSpecificBenchmarkSize() ? benchmarkSize_ : getReferenceSize();
	}

	public boolean hasSpecificBenchmark() {
		validityCheck();
		return (benchmark_ != null);
	}

	public boolean hasSpecificBenchmarkSize() {
		validityCheck();
		return isSpecificBenchmarkSize_;
	}

	public boolean hasSpecificRiskModel() {
		validityCheck();
		return riskModel_ != null;
	}

	public boolean hasSpecificRoundLots() {
		validityCheck();
		return (roundLots != null);
	}

	/**
	 * Same three-tier lookup as the groups: own model, then the account's specific model, then the
	 * workspace default risk model.
	 */
	public RiskModel getRiskModel() {
		validityCheck();
		RiskModel rm;
		if (hasSpecificRiskModel()) {
			rm = riskModel_;
		} else if (account != null && account.hasSpecificRiskModel()) {
			rm = account.getRiskModel();
		} else {
			rm = getWorkspace().getDefaultRiskModel();
		}
		return rm;
	}

	/**
	 * Every metagroup getter below derives its id from the resolved risk model, so changing the
	 * risk model changes which sector, industry or other metagroup is returned.
	 */
	public Metagroup getSectorsMetagroup() {
		return getInternalMetagroup(".Sectors");
	}

	public Metagroup getIndustryMetagroup() {
		return getInternalMetagroup(".Industry");
	}

	public Metagroup getCountryMetagroup() {
		return getInternalMetagroup(".Country");
	}

	public Metagroup getCurrencyMetagroup() {
		return getInternalMetagroup(".Currency");
	}

	public Metagroup getStyleMetagroup() {
		return getInternalMetagroup(".Style");
	}

	public Metagroup getLocalMetagroup() {
		return getInternalMetagroup(".Local");
	}

	public Metagroup getMarketMetagroup() {
		return getInternalMetagroup(".Market");
	}

	/**
	 * Builds the id by appending the fragment to the risk model identity. For example, a risk
	 * model "RM1" with ".Sectors" gives "RM1.Sectors". Returns null when no risk model resolves or
	 * the workspace has no metagroup with that id.
	 */
	private Metagroup getInternalMetagroup(final String metagroupIdFragment) {
		validityCheck();
		Metagroup mg = null;

		final RiskModel rm = getRiskModel();
		if (rm != null) {
			final String riskModelMetagroupId = rm.getIdentity() + metagroupIdFragment;
			mg = getWorkspace().getMetagroup(riskModelMetagroupId);
		}
		return mg;
	}

	/**
	 * Own group first, then the account's specific round-lot group, then the workspace default.
	 */
	public Group getRoundLotGroup() {
		validityCheck();
		Group g;
		if (hasSpecificRoundLots()) {
			g = roundLots;
		} else if (account != null && account.hasSpecificRoundLots()) {
			g = account.getRoundLotGroup();
		} else {
			g = getWorkspace().getDefaultRoundLotGroup();
		}
		return g;
	}

	public boolean hasSpecificAlphas() {
		validityCheck();
		return (alphas != null);
	}

	/**
	 * Own alphas first, then the account's specific alphas, then the workspace default alpha
	 * group.
	 */
	public Group getAlphaGroup() {
		validityCheck();
		Group g;
		if (hasSpecificAlphas()) {
			g = alphas;
		} else if (account != null && account.hasSpecificAlphas()) {
			g = account.getAlphaGroup();
		} else {
			g = getWorkspace().getDefaultAlphaGroup();
		}
		return g;
	}

	public boolean hasSpecificBetas() {
		validityCheck();
		return (betas_ != null);
	}

	/**
	 * Own betas first, then the account's specific betas, then the workspace default beta group.
	 */
	public Group getBetaGroup() {
		validityCheck();
		Group g;
		if (hasSpecificBetas()) {
			g = betas_;
		} else if (account != null && account.hasSpecificBetas()) {
			g = account.getBetaGroup();
		} else {
			g = getWorkspace().getDefaultBetaGroup();
		}
		return g;
	}

	public boolean hasSpecificTransactionCostModel() {
		validityCheck();
		return transactionCostModel != null;
	}

	/**
	 * Own cost model first, then the account's specific model, then the workspace default
	 * transaction cost model.
	 */
	public TransactionCostModel getTransactionCostModel() {
		validityCheck();
		TransactionCostModel tc;
		if (hasSpecificTransactionCostModel()) {
			tc = transactionCostModel;
		} else if (account != null && account.hasSpecificTransactionCostModel()) {
			tc = account.getTransactionCostModel();
		} else {
			tc = getWorkspace().getDefaultTransactionCostModel();
		}
		return tc;
	}

	/**
	 * Unlike the other reference setters, null is rejected here, so an account can only be dropped
	 * through destroy.
	 */
	public void setAccount(final Account a) {
		validityCheck();
		runningCheck();
		if (a == null) {
			throw new IllegalArgumentException("account can not be null");
		}
		if (!a.isValid()) {
			throw new IllegalArgumentException("account is invalid");
		}
		if (a.getWorkspace() != getWorkspace()) {
			throw new IllegalArgumentException("workspaces are different");
		}
		// The reference to the new account is added before the old one is removed. Passing the
		// current account again therefore adds and then removes a reference on the same element.
		super.addReference(a);
		if (account != null) {
			super.removeReference(account);
		}
		account = a;
	}

	/*
	 * Getters/Setters for reference and budget size
	 */
	public void setReferenceSize(final double d) {
		validityCheck();
		runningCheck();
		// For example, 0.005 is rejected and 0.01 is accepted, although the message reads ">
		// 0.01".
		if (d < 0.01) {
			throw new IllegalArgumentException("reference size must be > 0.01");
		}
		referenceSize = d;
		isSpecificReference = true;
	}

	/**
	 * No range check is made, so zero or negative budgets are stored as given.
	 */
	public void setBudgetSize(final double d) {
		validityCheck();
		runningCheck();
		budgetSize = d;
		isSpecificBudget = true;
	}

	public boolean hasSpecificReferenceSize() {
		validityCheck();
		return isSpecificReference;
	}

	public void resetReferenceSize() {
		validityCheck();
		runningCheck();
		isSpecificReference = false;
	}

	/**
	 * Returns the own size, else the account's specific size, else the account's total value at
	 * default prices. It returns -1 when there is no account or no price group, and sanityCheck
	 * then fails on its "< 0.01" test.
	 */
	public double getReferenceSize() {
		validityCheck();
		double rs = -1;
		if (hasSpecificReferenceSize()) {
			rs = referenceSize;
		} else if (account != null) {
			if (account.hasSpecificReferenceSize()) {
				rs = account.getReferenceSize();
			} else if (getPriceGroup() != null) {
				rs = account.getTotalValue(getPriceGroup());
			}
		}
		return rs;
	}

	public boolean hasSpecificBudgetSize() {
		validityCheck();
		return isSpecificBudget;
	}

	public void resetBenchmarkSize() {
		validityCheck();
		runningCheck();
		isSpecificBenchmarkSize_ = false;
	}

	public void resetBudgetSize() {
		validityCheck();
		runningCheck();
		isSpecificBudget = false;
	}

	/**
	 * Same fallback chain as getReferenceSize, ending at -1 when nothing resolves. The budget has
	 * no sanity test of its own.
	 */
	public double getBudgetSize() {
		validityCheck();
		double bs = -1;
		if (hasSpecificBudgetSize()) {
			bs = budgetSize;
		} else if (account != null) {
			if (account.hasSpecificBudgetSize()) {
				bs = account.getBudgetSize();
			} else if (getPriceGroup() != null) {
				bs = account.getTotalValue(getPriceGroup());
			}
		}
		return bs;
	}

	/**
	 * Setting the strategy to be used for the rebalancing.
	 * Passing null will reset the current strategy (if any) of the rebalancing
	 * 
	 * @param s strategy
	 */
	public void setStrategy(final Strategy s) {
		// Only a non-null strategy is validity-checked and referenced. Passing null just drops the
		// old reference.
		validityCheck();
		runningCheck();
		if (s != null) {
			if (!s.isValid()) {
				throw new IllegalArgumentException("strategy is invalid");
			}
			super.addReference(s);
		}
		if (strategy != null) {
			super.removeReference(strategy);
		}
		strategy = s;
	}

	public Strategy getStrategy() {
		validityCheck();
		return strategy;
	}

	/**
	 * The text-unit check runs before validityCheck and runningCheck, so it throws
	 * IllegalStateException rather than IllegalArgumentException.
	 */
	public void setRoundLotGroup(final Group g) {
		if (Group.isTextUnitGroup(g))
			throw new IllegalStateException(ErrorMessageHandler.getRoundLotCannotBeTextGroupError(g));
		setRebalancingGroup(Workspace.DEFAULT_GROUP_ROUNDLOTS, g);
	}

	public void setAlphaGroup(final Group g) {
		if (Group.isTextUnitGroup(g))
			throw new IllegalStateException(ErrorMessageHandler.getAlphaCannotBeTextGroupError(g));
		setRebalancingGroup(Workspace.DEFAULT_GROUP_ALPHAS, g);
	}

	public void setBetaGroup(final Group g) {
		if (Group.isTextUnitGroup(g))
			throw new IllegalStateException(ErrorMessageHandler.getBetaCannotBeTextGroupError(g));
		setRebalancingGroup(Workspace.DEFAULT_GROUP_BETAS, g);
	}

	/**
	 * Setting or resetting (if the passed group is null) the benchmark of the
	 * rebalancing.
	 * 
	 * @param benchmark group
	 */
	public void setBenchmark(final Group benchmark) {
		// The text-unit check comes first here too, ahead of the validity and running checks.
		if (Group.isTextUnitGroup(benchmark))
			throw new IllegalStateException(ErrorMessageHandler.getBenchmarkCannotBeTextGroupError(benchmark));

		validityCheck();
		runningCheck();
		if (benchmark != null) {
			// Internal reference elements are refused as benchmarks. The same rule applies to cost
			// models and risk models.
			if (benchmark instanceof InternalRef) {
				throw new IllegalArgumentException("can't use group " + benchmark.getIdentity());
			}
			if (!benchmark.canBeBenchmark()) {
				throw new IllegalArgumentException("group can not be a benchmark");
			}
			if (benchmark.getWorkspace() != getWorkspace()) {
				throw new IllegalArgumentException("group be in same workspace");
			}
			if (!benchmark.isValid()) {
				throw new IllegalArgumentException("group is invalid");
			}
			super.addReference(benchmark);
		}
		if (benchmark_ != null) {
			super.removeReference(benchmark_);
		}
		benchmark_ = benchmark;
	}

	/**
	 * Setting the benchmark size which can not be less than 1.
	 */
	public void setBenchmarkSize(final double d) {
		validityCheck();
		runningCheck();
		// Exactly 1 is accepted. Only values below 1 throw.
		if (d < 1) {
			throw new IllegalArgumentException("benchmark size must be > 1");
		}
		benchmarkSize_ = d;
		isSpecificBenchmarkSize_ = true;
	}

	/**
	 * Setting or resetting (if the passed model is null) the model
	 * used for all transaction costs to be evaluated during the rebalancing.
	 *
	 * @param tcm transaction cost model
	 */
	public void setTransactionCostModel(final TransactionCostModel tcm) {
		validityCheck();
		runningCheck();
		if (tcm != null) {
			if (tcm instanceof InternalRef) {
				throw new IllegalArgumentException("can't use cost model " + tcm.getIdentity());
			}
			if (tcm.getWorkspace() != getWorkspace()) {
				throw new IllegalArgumentException("cost model must be in same workspace");
			}
			if (!tcm.isValid()) {
				throw new IllegalArgumentException("cost model is invalid");
			}
			super.addReference(tcm);
		}
		if (transactionCostModel != null) {
			super.removeReference(transactionCostModel);
		}
		transactionCostModel = tcm;
	}

	/**
	 * target selects the slot and the unit to enforce: DEFAULT_GROUP_ROUNDLOTS for round lots,
	 * DEFAULT_GROUP_ALPHAS for alphas, DEFAULT_GROUP_BETAS for betas. The group's unit must be exactly DEFAULT_GROUP_UNITS.get(target).
	 */
	private void setRebalancingGroup(final int target, final Group group) {
		validityCheck();
		runningCheck();
		if (group != null) {
			if (group.getWorkspace() != getWorkspace()) {
				throw new IllegalArgumentException("group must be in same workspace");
			}
			if (!group.isValid()) {
				throw new IllegalArgumentException("group is invalid");
			}
			final Unit requiredUnit = Workspace.DEFAULT_GROUP_UNITS.get(target);
			if (group.getUnit() != requiredUnit) {
				throw new IllegalArgumentException("required unit is " + requiredUnit.toString());
			}
			// The new group's reference is added before the switch removes the old group's
			// reference, the same order used by the other setters.
			super.addReference(group);
		}
		// DEFAULT_GROUP_ROUNDLOTS = round lots, DEFAULT_GROUP_ALPHAS = alphas, DEFAULT_GROUP_BETAS = betas
		switch (target) {
		case Workspace.DEFAULT_GROUP_ROUNDLOTS:
			if (roundLots != null) {
				super.removeReference(roundLots);
			}
			roundLots = group;
			break;
		case Workspace.DEFAULT_GROUP_ALPHAS:
			if (alphas != null) {
				super.removeReference(alphas);
			}
			alphas = group;
			break;
		case Workspace.DEFAULT_GROUP_BETAS:
			if (betas_ != null) {
				super.removeReference(betas_);
			}
			betas_ = group;
			break;
		}
	}

	/**
	 * Destroying the rebalancing
	 */
	@Override
	public void destroy() {
		// runningCheck prevents destroying a rebalancing during solve. super.destroy runs first,
		// and each held element's reference is then removed and the field cleared.
		validityCheck();
		runningCheck();
		super.destroy();
		if (account != null) {
			super.removeReference(account);
			account = null;
		}
		if (roundLots != null) {
			super.removeReference(roundLots);
			roundLots = null;
		}
		if (alphas != null) {
			super.removeReference(alphas);
			alphas = null;
		}
		if (betas_ != null) {
			super.removeReference(betas_);
			betas_ = null;
		}
		if (transactionCostModel != null) {
			super.removeReference(transactionCostModel);
			transactionCostModel = null;
		}
		if (benchmark_ != null) {
			super.removeReference(benchmark_);
			benchmark_ = null;
		}
		if (riskModel_ != null) {
			super.removeReference(riskModel_);
			riskModel_ = null;
		}
		if (strategy != null) {
			super.removeReference(strategy);
			strategy = null;
		}
		// Releases any memento left by a solve, so the solver-side resources go away with the
		// rebalancing.
		releaseSolutionMemento();
	};

	/**
	 * Returns true here. When it returns false, sanityCheck skips the account checks and checks
	 * the strategy as taxable.
	 */
	boolean checkAccount() {
		return true;
	}

	/**
	 * Sanity check of all the elements of this and the super elements (the strategy, account,...) to make sure they pass sanity check and all required elements
	 * are defined sufficiently to create a problem to run rebalancing against.
	 */
	public void sanityCheck() throws SanityCheckException {
		// Checks run in a fixed order and stop at the first failure: assets, reference size,
		// account, strategy, prices, active objective, strategy sanity, then elements that depend
		// on missing defaults.
		validityCheck();

		if (getWorkspace().getAssetCount() == 0) {
			throw new SanityCheckException("No assets in workspace");
		}

		// getReferenceSize yields -1 when no size resolves, so a rebalancing without account or
		// prices fails here before the "Missing account" test.
		if (getReferenceSize() < 0.01) {
			throw new SanityCheckException("Reference size of rebalancing must be > 0.01");
		}

		if (checkAccount()) {
			if (account == null) {
				throw new SanityCheckException(getRequiredRebElementsErrorMessage("Missing account"));
			}
			// Compliance accounts run their own sanity check using the account's taxable flag.
			if (account instanceof ComplianceAccount) {
				((ComplianceAccount) account).sanityCheck(account.isTaxable());
			}
		}

		if (strategy == null) {
			throw new SanityCheckException(getRequiredRebElementsErrorMessage("Missing strategy"));
		}

		final Group pg = getPriceGroup();
		if (pg == null) {
			throw new SanityCheckException(getRequiredRebElementsErrorMessage("Missing prices"));
		}

		if (strategy.getActiveObjective() == null) {
			throw new SanityCheckException(getRequiredRebElementsErrorMessage("Missing active objective"));
		}

		if (checkAccount()) {
			// The strategy is checked as taxable whenever account checks are skipped.
			strategy.sanityCheck(account.isTaxable());
		} else {
			strategy.sanityCheck(true);
		}

		// now, find out if defaults are missing that elements downstream of the rebalancing use
		final boolean alphacheck = getAlphaGroup() == null;
		final boolean betaCheck = getBetaGroup() == null;
		final boolean costcheck = getTransactionCostModel() == null;
		final boolean benchmarkCheck = getBenchmark() == null;
		final boolean lotCheck = getRoundLotGroup() == null;
		final boolean rmCheck = getRiskModel() == null;

		// if any of the defaults are missing, run through all elements downstream and decide whether they have
		// settings from the rebalancing. If they do, throw a sanity exception.
		if (alphacheck || betaCheck || costcheck || benchmarkCheck || lotCheck || rmCheck) {
			final String missingCostModel = "Missing cost model";
			final String missingAlphas = "Missing alphas";
			final String missingBetas = "Missing betas";
			final String missingBenchmark = "Missing benchmark";
			final String missingLotSizes = "Missing lot sizes";
			final String missingRiskModel = "Missing risk model";
			final String objectiveTerm = "objective term";
			final String constraint = "constraint";
			final String stgy = "strategy";
			final String complianceAccount = "compliance account";
			for (final ObjectiveTerm term : strategy.getActiveObjective().getObjectiveTerms()) {
				if (costcheck && term.hasRebalancingTransactionCostModel())
					throw new SanityCheckException(getMissingRebDefaultsErrorMessage(missingCostModel, objectiveTerm, term.getIdentity(), stgy, strategy.getIdentity()));
				if (alphacheck && term.hasRebalancingAlphas())
					throw new SanityCheckException(getMissingRebDefaultsErrorMessage(missingAlphas, objectiveTerm, term.getIdentity(), stgy, strategy.getIdentity()));
				if (betaCheck && term.hasRebalancingBetas())
					throw new SanityCheckException(getMissingRebDefaultsErrorMessage(missingBetas, objectiveTerm, term.getIdentity(), stgy, strategy.getIdentity()));
				if (benchmarkCheck && term.hasRebalancingBechmark())
					throw new SanityCheckException(getMissingRebDefaultsErrorMessage(missingBenchmark, objectiveTerm, term.getIdentity(), stgy, strategy.getIdentity()));
				if (lotCheck && term.hasRebalancingRoundLots())
					throw new SanityCheckException(getMissingRebDefaultsErrorMessage(missingLotSizes, objectiveTerm, term.getIdentity(), stgy, strategy.getIdentity()));
				if (rmCheck && term.hasRebalancingRiskModel())
					throw new SanityCheckException(getMissingRebDefaultsErrorMessage(missingRiskModel, objectiveTerm, term.getIdentity(), stgy, strategy.getIdentity()));
				// Each objective term's own sanityCheck is called here, inside the
				// missing-defaults branch.
				term.sanityCheck();
			}

			for (final Constraint con : strategy.getConstraints()) {
				// Disabled strategy constraints are skipped, so they never block a rebalancing
				// with missing defaults.
				if (!con.isEnabled())
					continue;
				if (costcheck && con.hasRebalancingTransactionCostModel())
					throw new SanityCheckException(getMissingRebDefaultsErrorMessage(missingCostModel, constraint, con.getIdentity(), stgy, strategy.getIdentity()));
				if (alphacheck && con.hasRebalancingAlphas())
					throw new SanityCheckException(getMissingRebDefaultsErrorMessage(missingAlphas, constraint, con.getIdentity(), stgy, strategy.getIdentity()));
				if (betaCheck && con.hasRebalancingBetas())
					throw new SanityCheckException(getMissingRebDefaultsErrorMessage(missingBetas, constraint, con.getIdentity(), stgy, strategy.getIdentity()));
				if (benchmarkCheck && con.hasRebalancingBechmark())
					throw new SanityCheckException(getMissingRebDefaultsErrorMessage(missingBenchmark, constraint, con.getIdentity(), stgy, strategy.getIdentity()));
				if (lotCheck && con.hasRebalancingRoundLots())
					throw new SanityCheckException(getMissingRebDefaultsErrorMessage(missingLotSizes, constraint, con.getIdentity(), stgy, strategy.getIdentity()));
				if (rmCheck && hasRebalancingRiskModelReference(con))
					throw new SanityCheckException(getMissingRebDefaultsErrorMessage(missingRiskModel, constraint, con.getIdentity(), stgy, strategy.getIdentity()));
			}

			if (account instanceof ComplianceAccount) {
				for (final Constraint con : ((ComplianceAccount) account).getCompliance()) {
					if (costcheck && con.hasRebalancingTransactionCostModel())
						throw new SanityCheckException(getMissingRebDefaultsErrorMessage(missingCostModel, constraint, con.getIdentity(), complianceAccount, account.getIdentity()));
					if (alphacheck && con.hasRebalancingAlphas())
						throw new SanityCheckException(getMissingRebDefaultsErrorMessage(missingAlphas, constraint, con.getIdentity(), complianceAccount, account.getIdentity()));
					if (betaCheck && con.hasRebalancingBetas())
						throw new SanityCheckException(getMissingRebDefaultsErrorMessage(missingBetas, constraint, con.getIdentity(), complianceAccount, account.getIdentity()));
					if (benchmarkCheck && con.hasRebalancingBechmark())
						throw new SanityCheckException(getMissingRebDefaultsErrorMessage(missingBenchmark, constraint, con.getIdentity(), complianceAccount, account.getIdentity()));
					if (lotCheck && con.hasRebalancingRoundLots())
						throw new SanityCheckException(getMissingRebDefaultsErrorMessage(missingLotSizes, constraint, con.getIdentity(), complianceAccount, account.getIdentity()));
					if (rmCheck && hasRebalancingRiskModelReference(con))
						throw new SanityCheckException(getMissingRebDefaultsErrorMessage(missingRiskModel, constraint, con.getIdentity(), complianceAccount, account.getIdentity()));
				}
			}
		}
	}

	/**
	 * A constraint counts as needing the risk model if it uses the model itself or any metagroup
	 * derived from it. getInternalMetagroup builds those metagroups from the risk model identity,
	 * so they are missing whenever the model is.
	 */
	protected boolean hasRebalancingRiskModelReference(final Constraint con) {
		return con.hasRebalancingRiskModel() || con.hasRebalancingSectors() || con.hasRebalancingIndustry() || con.hasRebalancingCountry() || con.hasRebalancingCurrency() || con.hasRebalancingStyle() || con.hasRebalancingLocal() || con.hasRebalancingMarket();
	}

	protected String getRequiredRebElementsErrorMessage(final String message) {
		return message + " required to run rebalancing";
	}

	/**
	 * For example, it produces "Missing alphas in rebalancing defaults, required by constraint C1
	 * in strategy S1".
	 */
	protected String getMissingRebDefaultsErrorMessage(final String message, final String elementType, final String elementName, final String superElementType, final String superElementName) {
		final StringBuffer sb = new StringBuffer();
		return sb.append(message). //
				append(" in rebalancing defaults, required by ").append(elementType).append(" ").append(elementName). //
				append(" in ").append(superElementType).append(" ").append(superElementName). //
				toString();
	}

	/**
	 * Solving a rebalancing with the current settings and writing the solution into the {@link RebalancingSolution} passed.
	 */
	public Status solve(final RebalancingSolution solution) {
		// Delegates with printFolio false.
		return solve(solution, false);
	}

	/**
	 * Solve and return solution. If printFolio is set, the portfolio is written as XML to the logs directory.
	 */
	public Status solve(final RebalancingSolution solution, final boolean printFolio) {
		// Runs with translated exceptions and no starting memento. The memento is released right
		// after logging, so a public solve never leaves one behind.
		final Status status = solve(solution, true, null, printFolio);
		log.info(String.format("Run status for rebalancing %s is %s", solution.getRebalancingBase().getIdentity(), status.toString()));
		releaseSolutionMemento();
		return status;
	}

	@SuppressFBWarnings
	Status solve(final RebalancingSolution solution, final boolean translateException, final SolutionMemento memento, final boolean printFolio) {
		validityCheck();
		runningCheck();

		Status mystatus = Status.NoSolutionFound;
		try {
			// Sanity failures surface as IllegalStateException before solving is set, so the flag
			// never stays true after a failed check.
			sanityCheck();
		} catch (final SanityCheckException se) {
			throw new IllegalStateException(se.getMessage(), se);
		} catch (final Exception e) {
			throw new IllegalStateException("Unexpected error: " + e.getMessage(), e);
		}

		solving = true;
		PortfolioModeler modeler = null;
		com.bravivex.portfolioprecision2.AssetGroup rawGroup = null;
		com.bravivex.portfolioprecision2.AssetGroup finalGroup = null;
		com.bravivex.portfolioprecision2.AssetGroup iHoldings = null;
		Portfolio folio = null;
		com.bravivex.portfolioprecision2.ConstraintHierarchy.Result[] rs = null;
		com.bravivex.portfolioprecision2.ObjectiveHierarchy.Result[] ohrs = null;

		try {
			// The modeler translates this rebalancing, its strategy and the solution holder into a
			// solver Portfolio. From here on, finally destroys it.
			modeler = new PortfolioModeler(this, getStrategy(), solution);
			folio = modeler.getPortfolio();

			if (callBack_ != null) {
				folio.useCallBack(callBack_);
			}
			// start from a previous solution if one is given
			if (memento != null) {
				folio.setSolution(memento);
			}
			// The folio is written to folio.xml in the portfolio logs directory, which is created
			// first if absent.
			if (log.isDebugEnabled() || printFolio) {
				final String axiomaLogsDir = AxiomaFilePaths.getAxiomaPortfolioLogsDirStr();
				final File file = new File(axiomaLogsDir);
				if (!file.exists()) {
					file.mkdirs();
				}
				XmlUtil.printXML(folio, axiomaLogsDir + "/folio.xml");
			}

			// turn on lot assignment for taxable accounts
			if (account.isTaxable()) {
				folio.setNeedsLotAssignment(true);
			}

			// Lots are not enforced during optimization. They are applied afterwards by
			// enforceLotSizes unless the strategy ignores round lots.
			folio.setLotSizesEnforced(false);

			double rawOptValue = 0;
			boolean solutionFound = false;
			Portfolio.OptStatus status = null;

			folio.setNeedsInfeasDiag(generateInfeasibilityCauses_);

			// When the objective hierarchy is enabled it replaces the plain optimize. Feasibility
			// is read from the first level, and the objective value and holdings from the last.
			// For example, three levels give last = 2.
			if (getStrategy().getObjectiveHierarchy().isEnabled()) {
				ohrs = modeler.getObjectiveHierarchy().apply();
				int last;
				if (ohrs.length >= 1) {
					last = ohrs.length - 1;
				} else {
					last = ohrs.length;
				}
				if (ohrs[0].feasible) {
					solutionFound = true;
					rawOptValue = ohrs[last].objectiveValue;
					rawGroup = ohrs[last].solution;
					mystatus = Status.SolutionFound;
					solution.setBestObjectiveBound(ohrs[last].objectiveValue);
				} else {
					mystatus = Status.NoSolutionFound;
				}
			} else {
				// Diagnostics are suspended during optimize when a constraint hierarchy can still
				// be tried. They are restored right after the call.
				if (getStrategy().getConstraintHierarchy().isEnabled()) {
					folio.setNeedsInfeasDiag(false);
				}
				status = folio.optimize();
				folio.setNeedsInfeasDiag(generateInfeasibilityCauses_);
				if (status.status == Portfolio.Status.NoSolutionFound) {
					if (getStrategy().getConstraintHierarchy().isEnabled()) {
						folio.setNeedsInfeasDiag(false);
						// On failure the constraint hierarchy relaxes constraints step by step. A
						// completed last step gives a relaxed solution whose raw group is kept and
						// released in finally.
						rs = modeler.getHierarchy().apply();
						final int last = rs.length - 1;
						if (last >= 0 && rs[last].completed) {
							solutionFound = true;
							rawOptValue = rs[last].rawObjectiveValue;
							rawGroup = rs[last].rawSolution;
							mystatus = Status.RelaxedSolutionFound;
							solution.setBestObjectiveBound(rs[last].bestObjBound);
						} else if (last >= 0) {
							// An incomplete last step still holds a solution group, so it is
							// released here.
							rs[last].rawSolution.release();
						}
						// Release all the solutions memory except for the last solution
						// that is generated from the last iteration of constraint hierarchy
						for (int i = 0; i < rs.length - 1; i++) {
							rs[i].rawSolution.release();
						}
						folio.setNeedsInfeasDiag(generateInfeasibilityCauses_);
					}
					// Causes are converted only when neither the plain optimize nor the hierarchy
					// found anything. The converter's cache is cleared after use.
					if (mystatus == Status.NoSolutionFound) {
						if (generateInfeasibilityCauses_) {
							final InfeasibilityCauseConverter icConverter = new InfeasibilityCauseConverter(this, solution);
							final InfeasibilityExplanation cause1 = icConverter.convertCause(status.cause1);
							final InfeasibilityExplanation cause2 = icConverter.convertCause(status.cause2);
							solution.setInfeasibilityCauses(cause1, cause2);
							icConverter.clearCache();
						}
					}
				} else if (status.status == Portfolio.Status.SolutionFound) {
					mystatus = Status.SolutionFound;
					solutionFound = true;
					solution.setBestObjectiveBound(status.bestObjBound);
					rawOptValue = status.optValue;
					rawGroup = folio.getOptimizedHoldings();
				} else if (status.status == Portfolio.Status.InternalError) {
					mystatus = Status.InternalError;
				} else if (status.status == Portfolio.Status.NoLicense) {
					mystatus = Status.NoLicense;
				}
			}

			if (solutionFound) {
				// Without rounding, the final values equal the raw ones and finalGroup aliases
				// rawGroup. The finally block relies on that aliasing.
				if (strategy.isIgnoreRoundLots()) {
					solution.setFinalObjectiveValue(rawOptValue);
					solution.setFinalHoldings(modeler.getOptimizedHoldings());
					solution.setFinalObjectiveValueWithPenalty(rawOptValue);
					finalGroup = rawGroup;
				} else {
					// The raw holdings must be captured before enforceLotSizes, because the
					// modeler returns the rounded holdings afterwards.
					final Holdings rawHoldings = modeler.getOptimizedHoldings();
					// Returns the objective value after rounding. Both raw and rounded values are
					// recorded, and the rounded one also becomes the value with penalty.
					final double roundOptValue = folio.enforceLotSizes();
					solution.setFinalObjectiveValue(rawOptValue, roundOptValue);
					solution.setFinalObjectiveValueWithPenalty(roundOptValue);
					// The rounded holdings may receive a cash top-up that makes up the value lost
					// to rounding.
					final Holdings h = getRountLotFinalHoldings(modeler.getOptimizedHoldings());
					solution.setFinalHoldings(rawHoldings, h);
					finalGroup = folio.getOptimizedHoldings();
				}
				// A memento of the found solution is kept so that a later package-level solve can
				// start from it.
				solutionMemento_ = folio.createSolutionMemento();
				iHoldings = folio.getInitialHoldings();
				if (isEvaluationOn()) {
					solution.evaluate(iHoldings, rawGroup, finalGroup);
				}
			}
		} catch (final PortfolioException e) {
			releaseSolutionMemento();
			// Only this exact message is mapped to BaseProblemHasNoSolution and returned as a
			// status. Every other PortfolioException is rethrown through handleException.
			if ("ConstraintHierarchy Error. Base problem has no solution".equals(e.getMessage())) {
				mystatus = Status.BaseProblemHasNoSolution;
				return mystatus;
			}
			handleException(e, translateException);
		} catch (final IllegalArgumentException e) {
			// Argument errors are always rethrown as RuntimeException with the original as cause.
			handleException(e, false);
		} finally {
			// Run info is attached whenever a modeler was built, even after an exception.
			// Objective-hierarchy results are included only when that hierarchy is enabled.
			if (modeler != null) {
				if (getStrategy().getObjectiveHierarchy().isEnabled()) {
					solution.setRebRunInfo(solution.new RebRunInfo(folio, mystatus, rs, ohrs, modeler.getAUMRiskModels(), modeler.getSelectedFactorRiskModels(), modeler.getWs2ApiInternalAssetSetMap()));
				} else {
					solution.setRebRunInfo(solution.new RebRunInfo(folio, mystatus, rs, modeler.getAUMRiskModels(), modeler.getSelectedFactorRiskModels(), modeler.getWs2ApiInternalAssetSetMap()));
				}
				modeler.destroy(false);
			}
			// Solver groups are released here on every path. rawGroup is skipped when it is the
			// same object as finalGroup, which happens when round lots are ignored, so that one
			// group is not released twice.
			if (finalGroup != null) {
				finalGroup.release();
			}
			if (rawGroup != null && rawGroup != finalGroup) {
				rawGroup.release();
			}
			if (iHoldings != null) {
				iHoldings.release();
			}
			// Clearing the flag in finally lets setters work again even after an exception.
			solving = false;
		}
		return mystatus;
	}

	public void printXML(final String filename, final Calendar date) {
		// A throwaway solution is created only so the modeler can build the portfolio. The tax
		// date is set before the XML is written, and the modeler is destroyed on every path.
		final PortfolioModeler modeler = new PortfolioModeler(this, getStrategy(), new RebalancingSolution(this));
		try {
			final Portfolio folio = modeler.getPortfolio();
			folio.getTaxInfo().setDate(date);
			XmlUtil.printXML(folio, filename);
		} finally {
			modeler.destroy(true);
		}
	}

	@SuppressWarnings("deprecation")
	private Holdings getRountLotFinalHoldings(Holdings h) {
		// The target is the account's budget size, not the budget resolved by this rebalancing.
		final double ifolioValue = getAccount().getBudgetSize();
		final double folioValue = h.getTotalValue(getPriceGroup());
		final LocalUniverse lu = getStrategy().getLocalUniverse();

		boolean hasBudgetConst = false;
		for (SubElement el : getStrategy().getConstraints()) {
			if (el instanceof BudgetConstraint) {
				hasBudgetConst = true;
			}
		}

		// The cash asset is looked up among the strategy's local-universe assets for this
		// rebalancing.
		Asset cashAsset = findCashAsset(lu.getAssets(this));

		if (isUseCashForRoundLot_ && hasBudgetConst && cashAsset != null && (folioValue < ifolioValue)) {

			final boolean taxable = getAccount().isTaxable();
			boolean cashAssetInHoldings = false;
			Collection<Asset> holdingAssets = h.getAssets();
			if (holdingAssets.contains(cashAsset)) {
				cashAssetInHoldings = true;
			}

			if (!taxable) {
				// NonTaxable
				List<AssetValue> assetvalues = new ArrayList<AssetValue>();
				double v = 0.0;
				// An existing cash position is removed from the list, and its value is carried
				// into the re-added cash entry.
				for (final AssetValue av : h.getHoldings()) {
					if (cashAssetInHoldings && av.getAsset().equals(cashAsset)) {
						v = av.getValue();
					} else {
						assetvalues.add(av);
					}
				}
				double price = getPriceGroup().getComposition(cashAsset);
				assetvalues.add(new AssetValue(cashAsset, v + (ifolioValue - folioValue) / price));
				h = new NontaxableHoldings(assetvalues);
			} else {
				// Taxable
				final TaxableHoldings nth = (TaxableHoldings) h;
				String id = null;
				double shares = 0.0;
				double price = getPriceGroup().getComposition(cashAsset);
				List<HoldingLot> holdingLots = new ArrayList<HoldingLot>();
				// The buy date is the set rebalancing date or, if none is set, today truncated to
				// midnight. Equality below compares exact milliseconds.
				Date cLotDate = (rebalancingCal != null) ? rebalancingCal : DateUtils.truncate(new Date(), Calendar.DATE);

				for (final HoldingLot hlot : nth.getHoldingLots()) {
					// A cash lot matches only if it was bought on exactly that date at a positive
					// price. Its id, shares and price are reused. Otherwise a new lot is created
					// with a null id, zero base shares and the default price.
					if (cashAssetInHoldings && hlot.getAsset().equals(cashAsset) && hlot.getBuyDate().getTime() == cLotDate.getTime() && hlot.getPrice() > 0) {
						id = hlot.getIdentity();
						shares = hlot.getShares();
						price = hlot.getPrice();
					} else {
						holdingLots.add(hlot);
					}
				}

				HoldingLot cLot = new HoldingLot(id, cashAsset, cLotDate, shares + (ifolioValue - folioValue) / price, price);

				holdingLots.add(cLot);
				// Transaction lots are carried over unchanged, and only the holding lots get the
				// cash adjustment.
				h = new TaxableHoldings(holdingLots, nth.getTransactionLots());
			}
		}

		return h;
	}

	/**
	 * Picks the first cash asset whose identity lacks "CSH_", else the first whose identity
	 * contains the base currency code. For example, with "CSH_USD", "CSH_EUR" and base "USD", the
	 * first pass finds nothing and the second returns "CSH_USD".
	 */
	private Asset findCashAsset(Collection<Asset> luAssets) {
		Workspace ws = getWorkspace();
		Collection<Asset> cashassets = new ArrayList<Asset>();

		for (Asset luAsset : luAssets) {
			if (luAsset.isCash()) {
				cashassets.add(luAsset);
			}
		}
		// Try to find the cash in a good order
		for (Asset asset : cashassets) {
			if (asset.getIdentity().indexOf("CSH_") == -1) {
				return asset;
			}
		}
		for (Asset asset : cashassets) {
			if (asset.getIdentity().indexOf(ws.getBaseCurrencyCode()) != -1) {
				return asset;
			}
		}
		// Return null, if no cash asset is found.
		return null;
	}

	/**
	 * Always throws. With translation on, only the message is kept in an IllegalStateException.
	 * Otherwise a RuntimeException wraps the original cause.
	 */
	private void handleException(final Exception ex, final boolean translateException) {
		if (log.isDebugEnabled()) {
			log.debug(ex.getMessage(), ex);
		}
		if (translateException) {
			throw new IllegalStateException(ex.getMessage());
		} else {
			throw new RuntimeException(ex.getMessage(), ex);
		}
	}

	/**
	 * Gives package code the memento kept by the last solve. It is null after
	 * releaseSolutionMemento.
	 */
	SolutionMemento getSolutionMemento() {
		return solutionMemento_;
	}

	/**
	 * Safe to call repeatedly, because the field is cleared after release.
	 */
	void releaseSolutionMemento() {
		if (solutionMemento_ != null) {
			solutionMemento_.release();
			solutionMemento_ = null;
		}
	}

	public void setRunTimeMax(final double d) {
		validityCheck();
		runningCheck();
		// Zero is accepted; only negative values throw.
		if (d < 0) {
			throw new IllegalArgumentException("run time must be positive");
		}
		runTimeMax = d;
	}

	public double getRunTimeMax() {
		validityCheck();
		return runTimeMax;
	}

	public void setRunTimeMin(final double d) {
		validityCheck();
		runningCheck();
		// Zero is accepted, and no check compares this value with runTimeMax.
		if (d < 0) {
			throw new IllegalArgumentException("run time must be positive");
		}
		runTimeMin = d;
	}

	/*
	 * Specify if the cash asset is allowed to be used for round lot restrictions.
	 */
	public void setUseCashForRoundLot(final boolean d) {
		validityCheck();
		runningCheck();
		// Read by getRountLotFinalHoldings as the first condition for topping up cash after lot
		// rounding.
		isUseCashForRoundLot_ = d;
	}

	/*
	 * Is the cash asset used for round lot restrictions.
	 */
	public Boolean isUseCashForRoundLot() {
		validityCheck();
		return isUseCashForRoundLot_;
	}

	/*
	 * Sets the rebalancing date, used as the buy date of the cash lot added for round lots in taxable accounts.
	 */
	public void setRebalancingDate(final Date dt) {
		validityCheck();
		runningCheck();
		// The copy keeps later changes to the caller's Date from altering the stored buy date.
		rebalancingCal = new Date(dt.getTime()); // defensive copy, Date is mutable
	}

	public double getRunTimeMin() {
		validityCheck();
		return runTimeMin;
	}

	public void setNameCountCriterion(final double v, final Unit u) {
		validityCheck();
		runningCheck();
		// Zero and negative values throw. The unit is stored exactly as passed.
		if (v <= 0.0) {
			throw new IllegalArgumentException("value must be positive");
		}
		nameCountCriterionUnit = u;
		nameCountCriterionValue = v;
	}

	public Unit getNameCountCriterionUnit() {
		validityCheck();
		return nameCountCriterionUnit;
	}

	public double getNameCountCriterionValue() {
		validityCheck();
		return nameCountCriterionValue;
	}

	public void setRiskApproximation(final RiskApproximation ra) {
		validityCheck();
		runningCheck();
		// Null is refused here, even though RiskApproximation.valueOf returns null for a null
		// string.
		if (ra == null) {
			throw new IllegalArgumentException("invalid risk approximation");
		}
		riskApproximation = ra;
	}

	public RiskApproximation getRiskApproximation() {
		validityCheck();
		return riskApproximation;
	}

	public void setRightHandSideTolerance(final double d) {
		validityCheck();
		runningCheck();
		// Must be strictly positive, so zero is refused.
		if (d <= 0) {
			throw new IllegalArgumentException("RHS tolerance must be > 0");
		}
		rhsTolerance = d;
	}

	public double getRightHandSideTolerance() {
		validityCheck();
		return rhsTolerance;
	}

	public void setMinimumHoldings(final double d) {
		validityCheck();
		runningCheck();
		// Must be strictly positive, so zero is refused.
		if (d <= 0) {
			throw new IllegalArgumentException("Minimum absolute holdings must be > 0");
		}
		minHoldings_ = d;
	}

	public double getMinimumHoldings() {
		validityCheck();
		return minHoldings_;
	}

	public void setScaleFactor(final double d) {
		validityCheck();
		runningCheck();
		scaleFactor = d;
	}

	public double getScaleFactor() {
		validityCheck();
		return scaleFactor;
	}

	public void setUseMemento(final boolean useMemento) {
		validityCheck();
		runningCheck();
		this.useMemento = useMemento;
	}

	public boolean isUseMemento() {
		validityCheck();
		return useMemento;
	}

	public void setCardinalityBranch(final String cardinalityBranch) {
		validityCheck();
		// Null passes validation and is stored. Any other value must be one of the four branch
		// names.
		validateCardinalityBranch(cardinalityBranch);
		cardinalityBranch_ = cardinalityBranch;
	}

	public static String validateCardinalityBranch(final String cardinalityBranch) {
		// The comparison is case-sensitive, so "default" is refused. The input is returned so
		// callers can validate and assign in one expression.
		if (cardinalityBranch != null && !cardinalityBranch.equals(MAX_POSITION) && !cardinalityBranch.equals(MOST_FRACTIONAL) && !cardinalityBranch.equals(DEFAULT) && !cardinalityBranch.equals(ALTERNATE)) {
			throw new IllegalArgumentException("invalid Cardinality Branch : " + cardinalityBranch);
		}
		return cardinalityBranch;
	}

	public String getCardinalityBranch() {
		return cardinalityBranch_;
	}

	/**
	 * Subclasses define which assets the rebalancing covers.
	 */
	public abstract SortedSet<Asset> getAssets();

	/**
	 * Subclasses define what resetting the rebalancing clears.
	 */
	public abstract void reset();

	// static accessors to the Environment and element conversions of a rebalancing
	static Environment getEnvironment(final RebalancingBase rb) {
		return rb.getEnvironment();
	}

	static AssetSymbol getAssetSymbol(final RebalancingBase rb, final Asset a) {
		return rb.getAssetSymbol(a);
	}

	static AssetSymbolSet getAssetSymbolSet(final RebalancingBase rb, final AssetSet as) {
		return rb.getAssetSymbolSet(as);
	}

	static AssetSymbolGroup getAssetSymbolGroup(final RebalancingBase rb, final Group g) {
		return rb.getAssetSymbolGroup(g);
	}

	static AssetSymbolGroup getAssetSymbolGroup(final RebalancingBase rb, final Metagroup mg) {
		return rb.getAssetSymbolGroup(mg);
	}

	static DenseRiskModel getDenseRiskModel(final RebalancingBase rb, final com.bravivex.portfolioprecision.DenseRiskModel drm) {
		return rb.getDenseRiskModel(drm);
	}

	static FactorRiskModel getFactorRiskModel(final RebalancingBase rb, final com.bravivex.portfolioprecision.FactorRiskModel frm) {
		return rb.getFactorRiskModel(frm);
	}

	static GSShortfallModel getGSShortfallModel(final RebalancingBase rb, final GoldmanSachsShortfallModel gssm) {
		return rb.getGSShortfallModel(gssm);
	}

	static com.bravivex.portfolioprecision2.RiskModel getRiskModel(final RebalancingBase rb, final AlphaUncertaintyModel aum, final AssetSymbolGroup alpha) {
		return rb.getRiskModel(aum, alpha);
	}

	/**
	 * Takes no rebalancing and calls the static WorkspaceElement conversion directly.
	 */
	static RiskUncertaintyModel getRiskUncertaintyModel(final com.bravivex.portfolioprecision.RiskUncertaintyModel rum) {
		return WorkspaceElement.getUncertaintyModel(rum);
	}

	static Asset findAsset(final RebalancingBase rb, final AssetSymbol as) {
		return rb.findAsset(as);
	}

	static int getFactorIndex(final RebalancingBase rb, final RiskfactorGroup rfg) {
		return rb.getFactorIndex(rfg);
	}

	public void setCallback(final CallBack cb) {
		// Stored without validity or running checks. solve installs it on the portfolio it builds.
		callBack_ = cb;
	}

	public boolean isEvaluationOn() {
		validityCheck();
		return evaluateOn_;
	}

	public void setEvaluationOn(final boolean b) {
		validityCheck();
		runningCheck();
		evaluateOn_ = b;
	}

	public boolean isGenerateInfeasibilityCauses() {
		validityCheck();
		return generateInfeasibilityCauses_;
	}

	/**
	 * Set Indicator for generating infeasibility causes when the problem is infeasible
	 * 
	 * @param generateInfeasibilityCauses
	 */
	public void setGenerateInfeasibilityCauses(final boolean generateInfeasibilityCauses) {
		validityCheck();
		runningCheck();
		generateInfeasibilityCauses_ = generateInfeasibilityCauses;
	}

	/**
	 * Setting or resetting (if the passed model is null) the riskmodel
	 * used by risk related terms in objectives and constraints.
	 */
	public void setRiskModel(final RiskModel riskmodel) {
		validityCheck();
		runningCheck();
		if (riskmodel != null) {
			if (riskmodel instanceof InternalRef) {
				throw new IllegalArgumentException("can't use riskmodel " + riskmodel.getIdentity());
			}
			if (riskmodel.getWorkspace() != getWorkspace()) {
				throw new IllegalArgumentException("riskmodel be in same workspace");
			}
			if (!riskmodel.isValid()) {
				throw new IllegalArgumentException("riskmodel is invalid");
			}
			super.addReference(riskmodel);
		}
		if (riskModel_ != null) {
			super.removeReference(riskModel_);
		}
		riskModel_ = riskmodel;
	}

	/**
	 * Read-only status value, similar to a C enum.
	 */
	public static class Status {
		private final String valString_;

		private Status(final String val) {
			valString_ = val;
		}

		@Override
		public String toString() {
			return valString_;
		}

		public static Status valueOf(final String string) {
			Status value = null;
			if (string.equalsIgnoreCase(SolutionFound.toString())) {
				value = SolutionFound;
			} else if (string.equalsIgnoreCase(NoSolutionFound.toString())) {
				value = NoSolutionFound;
			} else if (string.equalsIgnoreCase(NoLicense.toString())) {
				value = NoLicense;
			} else if (string.equalsIgnoreCase(InternalError.toString())) {
				value = InternalError;
			} else if (string.equalsIgnoreCase(RelaxedSolutionFound.toString())) {
				value = RelaxedSolutionFound;
			} else if (string.equalsIgnoreCase(BaseProblemHasNoSolution.toString())) {
				value = BaseProblemHasNoSolution;
			}
			return value;
		}

		public static final Status RelaxedSolutionFound = new Status("RelaxedSolutionFound");
		public static final Status SolutionFound = new Status("SolutionFound");
		public static final Status NoSolutionFound = new Status("NoSolutionFound");
		public static final Status NoLicense = new Status("NoLicense");
		public static final Status InternalError = new Status("InternalError");
		public static final Status BaseProblemHasNoSolution = new Status("BaseProblemHasNoSolution");
	}

	/**
	 * Returns the round lot size.
	 */
	public int getRoundLotSize() {
		// With no specific size, any attached account decides, whether or not the account has its
		// own size. The workspace default is used only when there is no account.
		validityCheck();
		if (isSpecificLotSize_) {
			return lotSize_;
		}

		if (account != null) {
			return account.getRoundLotSize();
		}
		return getWorkspace().getDefaultRoundLotSize();
	}

	/**
	 * Returns true if has user defined lot size.
	 * 
	 * @return boolean
	 */
	public boolean hasSpecificRoundLotSize() {
		validityCheck();
		return isSpecificLotSize_;
	}

	/**
	 * Resets round lot size.
	 */
	public void resetRoundLotSize() {
		validityCheck();
		runningCheck();
		isSpecificLotSize_ = false;
	}

	/**
	 * Sets the round lot size.
	 */
	public void setRoundLotSize(final int size) {
		validityCheck();
		runningCheck();
		// Zero is accepted; only negative sizes throw.
		if (size < 0) {
			throw new IllegalArgumentException("size must be a positive number");
		}
		lotSize_ = size;
		isSpecificLotSize_ = true;
	}
}
