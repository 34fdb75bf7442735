/*
 * Turns a rebalancing strategy held in the workspace into an optimizer Portfolio. Holdings become
 * API assets with currency starting positions, and the local universe and master set become symbol
 * sets. Benchmarks, constraints and objective terms become API benchmarks, constraints and
 * objectives. getPortfolio configures the Environment and runs the subclass's setupFolio once. The
 * add and create methods read state that earlier ones fill, so their order matters: accAssetGroup_
 * comes from addNonTaxableHoldings, luAssetSet_ and cashAssetSet_ from addLocalUniverse, and
 * compositeSet_ and noCompMasterSet_ from createMasterSets. Each workspace constraint is reduced
 * to MinMaxHolder bounds and built into min and max API constraints, which are recorded in the
 * solution, the hierarchy and by name; native objects made along the way are registered with
 * addToRelease and freed in destroy.
 */
package com.bravivex.portfolioprecision.optimization;

import com.bravivex.portfolioprecision.Account;
import com.bravivex.portfolioprecision.AccountGroup;
import com.bravivex.portfolioprecision.AlphaUncertaintyModel;
import com.bravivex.portfolioprecision.AssetSet;
import com.bravivex.portfolioprecision.AssetValue;
import com.bravivex.portfolioprecision.CostStructure;
import com.bravivex.portfolioprecision.DenseRiskModel;
import com.bravivex.portfolioprecision.GoldmanSachsShortfallModel;
import com.bravivex.portfolioprecision.Group;
import com.bravivex.portfolioprecision.Holdings;
import com.bravivex.portfolioprecision.IdentifiableObject;
import com.bravivex.portfolioprecision.InternalAssetSetFromGroup;
import com.bravivex.portfolioprecision.InternalRef;
import com.bravivex.portfolioprecision.Metagroup;
import com.bravivex.portfolioprecision.ReferencedElement;
import com.bravivex.portfolioprecision.RiskfactorGroup;
import com.bravivex.portfolioprecision.ScalableGroup;
import com.bravivex.portfolioprecision.SubElement;
import com.bravivex.portfolioprecision.Unit;
import com.bravivex.portfolioprecision.Workspace;
import com.bravivex.portfolioprecision.optimization.constraints.AfterTransactionCostBudgetConstraint;
import com.bravivex.portfolioprecision.optimization.constraints.BudgetConstraint;
import com.bravivex.portfolioprecision.optimization.constraints.ConstraintProperties;
import com.bravivex.portfolioprecision.optimization.constraints.ConstraintProperties.Property;
import com.bravivex.portfolioprecision.optimization.constraints.ConstraintSet;
import com.bravivex.portfolioprecision.optimization.constraints.ConstraintTerm;
import com.bravivex.portfolioprecision.optimization.constraints.GenericConstraint;
import com.bravivex.portfolioprecision.optimization.constraints.LimitAbsoluteExposureConstraint;
import com.bravivex.portfolioprecision.optimization.constraints.LimitAbsoluteHoldingConstraint;
import com.bravivex.portfolioprecision.optimization.constraints.LimitAbsoluteHoldingTerm;
import com.bravivex.portfolioprecision.optimization.constraints.LimitAlmostLongTermGainsConstraint;
import com.bravivex.portfolioprecision.optimization.constraints.LimitBuyConstraint;
import com.bravivex.portfolioprecision.optimization.constraints.LimitBuyTerm;
import com.bravivex.portfolioprecision.optimization.constraints.LimitCustomNetTaxGainsConstraint;
import com.bravivex.portfolioprecision.optimization.constraints.LimitExposureConstraint;
import com.bravivex.portfolioprecision.optimization.constraints.LimitGSShortfallConstraint;
import com.bravivex.portfolioprecision.optimization.constraints.LimitGrossTaxGainsConstraint;
import com.bravivex.portfolioprecision.optimization.constraints.LimitGrossTaxLossesConstraint;
import com.bravivex.portfolioprecision.optimization.constraints.LimitHoldingConstraint;
import com.bravivex.portfolioprecision.optimization.constraints.LimitHoldingTerm;
import com.bravivex.portfolioprecision.optimization.constraints.LimitIssuerConstraint;
import com.bravivex.portfolioprecision.optimization.constraints.LimitIssuerExposureConstraint;
import com.bravivex.portfolioprecision.optimization.constraints.LimitIssuerTradesConstraint;
import com.bravivex.portfolioprecision.optimization.constraints.LimitLongExposureConstraint;
import com.bravivex.portfolioprecision.optimization.constraints.LimitLongHoldingConstraint;
import com.bravivex.portfolioprecision.optimization.constraints.LimitLongHoldingTerm;
import com.bravivex.portfolioprecision.optimization.constraints.LimitLongNamesConstraint;
import com.bravivex.portfolioprecision.optimization.constraints.LimitLongShortRatioConstraint;
import com.bravivex.portfolioprecision.optimization.constraints.LimitMinimumHoldingPeriodConstraint;
import com.bravivex.portfolioprecision.optimization.constraints.LimitModelDeviationConstraint;
import com.bravivex.portfolioprecision.optimization.constraints.LimitNamesConstraint;
import com.bravivex.portfolioprecision.optimization.constraints.LimitNetTaxGainsConstraint;
import com.bravivex.portfolioprecision.optimization.constraints.LimitNetTaxLossesConstraint;
import com.bravivex.portfolioprecision.optimization.constraints.LimitNumBuyTradesConstraint;
import com.bravivex.portfolioprecision.optimization.constraints.LimitNumSellTradesConstraint;
import com.bravivex.portfolioprecision.optimization.constraints.LimitNumTradesConstraint;
import com.bravivex.portfolioprecision.optimization.constraints.LimitRelativeMarginalContributionToRiskConstraint;
import com.bravivex.portfolioprecision.optimization.constraints.LimitSellConstraint;
import com.bravivex.portfolioprecision.optimization.constraints.LimitSellTerm;
import com.bravivex.portfolioprecision.optimization.constraints.LimitShortExposureConstraint;
import com.bravivex.portfolioprecision.optimization.constraints.LimitShortHoldingConstraint;
import com.bravivex.portfolioprecision.optimization.constraints.LimitShortHoldingTerm;
import com.bravivex.portfolioprecision.optimization.constraints.LimitShortNamesConstraint;
import com.bravivex.portfolioprecision.optimization.constraints.LimitShortSellConstraint;
import com.bravivex.portfolioprecision.optimization.constraints.LimitTaxLiabilityConstraint;
import com.bravivex.portfolioprecision.optimization.constraints.LimitTotalRiskConstraint;
import com.bravivex.portfolioprecision.optimization.constraints.LimitTradeConstraint;
import com.bravivex.portfolioprecision.optimization.constraints.LimitTradeTerm;
import com.bravivex.portfolioprecision.optimization.constraints.LimitTransactionCostConstraint;
import com.bravivex.portfolioprecision.optimization.constraints.LimitTurnoverConstraint;
import com.bravivex.portfolioprecision.optimization.constraints.LimitTurnoverTerm;
import com.bravivex.portfolioprecision.optimization.constraints.LimitWeightedAvgConstraint;
import com.bravivex.portfolioprecision.optimization.constraints.LogicalOrConstraint;
import com.bravivex.portfolioprecision.optimization.constraints.SelectionConstraint;
import com.bravivex.portfolioprecision.optimization.constraints.ThresholdBuyTradeConstraint;
import com.bravivex.portfolioprecision.optimization.constraints.ThresholdHoldingConstraint;
import com.bravivex.portfolioprecision.optimization.constraints.ThresholdLongHoldingConstraint;
import com.bravivex.portfolioprecision.optimization.constraints.ThresholdSellTradeConstraint;
import com.bravivex.portfolioprecision.optimization.constraints.ThresholdShortHoldingConstraint;
import com.bravivex.portfolioprecision.optimization.constraints.ThresholdTradeConstraint;
import com.bravivex.portfolioprecision.optimization.objectives.CustomNetTaxGainsTerm;
import com.bravivex.portfolioprecision.optimization.objectives.ExpectedReturnTerm;
import com.bravivex.portfolioprecision.optimization.objectives.FixedChargeBuyCostTerm;
import com.bravivex.portfolioprecision.optimization.objectives.FixedChargeSellCostTerm;
import com.bravivex.portfolioprecision.optimization.objectives.FixedChargeTransactionCostTerm;
import com.bravivex.portfolioprecision.optimization.objectives.GenericMarketImpactTerm;
import com.bravivex.portfolioprecision.optimization.objectives.GoldmanSachsShortfallTerm;
import com.bravivex.portfolioprecision.optimization.objectives.LinearBuyTerm;
import com.bravivex.portfolioprecision.optimization.objectives.LinearLongTerm;
import com.bravivex.portfolioprecision.optimization.objectives.LinearSellTerm;
import com.bravivex.portfolioprecision.optimization.objectives.LinearShortSellTerm;
import com.bravivex.portfolioprecision.optimization.objectives.LinearShortTerm;
import com.bravivex.portfolioprecision.optimization.objectives.LinearTerm;
import com.bravivex.portfolioprecision.optimization.objectives.LinearTransactionCostTerm;
import com.bravivex.portfolioprecision.optimization.objectives.MarketImpactTerm;
import com.bravivex.portfolioprecision.optimization.objectives.RobustTerm;
import com.bravivex.portfolioprecision.optimization.objectives.TaxGainsTerm;
import com.bravivex.portfolioprecision.optimization.objectives.TaxLiabilityTerm;
import com.bravivex.portfolioprecision.optimization.objectives.TransactionCostTerm;
import com.bravivex.portfolioprecision.optimization.objectives.VarianceTerm;
import com.bravivex.portfolioprecision2.ALTGConstraint;
import com.bravivex.portfolioprecision2.AbsoluteAssetTerm;
import com.bravivex.portfolioprecision2.ActiveRiskConstraint;
import com.bravivex.portfolioprecision2.ActiveRiskObjective;
import com.bravivex.portfolioprecision2.ActiveVarianceObjective;
import com.bravivex.portfolioprecision2.Analytics;
import com.bravivex.portfolioprecision2.Asset;
import com.bravivex.portfolioprecision2.AssetGroup;
import com.bravivex.portfolioprecision2.AssetGroup2;
import com.bravivex.portfolioprecision2.AssetSymbol;
import com.bravivex.portfolioprecision2.AssetSymbolGroup;
import com.bravivex.portfolioprecision2.AssetSymbolSet;
import com.bravivex.portfolioprecision2.AssetTerm;
import com.bravivex.portfolioprecision2.Benchmark;
import com.bravivex.portfolioprecision2.BenchmarkDeviationConstraint;
import com.bravivex.portfolioprecision2.CardinalityConstraint;
import com.bravivex.portfolioprecision2.Environment;
import com.bravivex.portfolioprecision2.ExpectedReturnObjective;
import com.bravivex.portfolioprecision2.FactorExposure;
import com.bravivex.portfolioprecision2.FactorExposureEntry;
import com.bravivex.portfolioprecision2.FactorExposureTerm;
import com.bravivex.portfolioprecision2.FactorRiskModel;
import com.bravivex.portfolioprecision2.FixedChargeTransactionCostObjective;
import com.bravivex.portfolioprecision2.GSShortfallConstraint;
import com.bravivex.portfolioprecision2.GSShortfallModel;
import com.bravivex.portfolioprecision2.GSShortfallObjective;
import com.bravivex.portfolioprecision2.GenericMarketImpactObjective;
import com.bravivex.portfolioprecision2.IssuerAssetRestrictionConstraint;
import com.bravivex.portfolioprecision2.IssuerHoldingConstraint;
import com.bravivex.portfolioprecision2.LinearObjective;
import com.bravivex.portfolioprecision2.LongShortRatioConstraint;
import com.bravivex.portfolioprecision2.MLHPConstraint;
import com.bravivex.portfolioprecision2.MarketImpactObjective;
import com.bravivex.portfolioprecision2.MarketImpactType;
import com.bravivex.portfolioprecision2.MaxAbsoluteHoldingsConstraint;
import com.bravivex.portfolioprecision2.MaxBuyConstraint;
import com.bravivex.portfolioprecision2.MaxLongHoldingsConstraint;
import com.bravivex.portfolioprecision2.MaxSellConstraint;
import com.bravivex.portfolioprecision2.MaxShortHoldingsConstraint;
import com.bravivex.portfolioprecision2.MaxTurnoverConstraint;
import com.bravivex.portfolioprecision2.MinCardinalityConstraint;
import com.bravivex.portfolioprecision2.MinThresholdHoldingsConstraint;
import com.bravivex.portfolioprecision2.MinThresholdTransactionConstraint;
import com.bravivex.portfolioprecision2.PenaltyType;
import com.bravivex.portfolioprecision2.Portfolio;
import com.bravivex.portfolioprecision2.PortfolioException;
import com.bravivex.portfolioprecision2.RMCARConstraint;
import com.bravivex.portfolioprecision2.RMCRConstraint;
import com.bravivex.portfolioprecision2.RelOp;
import com.bravivex.portfolioprecision2.RiskConstraint;
import com.bravivex.portfolioprecision2.RiskModel;
import com.bravivex.portfolioprecision2.RiskObjective;
import com.bravivex.portfolioprecision2.RiskTerm;
import com.bravivex.portfolioprecision2.RiskUncertaintyModel;
import com.bravivex.portfolioprecision2.RobustConstraint;
import com.bravivex.portfolioprecision2.RobustObjective;
import com.bravivex.portfolioprecision2.ShortSellConstraint;
import com.bravivex.portfolioprecision2.ShortSellObjective;
import com.bravivex.portfolioprecision2.Side;
import com.bravivex.portfolioprecision2.SimpleConstraint;
import com.bravivex.portfolioprecision2.SimpleRangeConstraint;
import com.bravivex.portfolioprecision2.SoftConstraint;
import com.bravivex.portfolioprecision2.TaxConstraint;
import com.bravivex.portfolioprecision2.TaxInfo;
import com.bravivex.portfolioprecision2.TaxObjective;
import com.bravivex.portfolioprecision2.Term;
import com.bravivex.portfolioprecision2.TermEntry;
import com.bravivex.portfolioprecision2.TransactionCostConstraint;
import com.bravivex.portfolioprecision2.TransactionCostObjective;
import com.bravivex.portfolioprecision2.Units;
import com.bravivex.portfolioprecision2.VariableType;
import com.bravivex.portfolioprecision2.VarianceObjective;
import com.bravivex.portfolioprecision2.WeightedAverageConstraint;
import com.google.common.base.Preconditions;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

/**
 * <p>
 * The superclass for the Portfolio Modeler classes.
 * </p>
 * <p>
 * Classes which implement a specific rebalancing strategy will subclass this
 * class.
 * </p>
 */
abstract class AbstractPortfolioModeler {
	// Log4j logger:
	protected static final Logger LOG = Logger.getLogger(AbstractPortfolioModeler.class);

	/** The Rebalance object that we are working with. */
	protected RebalancingBase rb_;
	/** The Strategy object that we are working with. */
	protected Strategy strategy_;
	/** The Workspace that we are working with. */
	protected Workspace ws_;
	/** The API Portfolio object */
	protected Portfolio folio_;

	/**
	 * Starting position passed to evaluateLhs when grandfathered bounds are widened, so the
	 * current portfolio remains feasible under them.
	 */
	protected AssetGroup initialHoldings_;

	/** A Group containing the asset symbols of the account. */
	protected AssetSymbolGroup accAssetGroup_;
	/**
	 * Account assets with a non-negative share count, each at weight 1.0; filled only in
	 * single-account mode.
	 */
	protected AssetSymbolGroup accLongAssetGroup_;
	/**
	 * Account assets with a negative share count, each at weight 1.0; filled only in
	 * single-account mode.
	 */
	protected AssetSymbolGroup accShortAssetGroup_;
	/**
	 * Local universe assets at weight 1.0 for every qualification, created by addLocalUniverse.
	 */
	protected AssetSymbolGroup luAssetGroup_;
	/**
	 * Symbols of the local universe for all qualifications; risk and variance modelling unions
	 * them into the set their groups are cut to.
	 */
	protected AssetSymbolSet luAssetSet_;
	/**
	 * Cash symbols from the local universe and from account holdings; addCashAssets hands them to
	 * the portfolio and needs addLocalUniverse to have created the set.
	 */
	protected AssetSymbolSet cashAssetSet_;
	/**
	 * Local universe assets the account does not hold, built only in single-account mode.
	 */
	protected AssetSymbolGroup luMinusAccountAssetGroup_;
	protected AssetSymbolSet luMinusAccountAssetSet_;
	/**
	 * Limit applied to the base set of robust constraints and objectives: the local universe plus
	 * any grandfathered asset kept outside it by addNotInLUConstraint.
	 */
	protected AssetSymbolSet robustMasterSet_;

	/**
	 * A map of Logo workspace asset sets to API asset symbol sets.
	 */
	protected Map<AssetSet, AssetSymbolSet> ws2apiSets_;
	/**
	 * Holds the same pairs as ws2apiSets_ for the account, local universe and master-minus-account
	 * sets; exposed read-only, and its values are released by destroy when the folio is released.
	 */
	protected Map<AssetSet, AssetSymbolSet> ws2apiInternalSets_;
	/**
	 * Cache from symbol to its look-through exposure group, filled by getTermEntries.
	 */
	protected Map<AssetSymbol, AssetGroup> asy2ExposureMap_;

	/**
	 * Maps unqualified objects to their per-qualification copies; consulted whenever a
	 * qualification string is non-null.
	 */
	protected QualificationRepository qRepository_;

	/**
	 * Receives every built constraint whose hierarchyLevel_ is zero or more, through
	 * addToHierarchy.
	 */
	protected com.bravivex.portfolioprecision2.ConstraintHierarchy hierarchy_;
	/**
	 * Receives the first API objective of each objective term that belongs to the strategy's
	 * objective hierarchy.
	 */
	protected com.bravivex.portfolioprecision2.ObjectiveHierarchy objectiveHierarchy_;

	/**
	 * One shared RiskTerm per factor risk model, so every factor exposure built from the same
	 * model reuses it.
	 */
	private Map<FactorRiskModel, RiskTerm> mapRiskTerms_;
	/**
	 * Every native object registered by addToRelease; destroy releases each one and then drops the
	 * set.
	 */
	private Set<Object> releaseMe_;

	/**
	 * Risk models derived from alpha uncertainty models that have none of their own; destroy
	 * releases them together with the folio.
	 */
	protected HashSet<RiskModel> aumRiskModels_;
	/**
	 * Sub-factor risk models made for constraints or objective terms that select factors.
	 */
	private HashSet<RiskModel> selectedFactorRiskModels_;

	/**
	 * Composition of each composite asset, fetched once and reused by updateComposites.
	 */
	private Map<Asset, AssetSymbolGroup> compositeMap_;

	/** The rebalancing solution for the given rebalance. */
	private RebalancingSolution solution_;

	/**
	 * An MWAssetGroup which contains all assets composing the master
	 * set except those making up the account.
	 */
	protected AssetSymbolGroup masterMinusAccountAssetGroup_;
	/** An MWAssetSet which contains all assets composing the master set except those making up the account. */
	protected AssetSymbolSet masterMinusAccountAssetSet_;

	/** The master composite assetset. */
	protected com.bravivex.portfolioprecision2.AssetSet compositeSet_;
	/**
	 * The assets of the master assetset that are not composites.
	 */
	private com.bravivex.portfolioprecision2.AssetSet noCompMasterSet_;

	/** The hierarchy level (priority) of the constraint currently being added. */
	protected int hierarchyLevel_;

	/**
	 * Priority, tolerance and unit of the objective term being added, read from the strategy's
	 * objective hierarchy in addObjective.
	 */
	protected int ohLevel_;
	protected double ohTol_;
	protected int ohUnit_;

	/**
	 * True while the current objective term belongs to the objective hierarchy;
	 * modelLinearTransactionCostTerm rejects such terms.
	 */
	protected boolean addObj_;

	/**
	 * Constraint values for the constraint currently being added; addBasicConstraint replaces the
	 * list and stores it in the solution when it ends.
	 */
	protected ArrayList<ConstraintValue> constraintValues_;
	/** A collection of constraints for processing. */
	protected ArrayList<com.bravivex.portfolioprecision2.Constraint> constraintCollection_;

	/** A list of all API constraints that are implied by local universe constraints. */
	protected ArrayList<com.bravivex.portfolioprecision2.Constraint> implicitLocalUnivConstraints_;
	/**
	 * Bounds that keep grandfathered assets outside the local universe between zero and their
	 * starting holding.
	 */
	protected ArrayList<com.bravivex.portfolioprecision2.Constraint> implicitGrandFatherBoundsConstraints_;

	/**
	 * Type codes for addConstraint: STRATEGY_CON takes the plain hierarchy priority, the account
	 * and account-group codes look up a compliance priority.
	 */
	protected static final int STRATEGY_CON = -1;
	protected static final int ACCOUNT_CON = 1;
	protected static final int ACCOUNTGROUP_CON = 2;
	
	/**
	 * Set by getPortfolio and passed to setupFolio, which builds the portfolio on it.
	 */
	protected Environment env;

	/**
	 * Only stores references and creates empty collections; the API portfolio is built later by
	 * getPortfolio. rb must be non-null because the workspace is read from it here.
	 */
	protected AbstractPortfolioModeler(RebalancingBase rb, Strategy strat, RebalancingSolution solution) {
		rb_ = rb;
		strategy_ = strat;
		solution_ = solution;
		folio_ = null;
		mapRiskTerms_ = Maps.newHashMap();
		ws_ = rb_.getWorkspace();
		releaseMe_ = Sets.newHashSet();
		aumRiskModels_ = Sets.newHashSet();
		selectedFactorRiskModels_ = Sets.newHashSet();
		compositeMap_ = Maps.newHashMap();
		implicitLocalUnivConstraints_ = Lists.newArrayList();
		implicitGrandFatherBoundsConstraints_ = Lists.newArrayList();
		asy2ExposureMap_ = Maps.newHashMap();
	}

	/**
	 * Builds the portfolio once and caches it in folio_; later calls return the cached object
	 * without touching the Environment again.
	 */
	Portfolio getPortfolio() {
		if (folio_ != null) { return folio_; }

		env = RebalancingBase.getEnvironment(rb_);

		// The rebalancing's right-hand-side tolerance, scale factor and run time bounds go into
		// the Environment's numbered parameters before setupFolio builds the portfolio on it.
		env.setDoubleParameter(5, rb_.getRightHandSideTolerance());
		env.setDoubleParameter(7, rb_.getScaleFactor());

		env.setDoubleParameter(1, rb_.getRunTimeMin());
		env.setDoubleParameter(0, rb_.getRunTimeMax());

		// The MAX_POSITION and alternate cardinality branches both set integer parameter 1 to 1;
		// any other branch leaves it as the Environment has it.
		if (rb_.getCardinalityBranch().equals("MAX_POSITION") || rb_.getCardinalityBranch().equals(RebalancingBase.ALTERNATE)) {
			env.setIntParameter(1, 1);
		}

		// risk approximation level goes into integer parameter 0
		RebalancingBase.RiskApproximation rbRa = rb_.getRiskApproximation();
		// NONE maps to 0, SIMPLE to 1 and BTN to 2; any other approximation leaves the parameter
		// unchanged.
		if (rbRa == RebalancingBase.RiskApproximation.NONE) {
			env.setIntParameter(0, 0);
		} else if (rbRa == RebalancingBase.RiskApproximation.BTN) {
			env.setIntParameter(0, 2);
		} else if (rbRa == RebalancingBase.RiskApproximation.SIMPLE) {
			env.setIntParameter(0, 1);
		}

		// The subclass must assign folio_ here; if it stays null, the next call to getPortfolio
		// runs the whole setup again.
		setupFolio(env);

		// Registers the implicit grandfather and local universe constraint lists under the keys
		// the solution reports them by.
		solution_.setImplicitConstraintList("GRANDFATHER_BOUNDS", implicitGrandFatherBoundsConstraints_);
		solution_.setImplicitConstraintList("LOCAL_UNIVERSE", implicitLocalUnivConstraints_);

		return folio_;
	}

	
	/**
	 * Builds folio_ on the given Environment; called from getPortfolio only while folio_ is still
	 * null.
	 */
	protected abstract void setupFolio(Environment env);

	/**
	 * Returns the API asset for a workspace asset and qualification. Callers pass gen false to
	 * look up only and expect null for an asset not yet in the portfolio; they pass true when the
	 * asset must exist afterwards.
	 */
	protected abstract Asset getApiAsset(com.bravivex.portfolioprecision.Asset asset, String qual, boolean gen);

	protected abstract void generateBenchmarks(Set<Group> grps);

	protected abstract void generateBenchmarksFromAccountAssetSets(Set<AssetSet> aset);

	protected abstract AssetSymbolGroup getAssetSymbolGroup(Group g, String qual);

	protected abstract AssetSymbolGroup getAssetSymbolGroup(AssetSet s, String qual);

	protected abstract AssetSymbolSet getAssetSymbolSet(AssetSet s, String qual);

	protected abstract Benchmark getBenchmark(String bmId, String qual);

	/**
	 * Value used as the budget right-hand side when a budget constraint has USE_BUDGET_VALUE set.
	 */
	protected abstract double getBudgetSize();

	protected abstract AssetSymbol getApiAssetSymbol(com.bravivex.portfolioprecision.Asset a, String qual);

	/**
	 * Single-period form of the holdings loader.
	 */
	void addNonTaxableHoldings(Holdings h, String qual, boolean multi) {
		addNonTaxableHoldings(h, qual, multi, false);
	}

	/**
	 * Creates an API asset for every holding and gives it a starting position of shares times
	 * price; 100 shares at 25.0 start at 2500. Assets are split into long and short sets by the
	 * sign of the share count. In single-account mode the sets go into ws2apiSets_ and
	 * ws2apiInternalSets_; in multi-account or multi-period mode they are stored per qualification
	 * in qRepository_.
	 */
	void addNonTaxableHoldings(Holdings h, String qual, boolean multi, boolean multiperiod) {
		Group prices = rb_.getPriceGroup();
		AssetSymbolSet accAssetSet = new AssetSymbolSet();
		AssetSymbolSet accLongAssetSet = new AssetSymbolSet();
		AssetSymbolSet accShortAssetSet = new AssetSymbolSet();

		// In multi-account mode the account groups are not rebuilt, so they keep whatever an
		// earlier call left in them.
		if (!multi) {
			accAssetGroup_ = new AssetSymbolGroup();
			accLongAssetGroup_ = new AssetSymbolGroup();
			accShortAssetGroup_ = new AssetSymbolGroup();
			addToRelease(accAssetGroup_);
			addToRelease(accLongAssetGroup_);
			addToRelease(accShortAssetGroup_);
		}

		boolean bDebug = LOG.isDebugEnabled();

		for (AssetValue av : h.getHoldings()) {
			Asset a = getApiAsset(av.getAsset(), qual, true);

			// Multi-period models record the qualified asset against its workspace asset so later
			// lookups by qualification find it.
			if (multiperiod) {
				qRepository_.putPrefDefAsset(av.getAsset(), qual, a);
			}

			double price = prices.getComposition(av.getAsset());
			// A zero or negative price means the holding cannot be valued, so the whole load stops
			// with an exception.
			if (price <= 0.0) {
				String msg = ("Can't find price of Asset " + av.getAsset().getIdentity());
				LOG.fatal(msg); throw new IllegalArgumentException(msg);
			}

			a.setInitialHoldings(av.getValue() * price);
			if (bDebug) { LOG.debug("Asset " + a.getID() + " in portfolio with initial holdings of $" + a.getInitialHoldings()); }

			if (!multi) {
				accAssetGroup_.put(a.getAssetSymbol(), 1.0);
			}
			accAssetSet.add(a.getAssetSymbol());

			// A zero share count is treated as long.
			if (av.getValue() >= 0.0) {
				accLongAssetSet.add(a.getAssetSymbol());
				if (!multi) {
					accLongAssetGroup_.put(a.getAssetSymbol(), 1.0);
				}
			} else {
				accShortAssetSet.add(a.getAssetSymbol());
				if (!multi) {
					accShortAssetGroup_.put(a.getAssetSymbol(), 1.0);
				}
			}
		}

		if ((!multi) && (!multiperiod)) {
			ws2apiSets_.put(ws_.getAccountSet(), accAssetSet);
			ws2apiSets_.put(ws_.getAccountLongSet(), accLongAssetSet);
			ws2apiSets_.put(ws_.getAccountShortSet(), accShortAssetSet);
			ws2apiInternalSets_.put(ws_.getAccountSet(), accAssetSet);
			ws2apiInternalSets_.put(ws_.getAccountLongSet(), accLongAssetSet);
			ws2apiInternalSets_.put(ws_.getAccountShortSet(), accShortAssetSet);
		} else {
			qRepository_.putPrefDefAssetSet(ws_.getAccountSet(), qual, accAssetSet);
			qRepository_.putPrefDefAssetSet(ws_.getAccountLongSet(), qual, accLongAssetSet);
			qRepository_.putPrefDefAssetSet(ws_.getAccountShortSet(), qual, accShortAssetSet);
		}
	}

	/**
	 * Creates API assets for the local universe under every qualification and builds the universe,
	 * cash and universe-minus-account sets. It then pins or grandfathers portfolio assets that
	 * fall outside the universe. In single mode it reads accAssetGroup_ and folio_, so holdings
	 * must have been added first.
	 */
	@SuppressFBWarnings
	protected void addLocalUniverse(Set<com.bravivex.portfolioprecision.Asset> folioSet, boolean multi) {
		LocalUniverse lu = strategy_.getLocalUniverse();
		SortedSet<com.bravivex.portfolioprecision.Asset> luSet = lu.getAssets(rb_);
		luAssetSet_ = new AssetSymbolSet(); 
		cashAssetSet_ = new AssetSymbolSet();
		luAssetGroup_ = new AssetSymbolGroup();
		robustMasterSet_ = new AssetSymbolSet();

		addToRelease(luAssetGroup_);
		addToRelease(robustMasterSet_);

		Group prices = rb_.getPriceGroup();
		AssetSymbolSet aggregateLUAssetSet = null;
		com.bravivex.portfolioprecision2.AssetSet preLuSet = null;

	
		// Multi mode keeps one aggregate set of unqualified universe symbols; single mode instead
		// takes the portfolio's asset set, which the end of the method compares with the universe.
		if (multi) {
			aggregateLUAssetSet = new AssetSymbolSet();
		} else {
			preLuSet = folio_.getAssets();
			luMinusAccountAssetSet_ = new AssetSymbolSet();
			luMinusAccountAssetGroup_ = new AssetSymbolGroup();
			addToRelease(luMinusAccountAssetGroup_);
		}

		boolean bDebug = LOG.isDebugEnabled();

		// Single mode uses one empty qualification; multi mode loops over every qualification
		// known to the repository.
		String[] quals = {""};
		if (multi) {
			quals = qRepository_.getAllQuals();
		}

		for (com.bravivex.portfolioprecision.Asset la : luSet) {
			for (int i = 0; i < quals.length; i++) {
				Asset a = getApiAsset(la, quals[i], true);
				// Only the unqualified copy of each asset goes into the aggregate set.
				if ((quals[i].equals("")) && multi) {
					aggregateLUAssetSet.add(a.getAssetSymbol());
				}
				luAssetSet_.add(a.getAssetSymbol());
				if (la.isCash()) {
					if ((a != null) && (a.getAssetSymbol() != null)) {
						cashAssetSet_.add(a.getAssetSymbol());
					}
				}
				luAssetGroup_.put(a.getAssetSymbol(), 1.0);
				// Assets the account does not hold form the universe-minus-account set and group.
				if ((!multi) && (!accAssetGroup_.contains(a.getAssetSymbol()))) {
					luMinusAccountAssetSet_.add(a.getAssetSymbol());
					luMinusAccountAssetGroup_.put(a.getAssetSymbol(), 1.0);
				}

				if (folioSet.contains(la)) {
					if (bDebug) { LOG.debug("Asset " + a.getID() + " in portfolio with initial holdings of $" + a.getInitialHoldings()); }
				}

				// Every universe asset needs a positive price even though the price is not stored
				// here; a missing price aborts the load.
				double price = prices.getComposition(la);
				if (price <= 0.0) {
					String msg = ("Can't find price of Asset " + la.getIdentity());
					LOG.fatal(msg); throw new IllegalArgumentException(msg);
				}
			}
		}

		// The robust master set starts as the universe; addNotInLUConstraint adds grandfathered
		// assets to it.
		robustMasterSet_.addAll(luAssetSet_);

		if (multi) {
			qRepository_.putPrefDefAssetSet(ws_.getLocalUniverseSet(), "", aggregateLUAssetSet);
			// Held assets missing from the universe are looked up without creating them, then
			// pinned or grandfathered.
			for (com.bravivex.portfolioprecision.Asset fa : folioSet) {
				if (!luSet.contains(fa)) {
					Asset a = getApiAsset(fa, "", false);
					addNotInLUConstraint(a);
					if (bDebug) { LOG.debug("Removed Asset " + a.getID() + " from local universe with grandfathering " + strategy_.isAllowGrandfathering()); }
				}
			}
		} else {
			ws2apiSets_.put(ws_.getLocalUniverseSet(), luAssetSet_);
			ws2apiInternalSets_.put(ws_.getLocalUniverseSet(), luAssetSet_);

			ws2apiSets_.put(ws_.getLocalUniverseMinusAccountSet(), luMinusAccountAssetSet_);
			ws2apiInternalSets_.put(ws_.getLocalUniverseMinusAccountSet(), luMinusAccountAssetSet_);

			// Any portfolio asset whose symbol is not in the universe set gets a zero or
			// grandfathered bound.
			for (Asset a : preLuSet) {   //folio assets
				if (!luAssetSet_.contains(a.getAssetSymbol())) {
					addNotInLUConstraint(a);
					if (bDebug) { LOG.debug("Removed Asset " + a.getID() + " from local universe with grandfathering " + strategy_.isAllowGrandfathering()); }
				}
			}
		}
	}

	/**
	 * Collects the cash assets held by the account, or by all accounts and account groups in multi
	 * mode, and adds their symbols to cashAssetSet_. With no qualifications the plain symbol is
	 * used; otherwise each qualified symbol found in the repository is added and missing ones are
	 * skipped.
	 */
	protected void addCashAssets(Set<String> quals) {
		Set<com.bravivex.portfolioprecision.Asset> holdingAssets = Sets.newLinkedHashSet();
		if (rb_ instanceof MultiRebalancing) {
			MultiRebalancing mrb = (MultiRebalancing) rb_;
			for (Account acc : mrb.getAllAccounts()) {
				Set<com.bravivex.portfolioprecision.Asset> assets = acc.getAssets().stream()
								.filter(a -> a.isCash())
								.collect(Collectors.toSet());
				holdingAssets.addAll(assets);
			}
			for (AccountGroup accGrp : mrb.getAccountGroups()) {
				Set<com.bravivex.portfolioprecision.Asset> assets = accGrp.getAssets().stream()
								.filter(a -> a.isCash())
								.collect(Collectors.toSet());
				holdingAssets.addAll(assets);
			}
		} else {
			holdingAssets = rb_.getAccount().getAssets().stream()
							.filter(a -> a.isCash())
							.collect(Collectors.toSet());
		}

		for (com.bravivex.portfolioprecision.Asset asset : holdingAssets) {
			if(quals.size() == 0) {
				AssetSymbol as = asset.getAssetSymbol();
				if(as != null) {
					cashAssetSet_.add(as);
				}
			}
			else {
				for(String qual : quals) {
					AssetSymbol as = qRepository_.getAssetSymbol(asset.getAssetSymbol(), qual);
					if(as != null) {
						cashAssetSet_.add(as);
					}
				}
			}
		}

		//add to folio
		if (cashAssetSet_.size() > 0) {
			// The portfolio is told about cash assets only when at least one was found.
			folio_.addCashAssets(cashAssetSet_);
		}
	}

	/**
	 * Keeps a portfolio asset outside the local universe from growing. With grandfathering allowed
	 * and a nonzero starting holding, the asset may shrink toward zero but not grow or change
	 * sign: a long 500 gets 0 <= h <= 500, a short -300 gets -300 <= h <= 0, and the asset joins
	 * the robust master set. Otherwise its holding is fixed at zero.
	 */
	protected void addNotInLUConstraint(Asset a) {
		String grandfatherbasename = "GRANDFATHER_BOUNDS_";
		String lubasename = "LOCAL_UNIVERSE_";
		double initHoldings = a.getInitialHoldings();
		if ((strategy_.isAllowGrandfathering()) && (initHoldings != 0.0)) {
			robustMasterSet_.add(a.getAssetSymbol());
			SimpleConstraint sc1 = null, sc2 = null;  //double sided constraint sc1 is either sign sc2 is other sign.
			if (initHoldings < 0) {  // if person has a short position
				sc1 = new SimpleConstraint(folio_, a, RelOp.Leq, 0, Units.Absolute, VariableType.Holding); //less than 0 short
				sc2 = new SimpleConstraint(folio_, a, RelOp.Geq, initHoldings, Units.Absolute, VariableType.Holding); //greater than initial holding
			} else {  // if person has a long position
				sc1 = new SimpleConstraint(folio_, a, RelOp.Geq, 0, Units.Absolute, VariableType.Holding); //greater than 0
				sc2 = new SimpleConstraint(folio_, a, RelOp.Leq, initHoldings, Units.Absolute, VariableType.Holding); // less than the initial holding
			}
			implicitGrandFatherBoundsConstraints_.add(sc1);
			implicitGrandFatherBoundsConstraints_.add(sc2);

			// Both halves of the two-sided bound carry the same name, so they report as one
			// grandfather bound for the asset.
			sc1.setName(grandfatherbasename + a.getID());
			sc2.setName(grandfatherbasename + a.getID());
		} else {
			SimpleConstraint sc = new SimpleConstraint(folio_, a, RelOp.Eq, 0, Units.Absolute, VariableType.Holding); //don't buy a security not in the local universe.
			implicitLocalUnivConstraints_.add(sc);
			sc.setName(lubasename + a.getID());
		}
	}
	/**
	 * Gathers every group or asset set used as a benchmark and has the subclass build API
	 * benchmarks for them. The sources are the benchmarks of risk, variance and robust objective
	 * terms, enabled constraints of compliance accounts and account groups unless compliance is
	 * ignored, strategy constraints, generic constraint terms and the rebalancing benchmark. The
	 * linked set keeps first-seen order and drops duplicates.
	 */
	protected void buildBenchmarks(Collection<Account> accounts, boolean multi) {
		Set<ReferencedElement> bgroups = Sets.newLinkedHashSet();   

		Objective obj = strategy_.getActiveObjective();
		if (obj != null) {
			for (ObjectiveTerm ot : obj.getObjectiveTerms()) {
		 		if (ot instanceof com.bravivex.portfolioprecision.optimization.objectives.RiskTerm) {
					com.bravivex.portfolioprecision.optimization.objectives.RiskTerm rot = (com.bravivex.portfolioprecision.optimization.objectives.RiskTerm) ot;
					if (rot.getBenchmark() != null) {
						bgroups.add(rot.getBenchmark());
					}
				}
				if (ot instanceof VarianceTerm) {
					VarianceTerm vot = (VarianceTerm) ot;
					if (vot.getBenchmark() != null) {
						bgroups.add(vot.getBenchmark());
					}
				}
				if (ot instanceof RobustTerm) {
					RobustTerm rot = (RobustTerm) ot;
					if (rot.getBenchmark() != null) {
						bgroups.add(rot.getBenchmark());
					}
				}
			}
		}

		// Generic constraints are collected during the scan and their term benchmarks read
		// afterwards.
		ArrayList<Constraint> genList = new ArrayList<Constraint>();
		if (!strategy_.isIgnoreCompliance()) {
			for (Account acc : accounts) {
				if (acc instanceof ComplianceAccount) {
					for (SubElement se : ((ComplianceAccount) acc).getConstraintSubElementSet().getSubElements()) {
						processConstraintForBuildBenchmarks((Constraint) se, bgroups, genList);
					}
				}
			}
			if (multi) {
				for (AccountGroup accGrp : ((MultiRebalancing) rb_).getAccountGroups()) {
					if (accGrp instanceof ComplianceAccountGroup) {
						for (SubElement se : ((ComplianceAccountGroup) accGrp).getConstraintSubElementSet().getSubElements()) {
							processConstraintForBuildBenchmarks((Constraint) se, bgroups, genList);
						}
					}
				}
			}
		}

		for (SubElement se : strategy_.getConstraintSubElementSet().getSubElements()) {
			processConstraintForBuildBenchmarks((Constraint) se, bgroups, genList);
		}

		for (int i = 0; i < genList.size(); i++) {
			GenericConstraint gc = (GenericConstraint) genList.get(i);
			for (ConstraintTerm ct : gc.getConstraintTerms()) {
				if (ct.getBenchmark() != null) {
					bgroups.add(ct.getBenchmark());
				}
			}
		}

		// The workspace's internal rebalancing-benchmark reference is added, not the group itself;
		// translateGroup resolves it when the benchmark is built.
		if (rb_.getBenchmark() != null) {
			bgroups.add(ws_.getRebalancingBenchmark());
		}

		// Groups and asset sets are split by type; asset-set benchmarks are built only in single
		// mode.
		generateBenchmarks(Sets.newLinkedHashSet(Iterables.filter(bgroups, Group.class)));

		if (!multi) {
			generateBenchmarksFromAccountAssetSets(Sets.newLinkedHashSet(Iterables.filter(bgroups, AssetSet.class)));
	}
	}

  /**
   * This method checks if the Constraint is a Generic one and stores it in a List passed in as an
   * argument to this function.<br>
   * Also if needed it processes other constraints and stores the appropriate Groups in a Set. For
   * example, for a Selection constraint it will process it to determine which Selection Benchmarks
   * are needed and add it to the set.
   *
   * @param c - the Constraint to be processed.
   * @param bgroups - a set of Groups to be used as Benchmarks.
   * @param genList - a list of Generic Constraints.
   */
  private void processConstraintForBuildBenchmarks(Constraint c, Set<ReferencedElement> bgroups,
                                                           List<Constraint> genList)
  {
    // Process a Generic Constraint
    if( !c.isEnabled() ) return;
    // Disabled constraints contribute nothing; generic ones are kept for the term scan, and only
    // selection constraints may name a benchmark in their properties.
    if( c instanceof GenericConstraint ) genList.add(c);
    if( !(c instanceof SelectionConstraint) ) return;

    // The only other type of constraint needing processing is the
    // Generic Selection Constraint
    ConstraintProperties cp = c.getProperties();
    // The BENCHMARK property holds an id, resolved against groups first and then asset sets.
    String bname = (String)cp.getProperty(ConstraintProperties.Property.BENCHMARK);
    if( bname != null) addReferencedElement(bgroups, bname);
  }

  /**
   * Pull the ReferencedElement with the given ID from the Workspace and add it to the Set sett.
   *
   * @param set the Set to add the ReferencedElement to.
   * @param id the ID of a Group or AssetSet in the Workspace.
   */
  protected void addReferencedElement(Set<ReferencedElement> set, String id)
  {
    // Looks the id up as a group first, so a group and an asset set sharing an id resolve to the
    // group; an id matching neither is ignored.
    ReferencedElement re;

    re = ws_.getGroup(id);
    if(re != null)
    {
       set.add(re);
       return;
    }

    re = ws_.getAssetSet(id);
    if( re != null)
    {
      set.add(re);
      return;
    }
  }

  /**
   * This method converts a Logo workspace Group to a MWBenchmark.<br>
   * Also the benchmarkweight is set for benchmark, if it needed.
   *
   * @param g - the Group to be converted.
   * @return Benchmark - the Benchmark built from the Group.
   */
  protected Benchmark getBenchmark( Group g )
  {
    // Internal references are resolved first so the units and assets of the real group are used;
    // share units make buildBenchmark value each entry at its price.
    g = translateGroup(g);
    boolean isShare = (g.getUnit() == Unit.SHARES);
    Benchmark bmark = buildBenchmark(g, isShare, 1.0);
    // Only a non-empty scalable group gets the rebalancing's benchmark size as its weight.
    if( g instanceof ScalableGroup && g.getAssetCount() != 0)
    {
      bmark.setBenchmarkWeight(rb_.getBenchmarkSize());
    }
    return bmark;
  }

  /**
   * Builds a Benchmark from the account behind the given internal AssetSet, scaled to the
   * reference size of the rebalancing.
   *
   * @param g
   * @return
   */
  protected Benchmark getBenchmark( AssetSet g )
  {

    // Only the internal account set is accepted; any other set throws from
    // translateAccountAssetSet.
    Account acct = translateAccountAssetSet(g);
    // Calculate Benchmark Scaling factor.
    double sf1 = rb_.getReferenceSize() / acct.getReferenceSize();
    // Account positions are scaled to the rebalancing size: a reference size of 1,000,000 against
    // an account of 250,000 gives a factor of 4. The account values are always treated as shares
    // and priced.
    Benchmark bmark = buildBenchmark(acct, true, sf1);

    return bmark;
  }

  /**
   *
   * @param avs
   * @param isShare
   * @param scalingFactor
   * @return
   */
  protected Benchmark buildBenchmark(Iterable<AssetValue> avs,
                                     boolean isShare,
                                     double scalingFactor)
  {
    // Builds an API benchmark from asset values multiplied by scalingFactor, and by price for
    // share units; 10 shares scaled by 4 at a price of 50 contribute 2000. An asset not yet in the
    // portfolio is created, pinned to zero holding through a LOCAL_UNIVERSE_ constraint and given
    // a price of 1.
    Benchmark bmark = new Benchmark(folio_);
    Group prices = rb_.getPriceGroup();
    String lubasename = "LOCAL_UNIVERSE_";

    for( AssetValue av : avs )
    {
      Asset a = getApiAsset(av.getAsset(), "", false);
      double v = av.getValue() * scalingFactor;
      if (a == null)
      {
        // Add the asset with a zero position constraint if it is not in the portfolio yet
        a = getApiAsset(av.getAsset(), "", true);
        SimpleConstraint sc = new SimpleConstraint(folio_, a, RelOp.Eq, 0, Units.Absolute,
            VariableType.Holding);
        implicitLocalUnivConstraints_.add(sc);
        sc.setName(lubasename + a.getID());
        a.setPrice(1);
      }

      if( isShare)
      {
        double price = prices.getComposition(av.getAsset());
        // Only an exact zero price is rejected at this point.
        if (price == 0)
        {
          throw new IllegalArgumentException("Can't find price of Asset "
                                             + av.getAsset().getIdentity());
        }
        bmark.addTo(a, v * price);
      }
      else
      {
        bmark.addTo(a, v);
      }
    }
    return bmark;
  }

  /**
   *
   * @param multi true if it's a multiperiod modeler, else false for singleperiod.
   */
  protected void createMasterSets(boolean multi)
  {
    // Splits the portfolio's assets into composites and plain assets, and in single mode builds
    // the master-minus-account set. compositeSet_ decides whether exposures are looked through
    // composites, and noCompMasterSet_ is the base of every factor RiskTerm. This must therefore
    // run after all assets exist and before constraints are added.
    compositeSet_ = new com.bravivex.portfolioprecision2.AssetSet();
    noCompMasterSet_ = new com.bravivex.portfolioprecision2.AssetSet();
    // if singleperiod
    if (!multi) {
      masterMinusAccountAssetSet_ = new AssetSymbolSet();
      masterMinusAccountAssetGroup_ = new AssetSymbolGroup();
    }

    // The API iterator is walked through the java.util.Iterator interface by casting.
    for (com.bravivex.portfolioprecision2.AssetSet.Iterator iterator = folio_.getAssets().iterator();
         ((Iterator) iterator).hasNext();) {
      Asset a = (Asset) ((Iterator) iterator).next();
      if (a.getAssetSymbol().isComposite()) {
        compositeSet_.add(a);
      }
      else
      {
        noCompMasterSet_.add(a);
      }
      if(!multi)
      {
        // Reads accAssetGroup_, so in single mode holdings must be added first.
        if (!accAssetGroup_.contains(a.getAssetSymbol())) {
          masterMinusAccountAssetSet_.add(a.getAssetSymbol());
          masterMinusAccountAssetGroup_.put(a.getAssetSymbol(), 1.0);
        }
      }
    }

    addToRelease(compositeSet_);
    addToRelease(noCompMasterSet_);
    if (!multi)
    {
      addToRelease(masterMinusAccountAssetGroup_);
      ws2apiSets_.put(ws_.getMasterMinusAccountSet(), masterMinusAccountAssetSet_);
      ws2apiInternalSets_.put(ws_.getMasterMinusAccountSet(), masterMinusAccountAssetSet_);
    }
  }

  /**
   * Resolves an internal group reference to the corresponding group of the rebalancing. Other
   * groups are returned unchanged.
   * 
   * @param g
   * @return
   */
  protected Group translateGroup(Group g) {
    // Compares by identity against the workspace's internal placeholder groups and returns the
    // matching group of the rebalancing. Any other internal group throws, and ordinary groups pass
    // through unchanged.
    if (g instanceof InternalRef) {
      if (g == ws_.getRebalancingBenchmark()) {
        return rb_.getBenchmark();
      } else if (g == ws_.getRebalancingAlphaGroup()) {
        return rb_.getAlphaGroup();
      } else if (g == ws_.getRebalancingBetaGroup()) {
        return rb_.getBetaGroup();
      } else if (g == ws_.getRebalancingPriceGroup()) {
        return rb_.getPriceGroup();
      } else if (g == ws_.getRebalancingRoundLotGroup()) {
        return rb_.getRoundLotGroup();
      } else {
        throw new IllegalArgumentException("Unsupported Internal Group " + g.getIdentity());
      }
    } else {
      return g;
    }
  }

  /**
   * Resolves an internal asset set built from a rebalancing group to the asset set of the
   * translated group. Other asset sets are returned unchanged.
   *
   * @param assetSet
   * @return
   */
  protected AssetSet translateSet(AssetSet assetSet)
  {
    // An internal set built from a REBALANCING group is rebuilt from the group it resolves to; the
    // prefix match ignores case.
    String groupId = assetSet.getIdentity();

    if (assetSet instanceof InternalAssetSetFromGroup &&
        StringUtils.startsWithIgnoreCase(groupId, "SET of (REBALANCING."))
    {
      // e.g. "SET of (REBALANCING.BENCHMARK)"
      String rebalancingDefaultGroupId =
          StringUtils.removeEnd(StringUtils.removeStart (groupId, "SET of ("), ")").trim();       
      // "SET of (REBALANCING.BENCHMARK)" has been reduced to "REBALANCING.BENCHMARK", which is
      // looked up as a group and translated.
      Group gp = translateGroup(ws_.getGroup(rebalancingDefaultGroupId));
      AssetSet set = InternalAssetSetFromGroup.getInternalAssetSetFromGroup(ws_, gp);
      return set;
    } else {
      return assetSet;
    }
  }

  /**
   * Resolves the internal account asset set to the account of the rebalancing.
   * 
   * @param g
   * @return
   */
  protected Account translateAccountAssetSet(AssetSet g) {
    // Only the internal account set maps to an account, the rebalancing's own; every other set
    // throws.
    if (g instanceof InternalRef) {
      if (g == ws_.getAccountSet()) {
        return rb_.getAccount();
      } else {
        throw new IllegalArgumentException("Unsupported AssetSet " + g.getIdentity());
      }
    } else {
      throw new IllegalArgumentException("Unsupported AssetSet " + g.getIdentity());
    }
  }

  /**
   * Translate an internal metagroup reference into a user-facing metagroup. The internal references
   * to metagroups follow a convention, e.g. the internal sectors metagroup must take on the value of
   * the user metagroup that equals the chosen risk model + ".Sectors"
   * 
   * @param mg
   * @return
   */
  protected Metagroup translateMetagroup(Metagroup mg) {
    // Maps an internal classification metagroup to the workspace metagroup named after the
    // rebalancing's risk model; for a model with id RM1 the sectors placeholder becomes
    // RM1.Sectors. An internal metagroup not in the list is returned unchanged, and a missing
    // target throws.
    Metagroup result = mg;
    if (mg instanceof InternalRef) {
      String targetId = "";
      if (mg == ws_.getRebalancingSectorsMetagroup()) {
        targetId = ".Sectors";
      } else if (mg == ws_.getRebalancingIndustryMetagroup()) {
        targetId = ".Industry";
      } else if (mg == ws_.getRebalancingCountryMetagroup()) {
        targetId = ".Country";
      } else if (mg == ws_.getRebalancingCurrencyMetagroup()) {
        targetId = ".Currency";
      } else if (mg == ws_.getRebalancingStyleMetagroup()) {
        targetId = ".Style";
      } else if (mg == ws_.getRebalancingLocalMetagroup()) {
        targetId = ".Local";
      } else if (mg == ws_.getRebalancingMarketMetagroup()) {
        targetId = ".Market";
      }
      if (!StringUtils.isBlank(targetId)) {
        result = ws_.getMetagroup(rb_.getRiskModel().getIdentity() + targetId);
        if (result == null) {
          throw new IllegalArgumentException(mg.getIdentity() + " cannot be matched to " + targetId
                                             + " because it does not exist in the workspace.");
        }
      }
    }

    return result;
  }

  /**
   * Handle defaults - price, alpha and transaction costs, even if already specified in rebalance.
   * 
   * @param quals the name qualifiers of the API assets to set the defaults on.
   */
  protected void addDefaultGroups(String[] quals) {

    // For each qualification sets price, alpha and piecewise transaction costs on assets that
    // already exist in the portfolio; assets are looked up without being created. Prices are set
    // before costs in the same pass because cost slopes are divided by the asset's price.
    for (int i = 0; i < quals.length; i++) {
      // Price
      if (rb_.getPriceGroup() == null) {
        // A price group is mandatory; the method throws before anything is set.
        throw new IllegalArgumentException("Set prices in rebalancing");
      }
      // Handle defaults in price
      for (AssetValue av : rb_.getPriceGroup()) {
        Asset a = getApiAsset(av.getAsset(), quals[i], false);
        if (a != null) {
          a.setPrice(av.getValue());
        }
      }

      // Alpha
      if (rb_.getAlphaGroup() != null) {
        // Handle defaults in alpha
        for (AssetValue av : rb_.getAlphaGroup()) {
          Asset a = getApiAsset(av.getAsset(), quals[i], false);
          if (a != null) {
            a.setAlpha(av.getValue());
          }
        }
      }

      // TCost
      if (rb_.getTransactionCostModel() != null) {
        boolean incurrency = (rb_.getTransactionCostModel().getUnit() == Unit.CURRENCY);
        for (SubElement se : rb_.getTransactionCostModel().getCostStructures()) {
          CostStructure costStructure = (CostStructure) se;
          Map<Double, Double> bsMap = costStructure.getBuySlopes();
          Map<Double, Double> ssMap = costStructure.getSellSlopes();
          boolean havebs = bsMap != null && bsMap.size() != 0;
          boolean havess = ssMap != null && ssMap.size() != 0;
          // A cost structure with neither buy nor sell slopes is skipped.
          if (!havebs && !havess) {
            continue;
          }
          for (com.bravivex.portfolioprecision.Asset ma : costStructure.getAssets()) {
            Asset a = getApiAsset(ma, quals[i], false);
            if (a == null) {
              continue;
            }
            // Slopes from a currency model are used as they are; otherwise each slope is divided
            // by the asset's price.
            double price = incurrency ? 1.0 : a.getPrice();
            // A side without slopes gets one zero slope and no breakpoints.
            double[] buySlopes = {0.0};
            double[] buyBreaks = {};
            double[] sellSlopes = {0.0};
            double[] sellBreaks = {};
            if (havebs) {
              buySlopes = new double[bsMap.size()];
              buyBreaks = new double[bsMap.size() - 1];
              int count = 0;
              // Entries are read in the map's iteration order; the first key is dropped and each
              // later key becomes the breakpoint before its slope. A map {0: 0.02, 10000: 0.03} at
              // price 20 gives slopes 0.001 and 0.0015 with the single break 10000.
              for (Map.Entry<Double, Double> entry : bsMap.entrySet()) {
                if (count > 0) {
                  buyBreaks[count - 1] = entry.getKey();
                }
                buySlopes[count] = entry.getValue() / price;
                count++;
              }
            }
            if (havess) {
              sellSlopes = new double[ssMap.size()];
              sellBreaks = new double[ssMap.size() - 1];
              int count = 0;
              for (Map.Entry<Double, Double> entry : ssMap.entrySet()) {
                if (count > 0) {
                  sellBreaks[count - 1] = entry.getKey();
                }
                sellSlopes[count] = entry.getValue() / price;
                count++;
              }
            }
            a.setTCost(buySlopes, buyBreaks, sellSlopes, sellBreaks);
          }
        }
      }
    }
  }

  /**
   *
   */
  protected void addOptions()
  {
    // Single-period form of addOptions.
    addOptions(false);
  }

  /**
   *
   * @param multiperiod
   */
  protected void addOptions(boolean multiperiod)
  {
    // Run the Options
    List<com.bravivex.portfolioprecision2.Constraint> implictNoShortingConList =
        new ArrayList<com.bravivex.portfolioprecision2.Constraint>();
    List<com.bravivex.portfolioprecision2.Constraint> implictNoCrossoverConList =
        new ArrayList<com.bravivex.portfolioprecision2.Constraint>();
    String noshortingname = "OPTIONS.NO_SHORTING_";
    String noxovername = "OPTIONS.NO_CROSSOVER_";

    // Adds implicit per-asset bounds for the strategy options: no shorting keeps every holding at
    // zero or above, and no crossover keeps a nonzero starting position on its side of zero. Both
    // lists are handed to the solution even when empty.
    if (!strategy_.isAllowShorting() || !strategy_.isAllowCrossover())
    {
      com.bravivex.portfolioprecision2.AssetSet folioSet = folio_.getAssets();
      for (com.bravivex.portfolioprecision2.AssetSet.Iterator iterator = folioSet.iterator();
           ((Iterator) iterator).hasNext();) {
        Asset a = (Asset) ((Iterator) iterator).next();

        // In multiperiod models skip active, transaction and reference assets.
        if( multiperiod )
        {
          // In multi-period models asset ids containing .ACTIVE, .TRANS or REF are left without
          // option bounds.
          String assetName = a.getID();
          if(assetName.contains(".ACTIVE") ||
             assetName.contains(".TRANS") ||
             assetName.contains("REF"))
             continue;
        }

        if (!strategy_.isAllowShorting())
        {
          // No Shorting
          SimpleConstraint sc =
            new SimpleConstraint(folio_, a, RelOp.Geq, 0, Units.Absolute, VariableType.Holding);
          implictNoShortingConList.add(sc);
          sc.setName(noshortingname+a.getID());
        }
        // An asset with no starting position has no side to keep, so it gets no crossover bound.
        if (!strategy_.isAllowCrossover() && a.getInitialHoldings() != 0.0)
        {
          // No Crossover
          // if prev holding was positive then set current holding >= 0
          // else current holding <= 0
          SimpleConstraint sc = null;
          if (a.getInitialHoldings() > 0)
          {
            sc = new SimpleConstraint(folio_, a, RelOp.Geq, 0,
                                            Units.Absolute, VariableType.Holding);
          }
          else
          {
            sc = new SimpleConstraint(folio_, a, RelOp.Leq, 0,
                                            Units.Absolute, VariableType.Holding);
          }
          sc.setName(noxovername+a.getID());
          implictNoCrossoverConList.add(sc);
        }
      }
    }
    // Each option list is reported under its own key, with constraint names made from that key
    // plus the asset id.
    solution_.setImplicitConstraintList("OPTIONS.NO_SHORTING", implictNoShortingConList);
    solution_.setImplicitConstraintList("OPTIONS.NO_CROSSOVER", implictNoCrossoverConList);
  }

  /**
   *
   * @param re
   * @return
   */
  private String getQual(ReferencedElement re)
  {
    // A missing qualification becomes the empty string, which the naming code treats as no
    // qualification.
    return (re == null) ? "" : re.getIdentity();
  }

  /**
   * This method does the work of adding an enabled, top-level Constraint. Disabled and nested
   * constraints are skipped.
   *
   * @param complianceConstraintId used with the type to fetch the hierarchy level from the
   *        ConstraintHierarchy as a compliance priority.
   * @param type if STRATEGY_CON, the hierarchy level is the plain priority of the constraint in the
   *        ConstraintHierarchy.
   */
  protected void addConstraint(Constraint c, String qual, String complianceConstraintId, int type) {
    // Adds one workspace constraint. Disabled constraints and those inside a container are
    // skipped; nested ones are reached through addLogicalOrConstraint. The hierarchy level is set
    // before building because addToHierarchy reads it for every API constraint created.
    boolean bDebug = LOG.isDebugEnabled();

    // check to make sure that the constraint is enabled
    if (!c.isEnabled()) {
      if (bDebug) LOG.debug("Omitting disabled constraint " + c);
      return;
    }
    if (Constraint.getContainer(c) == null) {
      // Compliance constraints take their priority from the compliance id and type; strategy
      // constraints from their own entry in the hierarchy.
      if (type != STRATEGY_CON) {
        hierarchyLevel_ =
            strategy_.getConstraintHierarchy().getCompliancePriority(c, complianceConstraintId, type);
      } else {
        hierarchyLevel_ = strategy_.getConstraintHierarchy().getPriority(c);
      }
      if (c instanceof LogicalOrConstraint) {
        addLogicalOrConstraint((LogicalOrConstraint) c, qual);
      } else {
        addBasicConstraint(c, qual);
      }
    } else {
      if (bDebug) LOG.debug("Omitting nested constraint " + c);
    }
  }

  /**
   * Converts a Logo workspace LogicalOr constraint into an API <code>LogicalOrConstraint</code>.
   * <p>
   * Nested LogicalOr constraints are converted recursively.
   * </p>
   * @param loc - The LogicalOr constraint to be converted.
   * @param qual - The name qualifier.
   * @return the API LogicalOrConstraint built on the folio_.
   */
  private com.bravivex.portfolioprecision2.LogicalOrConstraint addLogicalOrConstraint(LogicalOrConstraint loc, String qual)
  {
    // Builds an API logical OR: each constraint set becomes a list whose members must all hold,
    // and the lists are the alternatives. A nested OR is built recursively and becomes one member
    // of its set.
    boolean bDebug = LOG.isDebugEnabled();

    if( bDebug ) LOG.debug("Processing LogicalOr constraint " + loc);

    ArrayList<ArrayList<com.bravivex.portfolioprecision2.Constraint> > djList =
               new ArrayList<ArrayList<com.bravivex.portfolioprecision2.Constraint>>();

    for( ConstraintSet cset : loc.getConstraintSets() )
    {
      if( bDebug ) LOG.debug("Start LogicalOr Set " + loc);

      ArrayList<com.bravivex.portfolioprecision2.Constraint> termList =
        new ArrayList<com.bravivex.portfolioprecision2.Constraint>();

      // Now process each constraint in the constraint set
      for( Constraint c : cset.getConstraints() )
      {
        // A nested OR is stored through a raw cast as a single member of the current set's list.
        if( c instanceof LogicalOrConstraint )
        {
          ((ArrayList) termList).add((Object) addLogicalOrConstraint((LogicalOrConstraint)c, qual));
          continue;
        }

        // The structure being processed below supports constraints that are
        // made up on 1 or more Constraints in ANDed together.  e.g.
        // Purchases by Regions must be less than or equal to 15% AND less
        // than 12% of the portfolio where the individual Weight Constraints
        // per region must be ANDed together to represent a composite constraint.
        constraintCollection_ = new ArrayList<com.bravivex.portfolioprecision2.Constraint>();

        // constraintCollection_ is non-null only around this call, so collectConstraint gathers
        // exactly the API constraints made for this member, which may be several. Clearing it
        // afterwards keeps constraints built outside an OR set out of a stale list.
        addBasicConstraint( c, qual);

        // Add all the ANDed together Constraints to the term list.
        termList.addAll(constraintCollection_);

        // Wipe out the collection(s) used when adding the constraint. That will
        // catch any problems that may arise in the processing of subsequent
        // constraints trying to corrupt this list.
        constraintCollection_ = null;
      }

      // Add the term onto the disjunction list
      djList.add(termList);
      if( bDebug ) LOG.debug("End LogicalOr Set " + loc);
    }
    // The API OR is built from the alternatives on the same portfolio.
    return new com.bravivex.portfolioprecision2.LogicalOrConstraint(folio_, djList);
  }

  /**
   * 
   * @param propValues
   * @param property
   * @return the tax rate, or 0.0 if the property is not set.
   */
  private double getTaxRateFromCustomNetTaxConstraint(ConstraintProperties propValues,
                                                      ConstraintProperties.Property property)
  {
    // Reads a rate from its string form; a missing property gives 0.0 and a non-numeric value
    // throws NumberFormatException.
    double value = 0.0;
    Object obj = propValues.getProperty(property);
    if( obj != null){
      value = Double.parseDouble(obj.toString()); 
    }      
    return value;
  }


    /**
     * Turns one non-OR constraint into API constraints. Generic, selection and issuer constraints
     * have their own builders. Tax kinds set coefficients for liability and long- and short-term
     * gains and losses, then one TaxConstraint per bound is built; budget kinds come from the
     * budget model methods. Results are stored as a ConstraintValue, collected, added to the
     * hierarchy and named.
     */
    private void addBasicConstraint( Constraint c, String qual )
    {

        boolean bDebug = LOG.isDebugEnabled();
        if ( bDebug )
            LOG.debug( "Processing constraint " + c );

        // Fresh list per constraint; the builders append to it and it is stored in the solution
        // under this constraint.
        constraintValues_ = new ArrayList<ConstraintValue>();

        if ( c instanceof GenericConstraint )
        {
            addGenericConstraint( (GenericConstraint)c, qual );
            solution_.setConstraintValue( c, constraintValues_ );
            return;
        }

        if ( c instanceof SelectionConstraint )
        {
            addSelectionConstraint( (SelectionConstraint)c, qual );
            solution_.setConstraintValue( c, constraintValues_ );
            return;
        }

        if ( c instanceof LimitIssuerConstraint )
        {
            addLimitIssuerConstraint( c, qual );
            solution_.setConstraintValue( c, constraintValues_ );
            return;
        }

        ConstraintProperties cp = c.getProperties();

        // Bounds come from the constraint's own properties with no defaults behind them.
        MinMaxHolder holder = getMinMaxHolder( null, cp );

        // tax related constraints:

        double mTaxLiability = 0.0;
        double mLTG = 0.0;
        double mLTL = 0.0;
        double mSTG = 0.0;
        double mSTL = 0.0;
        boolean isTax = false;

        TaxInfo tinfo = folio_.getTaxInfo();

        boolean taxLiability = false;

        Object apiMin = null;
        Object apiMax = null;
        Object apiMaxSup = null;

        // Tax liability uses only its own coefficient and, further down, only its maximum.
        if ( c instanceof LimitTaxLiabilityConstraint )
        {
            isTax = true;
            mTaxLiability = 1.0;
            taxLiability = true;
        }
        else if ( c instanceof LimitCustomNetTaxGainsConstraint )
        {
            isTax = true;
            ConstraintProperties propValues
                = c.getProperties();
            // Loss rates are negated so realized losses offset gains: rates of 0.2 and 0.2 give
            // mLTG 0.2 and mLTL -0.2.
            mLTG = getTaxRateFromCustomNetTaxConstraint
                ( propValues, ConstraintProperties.Property.LONG_TERM_GAIN_TAXRATE );
            mLTL = -1.0 * getTaxRateFromCustomNetTaxConstraint
                ( propValues, ConstraintProperties.Property.LONG_TERM_LOSS_TAXRATE );
            mSTG = getTaxRateFromCustomNetTaxConstraint
                ( propValues, ConstraintProperties.Property.SHORT_TERM_GAIN_TAXRATE );
            mSTL = -1.0 * getTaxRateFromCustomNetTaxConstraint
                ( propValues, ConstraintProperties.Property.SHORT_TERM_LOSS_TAXRATE );
        }
        else if ( c instanceof LimitNetTaxGainsConstraint )
        {
            isTax = true;
            // Unweighted net gains count each unit of gain as +1 and of loss as -1; weighted uses
            // the folio's long- and short-term tax rates. Both terms are included unless switched
            // off.
            boolean weighted = getBoolValue( cp, ConstraintProperties.Property.WEIGHTED, false );
            boolean includeShortTerm = getBoolValue( cp, ConstraintProperties.Property.INCLUDE_SHORT_TERM, true );
            boolean includeLongTerm = getBoolValue( cp, ConstraintProperties.Property.INCLUDE_LONG_TERM, true );
            if ( weighted )
            {
                if ( includeLongTerm )
                {
                    mLTG = 1.0 * tinfo.getLongTermRate();
                    mLTL = -1.0 * tinfo.getLongTermRate();
                }
                if ( includeShortTerm )
                {
                    mSTG = 1.0 * tinfo.getShortTermRate();
                    mSTL = -1.0 * tinfo.getShortTermRate();
                }
            }
            else
            {
                if ( includeLongTerm )
                {
                    mLTG = 1.0;
                    mLTL = -1.0;
                }
                if ( includeShortTerm )
                {
                    mSTG = 1.0;
                    mSTL = -1.0;
                }
            }
        }
        else if ( c instanceof LimitNetTaxLossesConstraint )
        {
            isTax = true;
            // The mirror of net gains: losses count positively and gains negatively.
            boolean weighted = getBoolValue( cp, ConstraintProperties.Property.WEIGHTED, false );
            boolean includeShortTerm = getBoolValue( cp, ConstraintProperties.Property.INCLUDE_SHORT_TERM, true );
            boolean includeLongTerm = getBoolValue( cp, ConstraintProperties.Property.INCLUDE_LONG_TERM, true );
            if ( weighted )
            {
                if ( includeLongTerm )
                {
                    mLTG = -1.0 * tinfo.getLongTermRate();
                    mLTL = 1.0 * tinfo.getLongTermRate();
                }
                if ( includeShortTerm )
                {
                    mSTG = -1.0 * tinfo.getShortTermRate();
                    mSTL = 1.0 * tinfo.getShortTermRate();
                }
            }
            else
            {
                if ( includeLongTerm )
                {
                    mLTG = -1.0;
                    mLTL = 1.0;
                }
                if ( includeShortTerm )
                {
                    mSTG = -1.0;
                    mSTL = 1.0;
                }
            }
        }
        else if ( c instanceof LimitGrossTaxGainsConstraint )
        {
            isTax = true;
            // Gross gains count gains only; losses keep a zero coefficient.
            boolean weighted = getBoolValue( cp, ConstraintProperties.Property.WEIGHTED, false );
            boolean includeShortTerm = getBoolValue( cp, ConstraintProperties.Property.INCLUDE_SHORT_TERM, true );
            boolean includeLongTerm = getBoolValue( cp, ConstraintProperties.Property.INCLUDE_LONG_TERM, true );
            if ( weighted )
            {
                if ( includeLongTerm )
                {
                    mLTG = 1.0 * tinfo.getLongTermRate();
                }
                if ( includeShortTerm )
                {
                    mSTG = 1.0 * tinfo.getShortTermRate();
                }
            }
            else
            {
                if ( includeLongTerm )
                {
                    mLTG = 1.0;
                }
                if ( includeShortTerm )
                {
                    mSTG = 1.0;
                }
            }
        }
        else if ( c instanceof LimitGrossTaxLossesConstraint )
        {
            isTax = true;
            // Gross losses count losses only, with a positive coefficient.
            boolean weighted = getBoolValue( cp, ConstraintProperties.Property.WEIGHTED, false );
            boolean includeShortTerm = getBoolValue( cp, ConstraintProperties.Property.INCLUDE_SHORT_TERM, true );
            boolean includeLongTerm = getBoolValue( cp, ConstraintProperties.Property.INCLUDE_LONG_TERM, true );
            if ( weighted )
            {
                if ( includeLongTerm )
                {
                    mLTL = 1.0 * tinfo.getLongTermRate();
                }
                if ( includeShortTerm )
                {
                    mSTL = 1.0 * tinfo.getShortTermRate();
                }
            }
            else
            {
                if ( includeLongTerm )
                {
                    mLTL = 1.0;
                }
                if ( includeShortTerm )
                {
                    mSTL = 1.0;
                }
            }
        }
        else if ( c instanceof BudgetConstraint )
        {
            // Use the multi-constraint method.
            Map<String, com.bravivex.portfolioprecision2.Constraint> apiConstraints =
                modelBudgetConstraint( cp, holder, qual );
            // The budget model returns its constraints in a map under apicMin, apicMax and
            // apicMaxSup.
            apiMin = apiConstraints.get( "apicMin" );
            apiMax = apiConstraints.get( "apicMax" );
            apiMaxSup = apiConstraints.get( "apicMaxSup" );
        }
        else if ( c instanceof AfterTransactionCostBudgetConstraint )
        {
            // Use the multi-constraint method.
            Map<String, com.bravivex.portfolioprecision2.Constraint> apiConstraints =
                modelAfterTransactionCostBudgetConstraint( c, holder, qual );
            apiMin = apiConstraints.get( "apicMin" );
            apiMax = apiConstraints.get( "apicMax" );
            apiMaxSup = apiConstraints.get( "apicMaxSup" );
        }
        else if ( bDebug )
        {
            LOG.debug( "Unknown Constraint " + c );
        }

        if ( isTax )
        {
            // With EXCLUDE_CAP_GAINS the bound is shifted by the starting gains and losses
            // weighted with the same coefficients. For unweighted net gains with a starting
            // long-term gain of 5000, long-term loss of 1000 and a maximum of 10000, the shift is
            // 4000 and the right-hand side 14000.
            boolean exGains
                = getBoolValue( cp, ConstraintProperties.Property.EXCLUDE_CAP_GAINS, false );
            double baserhs = 0.0;
            if ( exGains )
            {
                baserhs = mTaxLiability * tinfo.getInitialTaxLiability()
                    + mLTG * tinfo.getInitialLongTermGain()
                    + mSTG * tinfo.getInitialShortTermGain()
                    + mLTL * tinfo.getInitialLongTermLoss()
                    + mSTL * tinfo.getInitialShortTermLoss();
            }
            Units unit = Units.Absolute;

            // Converts percent bounds to fractions and scales maxV before the relative handling
            // below.
            correctHolder( cp, holder, qual, c );
            // With a qualification relative bounds become currency, multiplied by that
            // qualification's reference size. Without one the unit stays relative and the base
            // shift is divided by the rebalancing reference size, so 4000 on 1,000,000 becomes
            // 0.004.
            if ( isUnitRelative( cp, c ) )
            {
                if ( qual != null )
                {
                    double refSize
                        = qRepository_.getReferenceSize( getScaleQual( holder, qual ) );
                    holder.min *= refSize;
                    holder.max *= refSize;
                }
                else
                {
                    baserhs /= rb_.getReferenceSize();
                    unit = Units.Relative;
                }
            }

            boolean isEquality = false;

            // Equal bounds give one equality constraint that also stands as the maximum; tax
            // liability is never built as a minimum or an equality.
            if ( !taxLiability && holder.hasMin && holder.hasMax &&
                 Double.compare( holder.min, holder.max ) == 0 )
            {
                TaxConstraint txc
                    = new TaxConstraint( folio_, mTaxLiability, mLTG, mLTL, mSTG, mSTL,
                                         RelOp.Eq, baserhs + holder.min, unit );
                setSoftConstraint( txc, holder );
                apiMin = txc;
                apiMaxSup = apiMin;
                isEquality = true;
            }
            else if ( !taxLiability && holder.hasMin )
            {
                TaxConstraint txc
                    = new TaxConstraint( folio_, mTaxLiability, mLTG, mLTL, mSTG, mSTL,
                                         RelOp.Geq, baserhs + holder.min, unit );
                setSoftConstraint( txc, holder );
                apiMin = txc;
            }

            // The maximum is built separately unless the equality already covers it.
            if ( holder.hasMax && !isEquality )
            {
                TaxConstraint txc
                    = new TaxConstraint( folio_, mTaxLiability, mLTG, mLTL, mSTG, mSTL,
                                         RelOp.Leq, baserhs + holder.max, unit );
                setSoftConstraint( txc, holder );
                apiMax = txc;
            }
        }

        //  No constraint was added if both Min and Max are null.
        if ( apiMin == null && apiMax == null )
            LOG.fatal( "Didn't apply Constraint" + c );

        // A constraint with no API result is only logged; its ConstraintValue is still recorded.
        // When no separate maximum exists, the shared equality or range constraint is recorded as
        // the maximum.
        ConstraintValue cv = newConstraintValue( c, 1.0, cp );
        constraintValues_.add( cv );
        cv.setApiConstraints( (com.bravivex.portfolioprecision2.Constraint)apiMin,
            apiMax == null ? (com.bravivex.portfolioprecision2.Constraint)apiMaxSup
                       : (com.bravivex.portfolioprecision2.Constraint)apiMax );

        if ( isTax )
        {
            boolean exGains
                = getBoolValue( cp, ConstraintProperties.Property.EXCLUDE_CAP_GAINS, false );
            // The stored tax bounds are the holder values. When the unit is relative and there is
            // no qualifier they are multiplied by the rebalancing reference size.
            if ( exGains ) {
                // Reported tax bounds are stored in currency: relative bounds at main level are
                // multiplied back by the reference size, so 0.01 on 1,000,000 is stored as 10,000.
                if ( holder.hasMin ) {
                    if ( isUnitRelative( cp, c ) && qual == null ) {
                        cv.setTaxMinBound
                            ( holder.min * rb_.getReferenceSize() );
                    } else
                        cv.setTaxMinBound
                            ( holder.min );
                }
                if ( holder.hasMax ) {
                    if ( isUnitRelative( cp, c ) && qual == null ) {
                        cv.setTaxMaxBound
                            ( holder.max * rb_.getReferenceSize() );
                    } else
                        cv.setTaxMaxBound
                            ( holder.max );
                }
            }
        }

        // Each helper ignores null, so an unused side costs nothing; a shared equality appears
        // only once because it is held as apiMin.
        collectConstraint( (com.bravivex.portfolioprecision2.Constraint)apiMin );
        collectConstraint( (com.bravivex.portfolioprecision2.Constraint)apiMax );
        addToHierarchy( (com.bravivex.portfolioprecision2.Constraint)apiMin );
        addToHierarchy( (com.bravivex.portfolioprecision2.Constraint)apiMax );
        setConstraintName( (com.bravivex.portfolioprecision2.Constraint)apiMin, c, qual );
        setConstraintName( (com.bravivex.portfolioprecision2.Constraint)apiMax, c, qual );

        solution_.setConstraintValue( c, constraintValues_ );
    }

    /**
     * Set-type constraints, which count names or trades or set thresholds, become one API
     * constraint pair per set holder; the rest become group constraints per weighted holder.
     * Holders with neither bound are skipped, except almost-long-term-gains,
     * minimum-holding-period and issuer-trade constraints, which need no bounds.
     */
    protected void addSelectionConstraint( SelectionConstraint c,
                                        String defaultQual )
    {

        boolean bDebug = LOG.isDebugEnabled();
        // we're going to model this as a set of SetConstraints or
        // GroupConstraints depending on what the appropriate
        // method says we should do
        if ( isSetConstraint(c) )
        {
            MinMaxHolder[] hls = getSetHolders( c, defaultQual );
            for (int i = 0; i < hls.length; i++)
            {
                if ( !( hls[i].hasMax || hls[i].hasMin ||
                        c instanceof LimitAlmostLongTermGainsConstraint ||
                        c instanceof LimitMinimumHoldingPeriodConstraint ||
                        c instanceof LimitIssuerTradesConstraint) )
                {
                    if (bDebug)
                        LOG.debug( "Error in Constraint " + c );
                    continue;
                }
                addSetConstraint( c, hls[i], defaultQual );
            }
        }
        else
        {
            MinMaxHolder[] hls = getGroupHolders( c, defaultQual );
            for (int i = 0; i < hls.length; i++)
            {
                if ( !( hls[i].hasMax || hls[i].hasMin ) )
                {
                    if (bDebug)
                        LOG.debug( "Error in Constraint " + c );
                    continue;
                }
                addGroupConstraint( c, hls[i], defaultQual );
            }
        }
    }

  /**
   * Builds the API constraint for one set holder. Name constraints give cardinality bounds, trade
   * counts give transaction cardinality maxima, and thresholds give per-asset minimum trade or
   * holding sizes. Cost, shortfall and holding-period kinds build their own types. Grandfathered
   * bounds are then widened to the starting portfolio, and the result is recorded on the holder's
   * ConstraintValue.
   */
  protected void addSetConstraint(SelectionConstraint c, MinMaxHolder h, String qual) {
    constraintValues_.add(h.cvalue);

    ConstraintProperties cp = c.getProperties();
    com.bravivex.portfolioprecision2.Constraint minC = null;
    com.bravivex.portfolioprecision2.Constraint maxC = null;

    AssetSymbolSet symbolSet = (AssetSymbolSet) h.getGroup();

    com.bravivex.portfolioprecision2.AssetSet assetSet = toAssetSet(symbolSet);

    // The name-count criterion goes with each minimum cardinality. In percent it becomes a
    // fraction, then currency with a qualification or a relative unit at main level; 2 percent on
    // 1,000,000 becomes 20,000 with a qualification.
    double povalue = rb_.getNameCountCriterionValue();
    boolean doGrandFatherBnds = false;

    Units pounit = Units.Absolute;

    if (rb_.getNameCountCriterionUnit() == Unit.PERCENT) {
      povalue = povalue / 100.0;

      if (qual != null) {
        povalue *= qRepository_.getReferenceSize(getScaleQual(h, qual));
      }
      else
        pounit = Units.Relative;
    }

    // getUnits also multiplies h.min and h.max by the qualification's reference size when the
    // bound is relative, so it must run only once per holder.
    Units unit = getUnits(cp, h, qual, c);

    // A share bound on a single asset is turned into currency: a maximum of 200 shares at 30
    // becomes 6000. Qualified symbols are mapped back to the unqualified one before the price
    // lookup.
    if (getUnit(cp) == Unit.SHARES && getScope(cp) == Constraint.Scope.ASSET && symbolSet.size() == 1) {

      AssetSymbol ae = symbolSet.iterator().next();
      AssetSymbolGroup prices = RebalancingBase.getAssetSymbolGroup(rb_, rb_.getPriceGroup());

      if (qual != null) {
        ae = qRepository_.getUnqualifiedAssetSymbol(ae);
      }

      double price = prices.get(ae);

      if (price == 0.0) {
        throw new IllegalArgumentException("missing price of " + ae.getID());
      }

      h.min *= price;
      h.max *= price;
      h.maxV *= price;
    }

    if (c instanceof LimitNamesConstraint) {
      doGrandFatherBnds = hasGrandFatherBnds(cp);

      if (h.hasMax) {
        // The maximum is cast to int, which truncates: 5.9 names allows 5.
        maxC = new CardinalityConstraint(folio_, assetSet, (int) h.max, VariableType.Holding, Side.All);
      }

      if (h.hasMin) {
        minC = new MinCardinalityConstraint(folio_, assetSet, (int) h.min, povalue, pounit, VariableType.Holding, Side.All);
      }
    }
    else if (c instanceof LimitLongNamesConstraint) {
      doGrandFatherBnds = hasGrandFatherBnds(cp);

      if (h.hasMax) {
        maxC = new CardinalityConstraint(folio_, assetSet, (int) h.max, VariableType.Holding, Side.Long);
      }

      if (h.hasMin) {
        minC = new MinCardinalityConstraint(folio_, assetSet, (int) h.min, povalue, pounit, VariableType.Holding, Side.Long);
      }
    }
    else if (c instanceof LimitShortNamesConstraint) {
      doGrandFatherBnds = hasGrandFatherBnds(cp);

      if (h.hasMax) {
        maxC = new CardinalityConstraint(folio_, assetSet, (int) h.max, VariableType.Holding, Side.Short);
      }

      if (h.hasMin) {
        minC = new MinCardinalityConstraint(folio_, assetSet, (int) h.min, povalue, pounit, VariableType.Holding, Side.Short);
      }
    }
    else if (c instanceof LimitNumTradesConstraint) {
      if (h.hasMax) {
        maxC = new CardinalityConstraint(folio_, assetSet, (int) h.max, VariableType.Transaction, Side.All);
      }
    }
    else if (c instanceof LimitNumBuyTradesConstraint) {
      if (h.hasMax) {
        maxC = new CardinalityConstraint(folio_, assetSet, (int) h.max, VariableType.Transaction, Side.Buy);
      }
    }
    else if (c instanceof LimitNumSellTradesConstraint) {
      if (h.hasMax) {
        maxC = new CardinalityConstraint(folio_, assetSet, (int) h.max, VariableType.Transaction, Side.Sell);
      }
    }
    else if (c instanceof ThresholdTradeConstraint) {
      if (h.hasMin) {
        // An empty asset set leaves the holder's ConstraintValue without API constraints.
        if (assetSet.size() == 0) {
          return;
        }
        // Threshold constraints apply to exactly one asset; more than one throws
        // IllegalArgumentException.
        Preconditions.checkArgument(assetSet.size() == 1, "More than one asset for " + c.getClass().getSimpleName());

        if (c instanceof ThresholdBuyTradeConstraint) {
          minC = new MinThresholdTransactionConstraint(folio_, assetSet.iterator().next(), h.min, unit, Side.Buy);
        }
        else if (c instanceof ThresholdSellTradeConstraint) {
          minC = new MinThresholdTransactionConstraint(folio_, assetSet.iterator().next(), h.min, unit, Side.Sell);
        }
        else {
          minC = new MinThresholdTransactionConstraint(folio_, assetSet.iterator().next(), h.min, unit);
        }
      }
    }
    else if (c instanceof ThresholdHoldingConstraint) {
      doGrandFatherBnds = hasGrandFatherBnds(cp);

      if (assetSet.size() == 0) {
        return;
      }

      if (h.hasMin) {
        Preconditions.checkArgument(assetSet.size() == 1, "More than one asset for " + c.getClass().getSimpleName());

        if (c instanceof ThresholdLongHoldingConstraint) {
          minC = new MinThresholdHoldingsConstraint(folio_, assetSet.iterator().next(), h.min, unit, Side.Long);
        }
        else if (c instanceof ThresholdShortHoldingConstraint) {
          minC = new MinThresholdHoldingsConstraint(folio_, assetSet.iterator().next(), h.min, unit, Side.Short);
        }
        else {
          minC = new MinThresholdHoldingsConstraint(folio_, assetSet.iterator().next(), h.min, unit);
        }
      }
    }
    else if (c instanceof LimitTransactionCostConstraint) {
      if (h.hasMax) {
        maxC = new TransactionCostConstraint(folio_, assetSet, h.max, unit);
      }
    }
    else if (c instanceof LimitGSShortfallConstraint) {
      if (h.hasMax) {
        maxC = new GSShortfallConstraint(folio_, assetSet, getGoldmanSachsShortfallModel(cp, h.qual), h.max, unit);
      }
    }
    else if (c instanceof LimitAlmostLongTermGainsConstraint) {
      // NUM_OF_DAYS must be stored as an Integer; these kinds are built whatever the bounds are.
      maxC = new ALTGConstraint(folio_, assetSet, (Integer) cp.getProperty(ConstraintProperties.Property.NUM_OF_DAYS));
    }
    else if (c instanceof LimitMinimumHoldingPeriodConstraint) {
      maxC = new MLHPConstraint(folio_, assetSet, (Integer) cp.getProperty(ConstraintProperties.Property.NUM_OF_DAYS));
    }
    else if (c instanceof LimitIssuerTradesConstraint) {
      maxC = new IssuerAssetRestrictionConstraint(folio_, assetSet, VariableType.Transaction);
    }
    else {
      LOG.fatal("Unknown Constraint " + c);
    }

    if (minC == null && maxC == null) {
      LOG.fatal("Didn't apply Constraint" + c);
    }

    // Grandfathering relaxes a bound the starting portfolio already breaks. A threshold of 10000
    // with a starting position of 4000 drops to 4000; a name cap of 20 with 25 names held rises to
    // 25; a name floor above the held count drops to it.
    if (doGrandFatherBnds) {

      if (minC instanceof MinThresholdHoldingsConstraint) {
        MinThresholdHoldingsConstraint scmin = (MinThresholdHoldingsConstraint) minC;
        double ch = scmin.evaluateLhs(initialHoldings_);

        double rhs = scmin.getRhs();

        // Only a nonzero position strictly between -rhs and rhs lowers the threshold.
        if (ch != 0 && ch < rhs && ch > -rhs) {
          scmin.setRhs(Math.abs(ch));
        }
      }

      if (maxC instanceof CardinalityConstraint) {
        CardinalityConstraint scmax = (CardinalityConstraint) maxC;
        double ch = scmax.evaluateLhs(initialHoldings_);
        double rhs = scmax.getRhs();

        if (ch > rhs) {
          scmax.setRhs(ch);
        }
      }

      if (minC instanceof MinCardinalityConstraint) {
        MinCardinalityConstraint scmin = (MinCardinalityConstraint) minC;
        double ch = scmin.evaluateLhs(initialHoldings_);
        double rhs = scmin.getRhs();

        if (ch < rhs) {
          scmin.setRhs(ch);
        }
      }
    }

    // Soft penalties apply only to the maximum, and never when grandfathering.
    if (!doGrandFatherBnds && maxC instanceof SoftConstraint) {
      setSoftConstraint((SoftConstraint) maxC, h);
    }

    h.cvalue.setApiConstraints(minC, maxC);

    collectConstraint(minC);
    collectConstraint(maxC);

    addToHierarchy(minC);
    addToHierarchy(maxC);

    setConstraintName(minC, h, c);
    setConstraintName(maxC, h, c);
  }

  /**
   * Exposure bounds on a weighted group, optionally against a benchmark. Results come back in a
   * map under apicMin, apicMax and apicMaxSup; when both bounds exist a single equality or range
   * constraint is stored under apicMin and apicMaxSup, and apicMax stays null.
   */
  protected Map<String, com.bravivex.portfolioprecision2.Constraint> modelLimitExposureConstraint(AssetGroup assetGroup, FactorExposureEntry[] f_e_entries, Benchmark bmark, AssetSymbolGroup symbolGroup, MinMaxHolder h, Units unit, boolean doGrandFatherBnds) {

    com.bravivex.portfolioprecision2.Constraint minC = null;
    com.bravivex.portfolioprecision2.Constraint maxC = null;
    com.bravivex.portfolioprecision2.Constraint maxSupC = null;

    Map<String, com.bravivex.portfolioprecision2.Constraint> retVal = new HashMap<String, com.bravivex.portfolioprecision2.Constraint>();

    // With composites in the portfolio, the group and its factor exposures are looked through
    // composites first.
    AssetGroup exposureGroup = (compositeSet_.size() == 0) ? assetGroup : updateComposites(f_e_entries, symbolGroup);

    if (h.hasMax && h.hasMin) {
      // Equal bounds become an equality, except with grandfathering, where a range is kept so
      // either end can be widened later.
      if (Double.compare(h.min, h.max) == 0 && !doGrandFatherBnds) {
        if (bmark == null) {
          minC = new SimpleConstraint(folio_, exposureGroup, f_e_entries, RelOp.Eq, h.max, unit);
        }
        else {
          minC = new SimpleConstraint(folio_, exposureGroup, f_e_entries, RelOp.Eq, h.max, unit, VariableType.ActiveHolding, bmark);
        }

        maxSupC = minC;
      }
      else {
        if (bmark == null) {
          minC = new SimpleRangeConstraint(folio_, exposureGroup, f_e_entries, h.min, h.max, unit);
        }
        else {
          minC = new SimpleRangeConstraint(folio_, exposureGroup, f_e_entries, h.min, h.max, unit, VariableType.ActiveHolding, bmark);
        }

        maxSupC = minC;
      }
    }
    else {
      if (h.hasMax) {
        if (bmark == null) {
          maxC = new SimpleConstraint(folio_, exposureGroup, f_e_entries, RelOp.Leq, h.max, unit);
        }
        else {
          maxC = new SimpleConstraint(folio_, exposureGroup, f_e_entries, RelOp.Leq, h.max, unit, VariableType.ActiveHolding, bmark);
        }
      }
      if (h.hasMin) {
        if (bmark == null) {
          minC = new SimpleConstraint(folio_, exposureGroup, f_e_entries, RelOp.Geq, h.min, unit);
        }
        else {
          minC = new SimpleConstraint(folio_, exposureGroup, f_e_entries, RelOp.Geq, h.min, unit, VariableType.ActiveHolding, bmark);
        }
      }
    }

    retVal.put("apicMin", minC);
    retVal.put("apicMax", maxC);
    retVal.put("apicMaxSup", maxSupC);

    return retVal;
  }

  /**
   * Long-side exposure bounds. Equal bounds are not merged, so apicMaxSup is always null. Without
   * composites a maximum with no benchmark uses the dedicated long-holdings type; with composites
   * each member becomes a look-through term of a generic constraint.
   */
  protected Map<String, com.bravivex.portfolioprecision2.Constraint> modelLimitLongExposureConstraint(AssetGroup assetGroup, FactorExposureEntry[] f_e_entries, Benchmark bmark, AssetSymbolGroup symbolGroup, MinMaxHolder h, Units unit) {
    com.bravivex.portfolioprecision2.Constraint minC = null;
    com.bravivex.portfolioprecision2.Constraint maxC = null;
    com.bravivex.portfolioprecision2.Constraint maxSupC = null;

    Map<String, com.bravivex.portfolioprecision2.Constraint> retVal = new HashMap<String, com.bravivex.portfolioprecision2.Constraint>();

    if (compositeSet_.size() == 0) {
      if (h.hasMax) {
        if (bmark == null) {
          maxC = new MaxLongHoldingsConstraint(folio_, assetGroup, h.max, unit);
        }
        else {
          maxC = new SimpleConstraint(folio_, assetGroup, RelOp.Leq, h.max, unit, VariableType.ActiveHolding, bmark, Side.Long, false);
        }
      }

      if (h.hasMin) {
        if (bmark == null) {
          minC = new SimpleConstraint(folio_, assetGroup, RelOp.Geq, h.min, unit, VariableType.Holding, Side.Long, false);
        }
        else {
          minC = new SimpleConstraint(folio_, assetGroup, RelOp.Geq, h.min, unit, VariableType.ActiveHolding, bmark, Side.Long, false);
        }
      }
    }
    else {
      TermEntry[] entries = getTermEntries(symbolGroup, f_e_entries, bmark, Side.Long);

      if (h.hasMax) {
        maxC = new com.bravivex.portfolioprecision2.GenericConstraint(folio_, entries, RelOp.Leq, h.max, unit);
      }

      if (h.hasMin) {
        minC = new com.bravivex.portfolioprecision2.GenericConstraint(folio_, entries, RelOp.Geq, h.min, unit);
      }
    }

    retVal.put("apicMin", minC);
    retVal.put("apicMax", maxC);
    retVal.put("apicMaxSup", maxSupC);

    return retVal;
  }

  /**
   * Short-side counterpart of the long exposure model, with the same structure and apicMaxSup
   * always null.
   */
  protected Map<String, com.bravivex.portfolioprecision2.Constraint> modelLimitShortExposureConstraint(AssetGroup assetGroup, FactorExposureEntry[] f_e_entries, Benchmark bmark, AssetSymbolGroup symbolGroup, MinMaxHolder h, Units unit) {
    com.bravivex.portfolioprecision2.Constraint minC = null;
    com.bravivex.portfolioprecision2.Constraint maxC = null;
    com.bravivex.portfolioprecision2.Constraint maxSupC = null;

    Map<String, com.bravivex.portfolioprecision2.Constraint> retVal = new HashMap<String, com.bravivex.portfolioprecision2.Constraint>();

    if (compositeSet_.size() == 0) {
      if (h.hasMax) {
        if (bmark == null) {
          maxC = new MaxShortHoldingsConstraint(folio_, assetGroup, h.max, unit);
        }
        else {
          maxC = new SimpleConstraint(folio_, assetGroup, RelOp.Leq, h.max, unit, VariableType.ActiveHolding, bmark, Side.Short, false);
        }
      }

      if (h.hasMin) {
        if (bmark == null) {
          minC = new SimpleConstraint(folio_, assetGroup, RelOp.Geq, h.min, unit, VariableType.Holding, Side.Short, false);
        }
        else {
          minC = new SimpleConstraint(folio_, assetGroup, RelOp.Geq, h.min, unit, VariableType.ActiveHolding, bmark, Side.Short, false);
        }
      }
    }
    else {
      TermEntry[] entries = getTermEntries(symbolGroup, f_e_entries, bmark, Side.Short);

      if (h.hasMax) {
        maxC = new com.bravivex.portfolioprecision2.GenericConstraint(folio_, entries, RelOp.Leq, h.max, unit);
      }

      if (h.hasMin) {
        minC = new com.bravivex.portfolioprecision2.GenericConstraint(folio_, entries, RelOp.Geq, h.min, unit);
      }
    }

    retVal.put("apicMin", minC);
    retVal.put("apicMax", maxC);
    retVal.put("apicMaxSup", maxSupC);

    return retVal;
  }

  /**
   * Holding bounds on a weighted group with factor exposures and no composite look-through; same
   * return convention as the exposure model.
   */
  protected Map<String, com.bravivex.portfolioprecision2.Constraint> modelLimitHoldingConstraint(AssetGroup assetGroup, FactorExposureEntry[] f_e_entries, Benchmark bmark, MinMaxHolder h, Units unit, boolean doGrandFatherBnds) {

    com.bravivex.portfolioprecision2.Constraint minC = null;
    com.bravivex.portfolioprecision2.Constraint maxC = null;
    com.bravivex.portfolioprecision2.Constraint maxSupC = null;

    Map<String, com.bravivex.portfolioprecision2.Constraint> retVal = new HashMap<String, com.bravivex.portfolioprecision2.Constraint>();

    if (h.hasMax && h.hasMin) {
      if (Double.compare(h.min, h.max) == 0 && !doGrandFatherBnds) {
        if (bmark == null) {
          minC = new SimpleConstraint(folio_, assetGroup, f_e_entries, RelOp.Eq, h.max, unit);
        }
        else {
          minC = new SimpleConstraint(folio_, assetGroup, f_e_entries, RelOp.Eq, h.max, unit, VariableType.ActiveHolding, bmark);
        }

        maxSupC = minC;
      }
      else {
        if (bmark == null) {
          minC = new SimpleRangeConstraint(folio_, assetGroup, f_e_entries, h.min, h.max, unit);
        }
        else {
          minC = new SimpleRangeConstraint(folio_, assetGroup, f_e_entries, h.min, h.max, unit, VariableType.ActiveHolding, bmark);
        }

        maxSupC = minC;
      }
    }
    else {
      if (h.hasMax) {
        if (bmark == null) {
          maxC = new SimpleConstraint(folio_, assetGroup, f_e_entries, RelOp.Leq, h.max, unit);
        }
        else {
          maxC = new SimpleConstraint(folio_, assetGroup, f_e_entries, RelOp.Leq, h.max, unit, VariableType.ActiveHolding, bmark);
        }
      }
      if (h.hasMin) {
        if (bmark == null) {
          minC = new SimpleConstraint(folio_, assetGroup, f_e_entries, RelOp.Geq, h.min, unit);
        }
        else {
          minC = new SimpleConstraint(folio_, assetGroup, f_e_entries, RelOp.Geq, h.min, unit, VariableType.ActiveHolding, bmark);
        }
      }
    }

    retVal.put("apicMin", minC);
    retVal.put("apicMax", maxC);
    retVal.put("apicMaxSup", maxSupC);

    return retVal;
  }


	/**
	 * Absolute holding bounds: paired bounds become an equality or range over all sides, and a
	 * lone maximum without benchmark uses the dedicated absolute-holdings type. Same return
	 * convention as the exposure model.
	 */
	protected Map<String, com.bravivex.portfolioprecision2.Constraint> modelLimitAbsoluteHoldingConstraint(AssetGroup assetGroup,
			FactorExposureEntry[] f_e_entries, Benchmark bmark,
			MinMaxHolder h, Units unit, boolean doGrandFatherBnds) {

		com.bravivex.portfolioprecision2.Constraint constraint = null;
		com.bravivex.portfolioprecision2.Constraint maxConstraint = null;
		com.bravivex.portfolioprecision2.Constraint maxSupConstraint = null;
		Map<String, com.bravivex.portfolioprecision2.Constraint> retVal = new HashMap<>();

		if (h.hasMax && h.hasMin) {
			// Equal min and max become an equality constraint,
			// except for grandfathered bounds.
			if ((Double.compare(h.min, h.max) == 0) && (doGrandFatherBnds == false)) {
				if (bmark == null) {
					constraint = new SimpleConstraint(folio_, assetGroup,
							RelOp.Eq, h.max, unit, VariableType.Holding, Side.All, true);
				} else {
					constraint = new SimpleConstraint(folio_, assetGroup,
							RelOp.Eq, h.max, unit, VariableType.ActiveHolding,
							bmark, Side.All, true);
				}
				maxSupConstraint = constraint;
			} else {
				if (bmark == null) {
					constraint = new SimpleRangeConstraint(folio_, assetGroup,
							h.min, h.max, unit, VariableType.Holding, Side.All);
				} else {
					constraint = new SimpleRangeConstraint(folio_, assetGroup,
							h.min, h.max, unit, VariableType.ActiveHolding,
							bmark, Side.All);
				}
				maxSupConstraint = constraint;
			}
		} else {
			if (h.hasMax) {
				if (bmark == null) {
					maxConstraint = new MaxAbsoluteHoldingsConstraint(folio_,
							assetGroup, h.max, unit);
				} else {
					maxConstraint = new SimpleConstraint(folio_, assetGroup,
							RelOp.Leq, h.max, unit, VariableType.ActiveHolding,
							bmark, Side.All, true);	
				}
			}
			if (h.hasMin) {
				if (bmark == null) {
					constraint = new SimpleConstraint(folio_, assetGroup,
							RelOp.Geq, h.min, unit, VariableType.Holding,
							Side.All, true);
				} else {
					constraint = new SimpleConstraint(folio_, assetGroup,
							RelOp.Geq, h.min, unit, VariableType.ActiveHolding,
							bmark, Side.All, true);
				}
			}
		}
		retVal.put("apicMin", constraint);
		retVal.put("apicMax", maxConstraint);
		retVal.put("apicMaxSup", maxSupConstraint);
		return retVal;
	}

	/**
	 * Long-side holding bounds with the same pairing rules as the absolute holding model.
	 */
	protected Map<String, com.bravivex.portfolioprecision2.Constraint> modelLimitLongHoldingConstraint(AssetGroup assetGroup,
			FactorExposureEntry[] f_e_entries, Benchmark bmark,
			MinMaxHolder h, Units unit, boolean doGrandFatherBnds) {
		
		com.bravivex.portfolioprecision2.Constraint constraint = null;
		com.bravivex.portfolioprecision2.Constraint maxConstraint = null;
		com.bravivex.portfolioprecision2.Constraint maxSupConstraint = null;
		Map<String, com.bravivex.portfolioprecision2.Constraint> retVal = new HashMap<>();
		
		if (h.hasMax && h.hasMin) {
			// Equal min and max become an equality constraint,
			// except for grandfathered bounds.
			if ((Double.compare(h.min, h.max) == 0) && (doGrandFatherBnds == false)) {
				if (bmark == null) {
					constraint = new SimpleConstraint(folio_, assetGroup,
							RelOp.Eq, h.max, unit, VariableType.Holding, Side.Long);
				} else {
					constraint = new SimpleConstraint(folio_, assetGroup,
							RelOp.Eq, h.max, unit, VariableType.ActiveHolding,
							bmark, Side.Long);
				}
				maxSupConstraint = constraint;
			} else {
				if (bmark == null) {
					constraint = new SimpleRangeConstraint(folio_, assetGroup,
							h.min, h.max, unit, VariableType.Holding, Side.Long);
				} else {
					constraint = new SimpleRangeConstraint(folio_, assetGroup,
							h.min, h.max, unit, VariableType.ActiveHolding,
							bmark, Side.Long);
				}
				maxSupConstraint = constraint;
			}
		} else {
			if (h.hasMax) {
				if (bmark == null) {
					maxConstraint = new MaxLongHoldingsConstraint(folio_,
							assetGroup, h.max, unit);
				} else {
					maxConstraint = new SimpleConstraint(folio_, assetGroup,
							RelOp.Leq, h.max, unit, VariableType.ActiveHolding,
							bmark, Side.Long, false);
				}
			}
			if (h.hasMin) {
				if (bmark == null) {
					constraint = new SimpleConstraint(folio_, assetGroup,
							RelOp.Geq, h.min, unit, VariableType.Holding,
							Side.Long, false);
				} else {
					constraint = new SimpleConstraint(folio_, assetGroup,
							RelOp.Geq, h.min, unit, VariableType.ActiveHolding,
							bmark, Side.Long, false);
				}
			}			
		}
		retVal.put("apicMin", constraint);
		retVal.put("apicMax", maxConstraint);
		retVal.put("apicMaxSup", maxSupConstraint);
		return retVal;
	}

	/**
	 * Short-side holding bounds with the same pairing rules as the absolute holding model.
	 */
	protected Map<String, com.bravivex.portfolioprecision2.Constraint> modelLimitShortHoldingConstraint(AssetGroup assetGroup,
			FactorExposureEntry[] f_e_entries, Benchmark bmark,
			MinMaxHolder h, Units unit, boolean doGrandFatherBnds) {

		com.bravivex.portfolioprecision2.Constraint constraint = null;
		com.bravivex.portfolioprecision2.Constraint maxConstraint = null;
		com.bravivex.portfolioprecision2.Constraint maxSupConstraint = null;
		Map<String, com.bravivex.portfolioprecision2.Constraint> retVal = new HashMap<>();

		if (h.hasMax && h.hasMin) {
			// Equal min and max become an equality constraint,
			// except for grandfathered bounds.
			if ((Double.compare(h.min, h.max) == 0) && (doGrandFatherBnds == false))  {
				if (bmark == null) {
					constraint = new SimpleConstraint(folio_, assetGroup,
							RelOp.Eq, h.max, unit, VariableType.Holding, Side.Short);
				} else {
					constraint = new SimpleConstraint(folio_, assetGroup,
							RelOp.Eq, h.max, unit, VariableType.ActiveHolding, 
							bmark, Side.Short);
				}
				maxSupConstraint = constraint;
			} else {
				if (bmark == null) {
					constraint = new SimpleRangeConstraint(folio_, assetGroup,
							h.min, h.max, unit, VariableType.Holding, Side.Short);
				} else {
					constraint = new SimpleRangeConstraint(folio_, assetGroup, 
							h.min, h.max, unit, VariableType.ActiveHolding, 
							bmark, Side.Short);
				}
				maxSupConstraint = constraint;
			}
		} else {
			if (h.hasMax) {
				if (bmark == null) {
					maxConstraint = new MaxShortHoldingsConstraint(folio_,
							assetGroup, h.max, unit);
				} else {
					maxConstraint = new SimpleConstraint(folio_, assetGroup,
							RelOp.Leq, h.max, unit, VariableType.ActiveHolding,
							bmark, Side.Short, false);
				}
			}
			if (h.hasMin) {
				if (bmark == null) {
					constraint = new SimpleConstraint(folio_, assetGroup,
							RelOp.Geq, h.min, unit, VariableType.Holding,
							Side.Short, false);
				} else {
					constraint = new SimpleConstraint(folio_, assetGroup,
							RelOp.Geq, h.min, unit, VariableType.ActiveHolding,
							bmark, Side.Short, false);
				}
			}
		}
		retVal.put("apicMin", constraint);
		retVal.put("apicMax", maxConstraint);
		retVal.put("apicMaxSup", maxSupConstraint);
		return retVal;
	}

	/**
	 * Only a maximum is modelled; a minimum is ignored and apicMin is always null.
	 */
	protected Map<String, com.bravivex.portfolioprecision2.Constraint> modelLimitAbsoluteExposureConstraint(AssetGroup assetGroup,
			FactorExposureEntry[] f_e_entries, Benchmark bmark,
			AssetSymbolGroup symbolGroup, MinMaxHolder h,
			Units unit) {

		com.bravivex.portfolioprecision2.Constraint constraint = null;
		com.bravivex.portfolioprecision2.Constraint maxConstraint = null;
		com.bravivex.portfolioprecision2.Constraint maxSupConstraint = null;
		Map<String, com.bravivex.portfolioprecision2.Constraint> retVal = new HashMap<>();
		
		if (compositeSet_.size() == 0) {
			if (h.hasMax && bmark == null) {
				maxConstraint = new MaxAbsoluteHoldingsConstraint(folio_,
						assetGroup, h.max, unit);
			}
			if (h.hasMax && bmark != null) {
				maxConstraint = new SimpleConstraint(folio_, assetGroup,
						RelOp.Leq, h.max, unit, VariableType.ActiveHolding,
						bmark, Side.All, true);
			}
		} else {
			TermEntry es[] = getTermEntries(symbolGroup, f_e_entries, bmark,
					Side.All);
			if (h.hasMax) {
				maxConstraint = new com.bravivex.portfolioprecision2.GenericConstraint(folio_, es, RelOp.Leq,
						h.max, unit);
			}
		}
		retVal.put("apicMin", constraint);
		retVal.put("apicMax", maxConstraint);
		retVal.put("apicMaxSup", maxSupConstraint);

		return retVal;
	}

	/**
	 * Total or active risk cap. The risk model, factor and specific weights (1.0 when unset) and
	 * risk uncertainty model come from the constraint properties.
	 */
	protected Map<String, com.bravivex.portfolioprecision2.Constraint> modelLimitTotalRiskConstraint(AssetGroup assetGroup,
			Benchmark bmark, MinMaxHolder h,
			Units unit, ConstraintProperties cp, String qual, SelectionConstraint c) {
		
		com.bravivex.portfolioprecision2.Constraint constraint = null;
		com.bravivex.portfolioprecision2.Constraint maxConstraint = null;
		com.bravivex.portfolioprecision2.Constraint maxSupConstraint = null;
		Map<String, com.bravivex.portfolioprecision2.Constraint> retVal = new HashMap<>();
		// The holder's own qualification wins over the default for the model lookup.
		String myQual = getQual(h, qual);
		RiskModel rm = getRiskModel(c, cp, myQual);
		double factorWeight = 1.0;
		double specificWeight = 1.0;
		if (cp.getProperty(ConstraintProperties.Property.FACTOR_WEIGHT) != null) {
			factorWeight = (Double) cp.getProperty(ConstraintProperties.Property.FACTOR_WEIGHT);
		}
		if (cp.getProperty(ConstraintProperties.Property.SPECIFIC_WEIGHT) != null) {
			specificWeight = (Double) cp.getProperty(ConstraintProperties.Property.SPECIFIC_WEIGHT);
		}
		RiskUncertaintyModel rum = getRiskUncertaintyModel(cp, rm);

		AssetGroup myGroup = assetGroup;
		AssetSymbolSet as = new AssetSymbolSet();
		addToRelease(as);
		// The risk group keeps only assets found in the account, the local universe or the
		// benchmark.
		if (qual != null) {
			as.addAll(getAssetSymbolGroup(ws_.getAccountSet(), myQual));
		} else {
			as.addAll(accAssetGroup_);
		}
		as.addAll(luAssetSet_);
		if (bmark != null) {
			AssetSymbolGroup asg = new AssetSymbolGroup(bmark);
			addToRelease(asg);
			as.addAll(asg);
		}
		myGroup = getIntersectionGroup(assetGroup, as);
		if (h.hasMax) {
			if (bmark == null) {
				maxConstraint = new RiskConstraint(folio_, myGroup, h.max,
						unit, rm, factorWeight, specificWeight, rum);
			} else {
				maxConstraint = new ActiveRiskConstraint(folio_, myGroup,
						h.max, unit, bmark, rm, factorWeight, specificWeight,
						rum);
			}
		}
		retVal.put("apicMin", constraint);
		retVal.put("apicMax", maxConstraint);
		retVal.put("apicMaxSup", maxSupConstraint);
		return retVal;
	}

	/**
	 * Trade size bounds on transaction variables, with the same equality, range and single-bound
	 * rules as holdings.
	 */
	protected Map<String, com.bravivex.portfolioprecision2.Constraint> modelLimitTradeConstraint(AssetGroup assetGroup,
			FactorExposureEntry[] f_e_entries, MinMaxHolder h,
			Units unit) {

		com.bravivex.portfolioprecision2.Constraint constraint = null;
		com.bravivex.portfolioprecision2.Constraint maxConstraint = null;
		com.bravivex.portfolioprecision2.Constraint maxSupConstraint = null;
		Map<String, com.bravivex.portfolioprecision2.Constraint> retVal = new HashMap<>();

		if (h.hasMax && h.hasMin) {
			if (Double.compare(h.min, h.max) == 0) {
				constraint = new SimpleConstraint(folio_, assetGroup,
						f_e_entries, RelOp.Eq, h.max, unit, 
						VariableType.Transaction);
			} else {
				constraint = new SimpleRangeConstraint(folio_, assetGroup,
						f_e_entries, h.min, h.max, unit, 
						VariableType.Transaction);
			}
			maxSupConstraint = constraint;
		} else {
			if (h.hasMax) {
				maxConstraint = new SimpleConstraint(folio_, assetGroup,
						f_e_entries, RelOp.Leq, h.max, unit,
						VariableType.Transaction);
			} else if (h.hasMin) {
				constraint = new SimpleConstraint(folio_, assetGroup,
						f_e_entries, RelOp.Geq, h.min, unit,
						VariableType.Transaction);
			}
		}
		retVal.put("apicMin", constraint);
		retVal.put("apicMax", maxConstraint);
		retVal.put("apicMaxSup", maxSupConstraint);
		return retVal;
	}

	/**
	 * Weighted-average bounds over the BASE_SET asset set, against the benchmark when there is
	 * one; equal bounds give one equality.
	 */
	protected Map<String, com.bravivex.portfolioprecision2.Constraint> modelLimitWeightedAvgConstraint(AssetGroup assetGroup,
			Benchmark bmark, MinMaxHolder h,
			Units unit, ConstraintProperties cp, String qual) {
		
		WeightedAverageConstraint minConstraint = null;
		WeightedAverageConstraint maxConstraint = null;
		WeightedAverageConstraint maxSupConstraint = null;
		Map<String, com.bravivex.portfolioprecision2.Constraint> retVal = new HashMap<>();
		
		String myQual = getQual(h, qual);
		String id = (String) cp.getProperty(ConstraintProperties.Property.BASE_SET);
		com.bravivex.portfolioprecision2.AssetSet baseSet = toAssetSet(getAssetSymbolSet(ws_.getAssetSet(id), myQual));
		if (bmark != null) {
			if (h.hasMax && h.hasMin && Double.compare(h.min, h.max) == 0) {
				minConstraint = new WeightedAverageConstraint(folio_,
						baseSet, assetGroup, RelOp.Eq, h.max, bmark, unit);
				maxSupConstraint = minConstraint;
			} else {
				if (h.hasMax) {
					maxConstraint = new WeightedAverageConstraint(folio_,
							baseSet, assetGroup, RelOp.Leq, h.max, bmark,
							unit);
				}
				if (h.hasMin) {
					minConstraint = new WeightedAverageConstraint(folio_,
							baseSet, assetGroup, RelOp.Geq, h.min, bmark,
							unit);
				}
			}
		} else {
			if (h.hasMax && h.hasMin && Double.compare(h.max, h.min) == 0) {
				minConstraint = new WeightedAverageConstraint(folio_,
						baseSet, assetGroup, RelOp.Eq, h.max);
				maxSupConstraint = minConstraint;
			} else {
				if (h.hasMax) {
					maxConstraint = new WeightedAverageConstraint(folio_,
							baseSet, assetGroup, RelOp.Leq, h.max);
				}
				if (h.hasMin) {
					minConstraint = new WeightedAverageConstraint(folio_,
							baseSet, assetGroup, RelOp.Geq, h.min);
				}
			}
		}		
		retVal.put("apicMin", minConstraint);
		retVal.put("apicMax", maxConstraint);
		retVal.put("apicMaxSup", maxSupConstraint);
		return retVal;
	}

	/**
	 * Caps the relative marginal risk contribution of the group within the BASE_SET set; with a
	 * benchmark the active form is used. Only a maximum is modelled.
	 */
	protected Map<String, com.bravivex.portfolioprecision2.Constraint> modelLimitRelativeMarginalContributionToRiskConstraint(AssetGroup assetGroup,
			Benchmark bmark, MinMaxHolder h,
			Units unit, ConstraintProperties cp, String qual, SelectionConstraint c) {
		
		com.bravivex.portfolioprecision2.Constraint constraint = null;
		com.bravivex.portfolioprecision2.Constraint maxConstraint = null;
		com.bravivex.portfolioprecision2.Constraint maxSupConstraint = null;
		Map<String, com.bravivex.portfolioprecision2.Constraint> retVal = new HashMap<>();
		
		String id = (String) cp.getProperty(ConstraintProperties.Property.BASE_SET);
		String myQual = getQual(h, qual);
		com.bravivex.portfolioprecision2.AssetSet baseSet = toAssetSet(getAssetSymbolSet(ws_.getAssetSet(id), myQual));
		RiskModel rm = getRiskModel(c, cp, myQual);
		if (h.hasMax) {
			if (bmark == null) {
				maxConstraint = new RMCRConstraint(folio_, assetGroup, baseSet,
						h.max, rm);
			} else {
				maxConstraint = new RMCARConstraint(folio_, assetGroup,
						baseSet, h.max, bmark, rm);
			}
		}
		retVal.put("apicMin", constraint);
		retVal.put("apicMax", maxConstraint);
		retVal.put("apicMaxSup", maxSupConstraint);
		return retVal;
	}

	/**
	 * Builds one robust constraint: the maximum wins when both bounds exist, else the minimum is
	 * used. The risk model comes from the constraint's alpha uncertainty model.
	 */
	protected Map<String, com.bravivex.portfolioprecision2.Constraint> modelRobustConstraint(AssetGroup assetGroup,
			Benchmark bmark, AssetSymbolGroup symbolGroup, MinMaxHolder h,
			Units unit, ConstraintProperties cp, String qual, SelectionConstraint c) {
		
		RobustConstraint minConstraint = null;
		RobustConstraint maxConstraint = null;
		com.bravivex.portfolioprecision2.Constraint maxSupConstraint = null;
		Map<String, com.bravivex.portfolioprecision2.Constraint> retVal = new HashMap<>();
		
		String myQual = getQual(h, qual);
		String id = (String) cp.getProperty(ConstraintProperties.Property.BASE_SET);
		com.bravivex.portfolioprecision2.AssetSet baseSet = toAssetSet(getAssetSymbolSet(ws_.getAssetSet(id), myQual));
		// The base set is cut to robustMasterSet_, the universe plus grandfathered assets.
		baseSet.restrictTo(robustMasterSet_);
		// KAPPA is read as any Number; a missing value fails here.
		double kappa = ((Number) cp.getProperty(ConstraintProperties.Property.KAPPA)).doubleValue();
		RelOp op = h.hasMax ? RelOp.Leq : RelOp.Geq;
		double rhs = h.hasMax ? h.max : h.min;
		AlphaUncertaintyModel am = ((com.bravivex.portfolioprecision.optimization.constraints.RobustConstraint) c)
				.getAlphaUncertaintyModel();
		RiskModel aumRM = RebalancingBase.getRiskModel(rb_, am, symbolGroup);
		if (qual != null) {
			aumRM = qRepository_.getRiskModel(aumRM, myQual);
		}
		// remember risk models built for alpha uncertainty models that have none of their own
		if (am.getRiskModel() == null) {
			// These derived models are released with the folio in destroy.
			aumRiskModels_.add(aumRM);
		}
		RobustConstraint rlc;
		if (bmark != null) {
			rlc = new RobustConstraint(folio_, baseSet, assetGroup, op, rhs,
					unit, aumRM, kappa, bmark, VariableType.ActiveHolding);
		} else {
			rlc = new RobustConstraint(folio_, baseSet, assetGroup, op, rhs,
					unit, aumRM, kappa);
		}
		if (h.hasMax) {
			maxConstraint = rlc;
		} else {
			minConstraint = rlc;
		}		
		retVal.put("apicMin", minConstraint);
		retVal.put("apicMax", maxConstraint);
		retVal.put("apicMaxSup", maxSupConstraint);
		return retVal;
	}


	/**
	 * Builds the API constraints for one weighted group holder. Unit and benchmark are resolved,
	 * shares become currency for single assets, and the kind-specific model runs. Grandfathered
	 * bounds are widened, soft penalties set, and the result recorded, collected, added to the
	 * hierarchy and named.
	 */
	protected void addGroupConstraint(SelectionConstraint c, MinMaxHolder h,
			String qual) {
		
		constraintValues_.add(h.cvalue);

		ConstraintProperties cp = c.getProperties();
		AssetSymbolGroup symbolGroup = (AssetSymbolGroup) h.getGroup();
		AssetGroup assetGroup = toAssetGroup(symbolGroup);
		Units unit = getUnits(cp, h, qual, c);
		String bstr = (String) cp
				.getProperty(ConstraintProperties.Property.BENCHMARK);
		// The benchmark is looked up with the holder's scale qualification.
		Benchmark bmark = bstr == null ? null : getBenchmark(bstr,
				getScaleQual(h, qual));

		com.bravivex.portfolioprecision2.Constraint apicMin = null, apicMax = null;
		com.bravivex.portfolioprecision2.Constraint apicMaxSup = null;

		boolean doGrandFatherBnds = hasGrandFatherBnds(cp);

		if (getUnit(cp) == Unit.SHARES
				&& getScope(cp) == Constraint.Scope.ASSET
				&& symbolGroup.size() == 1) {
			// convert shares to dollars
			AssetSymbolGroup.Entry ae = symbolGroup.iterator().next();
			AssetSymbolGroup prices = RebalancingBase
					.getAssetSymbolGroup(rb_, rb_.getPriceGroup());

			AssetSymbol as = ae.symbol;
			if (qual != null) { // qualified symbol: look up the price of the unqualified asset
				as = qRepository_.getUnqualifiedAssetSymbol(ae.symbol);
			}
			double price = prices.get(as);
			// A zero or negative price is rejected here.
			if (price <= 0.) {
				throw new IllegalArgumentException("Can't find price of Asset "
						+ ae.symbol.getID());
			}

			h.min *= price;
			h.max *= price;
			h.maxV *= price;
		}

		// A holder without factor exposures gets an empty array, so the builders always receive a
		// non-null one.
		FactorExposureEntry[] f_e_entries = h.F_E_Entries == null ? new FactorExposureEntry[0]
				: h.F_E_Entries;

		if (c instanceof LimitExposureConstraint) {
			Map<String, com.bravivex.portfolioprecision2.Constraint> retVal = modelLimitExposureConstraint(
					assetGroup, f_e_entries, bmark, symbolGroup, h, unit, doGrandFatherBnds);
			apicMin = retVal.get("apicMin");
			apicMax = retVal.get("apicMax");
			apicMaxSup = retVal.get("apicMaxSup");

		} else if (c instanceof LimitLongExposureConstraint) {
			Map<String, com.bravivex.portfolioprecision2.Constraint> retVal = modelLimitLongExposureConstraint(
					assetGroup, f_e_entries, bmark, symbolGroup, h, unit);
			apicMin = retVal.get("apicMin");
			apicMax = retVal.get("apicMax");
			apicMaxSup = retVal.get("apicMaxSup");

		} else if (c instanceof LimitShortExposureConstraint) {
			Map<String, com.bravivex.portfolioprecision2.Constraint> retVal = modelLimitShortExposureConstraint(
					assetGroup, f_e_entries, bmark, symbolGroup, h, unit);
			apicMin = retVal.get("apicMin");
			apicMax = retVal.get("apicMax");
			apicMaxSup = retVal.get("apicMaxSup");

		} else if (c instanceof LimitAbsoluteExposureConstraint) {
			Map<String, com.bravivex.portfolioprecision2.Constraint> retVal = modelLimitAbsoluteExposureConstraint(
					assetGroup, f_e_entries, bmark, symbolGroup, h, unit);
			apicMin = retVal.get("apicMin");
			apicMax = retVal.get("apicMax");
			apicMaxSup = retVal.get("apicMaxSup");

		} else if (c instanceof LimitHoldingConstraint) {

			Map<String, com.bravivex.portfolioprecision2.Constraint> retVal = modelLimitHoldingConstraint(
					assetGroup, f_e_entries, bmark, h, unit, doGrandFatherBnds);
			apicMin = retVal.get("apicMin");
			apicMax = retVal.get("apicMax");
			apicMaxSup = retVal.get("apicMaxSup");

		} else if (c instanceof LimitLongHoldingConstraint) {
			Map<String, com.bravivex.portfolioprecision2.Constraint> retVal = modelLimitLongHoldingConstraint(
					assetGroup, f_e_entries, bmark, h, unit, doGrandFatherBnds);
			apicMin = retVal.get("apicMin");
			apicMax = retVal.get("apicMax");
			apicMaxSup = retVal.get("apicMaxSup");

		} else if (c instanceof LimitRelativeMarginalContributionToRiskConstraint) {
			Map<String, com.bravivex.portfolioprecision2.Constraint> retVal = modelLimitRelativeMarginalContributionToRiskConstraint(
					assetGroup, bmark, h, unit, cp, qual, c);
			apicMin = retVal.get("apicMin");
			apicMax = retVal.get("apicMax");
			apicMaxSup = retVal.get("apicMaxSup");
		} else if (c instanceof LimitShortHoldingConstraint) {

			Map<String, com.bravivex.portfolioprecision2.Constraint> retVal = modelLimitShortHoldingConstraint(
					assetGroup, f_e_entries, bmark, h, unit, doGrandFatherBnds);
			apicMin = retVal.get("apicMin");
			apicMax = retVal.get("apicMax");
			apicMaxSup = retVal.get("apicMaxSup");

		} else if (c instanceof LimitTradeConstraint) {
			Map<String, com.bravivex.portfolioprecision2.Constraint> retVal = modelLimitTradeConstraint(
					assetGroup, f_e_entries, h, unit);
			apicMin = retVal.get("apicMin");
			apicMax = retVal.get("apicMax");
			apicMaxSup = retVal.get("apicMaxSup");

		} else if (c instanceof LimitTurnoverConstraint) {

			if (h.hasMax) {
				apicMax = new MaxTurnoverConstraint(folio_, assetGroup, h.max,
						unit);
			}

		} else if (c instanceof LimitAbsoluteHoldingConstraint) {

			Map<String, com.bravivex.portfolioprecision2.Constraint> retVal = modelLimitAbsoluteHoldingConstraint(
					assetGroup, f_e_entries, bmark, h, unit, doGrandFatherBnds);
			apicMin = retVal.get("apicMin");
			apicMax = retVal.get("apicMax");
			apicMaxSup = retVal.get("apicMaxSup");

		} else if (c instanceof LimitModelDeviationConstraint) {

			if (h.hasMax) {
				apicMax = new BenchmarkDeviationConstraint(folio_, assetGroup,
						h.max, unit, bmark);
			}

		} else if (c instanceof LimitBuyConstraint) {

			if (h.hasMax) {
				apicMax = new MaxBuyConstraint(folio_, assetGroup, h.max, unit);
			}

		} else if (c instanceof LimitSellConstraint) {

			if (h.hasMax) {
				apicMax = new MaxSellConstraint(folio_, assetGroup, h.max, unit);
			}

		} else if (c instanceof LimitShortSellConstraint) {

			if (h.hasMax) {
				apicMax = new ShortSellConstraint(folio_, assetGroup, h.max,
						unit);
			}

		} else if (c instanceof LimitTotalRiskConstraint) {

			Map<String, com.bravivex.portfolioprecision2.Constraint> retVal = modelLimitTotalRiskConstraint(
					assetGroup, bmark, h, unit, cp, qual, c);
			apicMin = retVal.get("apicMin");
			apicMax = retVal.get("apicMax");
			apicMaxSup = retVal.get("apicMaxSup");

		} else if (c instanceof LimitWeightedAvgConstraint) {

			Map<String, com.bravivex.portfolioprecision2.Constraint> retVal = modelLimitWeightedAvgConstraint(
					assetGroup, bmark, h, unit, cp, qual);
			apicMin = retVal.get("apicMin");
			apicMax = retVal.get("apicMax");
			apicMaxSup = retVal.get("apicMaxSup");

		} else if (c instanceof com.bravivex.portfolioprecision.optimization.constraints.RobustConstraint) {

			Map<String, com.bravivex.portfolioprecision2.Constraint> retVal = modelRobustConstraint(assetGroup,
					bmark, symbolGroup, h, unit, cp, qual, c);
			apicMin = retVal.get("apicMin");
			apicMax = retVal.get("apicMax");
			apicMaxSup = retVal.get("apicMaxSup");

		} else if (c instanceof LimitLongShortRatioConstraint) {
			if (h.hasMax) {
				apicMax = new LongShortRatioConstraint(folio_, assetGroup,
						RelOp.Leq, h.max);
			}
			if (h.hasMin) {
				apicMin = new LongShortRatioConstraint(folio_, assetGroup,
						RelOp.Geq, h.min);
			}
		} else {
			LOG.fatal("Unknown Constraint " + c);
		}

		// With grandfathering each bound the starting portfolio already breaks is moved to the
		// starting value: a cap of 30 on a group that starts at 35 becomes 35, and a floor of 10
		// with a start of 8 becomes 8. Range constraints widen whichever end is broken.
		if (doGrandFatherBnds) {
			if (apicMax instanceof SimpleConstraint) {
				SimpleConstraint scmax = (SimpleConstraint) apicMax;
				double ch = scmax.evaluateLhs(initialHoldings_);
				double rhs = scmax.getRhs();
				if (ch > rhs) {
					scmax.setRhs(ch);
				}
			}
			if (apicMin instanceof SimpleConstraint) {
				SimpleConstraint scmin = (SimpleConstraint) apicMin;
				double ch = scmin.evaluateLhs(initialHoldings_);
				double rhs = scmin.getRhs();
				if (ch < rhs) {
					scmin.setRhs(ch);
				}
			}
			if (apicMin instanceof SimpleRangeConstraint) {
				SimpleRangeConstraint srcmin = (SimpleRangeConstraint) apicMin;
				double ch = srcmin.evaluateLhs(initialHoldings_);
				double maxrhs = srcmin.getMaxRhs();
				double minrhs = srcmin.getMinRhs();
				if (ch > maxrhs) {
					srcmin.setMaxRhs(ch);
				}
				if (ch < minrhs) {
					srcmin.setMinRhs(ch);
				}
			}
			if (apicMin instanceof com.bravivex.portfolioprecision2.GenericConstraint) {
				com.bravivex.portfolioprecision2.GenericConstraint scmin = (com.bravivex.portfolioprecision2.GenericConstraint) apicMin;
				double ch = scmin.evaluateLhs(initialHoldings_);
				double rhs = scmin.getRhs();
				if (ch < rhs) {
					scmin.setRhs(ch);
				}
			}

			if (apicMax instanceof BenchmarkDeviationConstraint) {
				BenchmarkDeviationConstraint scmax = (BenchmarkDeviationConstraint) apicMax;
				double ch = scmax.evaluateLhs(initialHoldings_);
				double rhs = scmax.getRhs();
				if (ch > rhs) {
					scmax.setRhs(ch);
				}
			}
			if (apicMax instanceof ActiveRiskConstraint) {
				ActiveRiskConstraint scmax = (ActiveRiskConstraint) apicMax;
				double ch = scmax.evaluateLhs(initialHoldings_);
				double rhs = scmax.getRhs();
				if (ch > rhs) {
					scmax.setRhs(ch);
				}
			}

			if (apicMax instanceof RMCARConstraint) {
				RMCARConstraint scmax = (RMCARConstraint) apicMax;
				double ch = scmax.evaluateLhs(initialHoldings_);
				double rhs = scmax.getRhs();
				if (ch > rhs) {
					scmax.setRhs(ch);
				}
			}

			if (apicMax instanceof com.bravivex.portfolioprecision2.GenericConstraint) {
				com.bravivex.portfolioprecision2.GenericConstraint scmax = (com.bravivex.portfolioprecision2.GenericConstraint) apicMax;
				double ch = scmax.evaluateLhs(initialHoldings_);
				double rhs = scmax.getRhs();
				if (ch > rhs) {
					scmax.setRhs(ch);
				}
			}
		}

		// Soft penalties are set only without grandfathering.
		if(!doGrandFatherBnds && (apicMin instanceof SoftConstraint)) setSoftConstraint((SoftConstraint)apicMin, h);
		if(!doGrandFatherBnds && (apicMax instanceof SoftConstraint)) setSoftConstraint((SoftConstraint)apicMax, h);

		if (apicMin == null && apicMax == null) {
			LOG.fatal("Didn't apply Constraint" + c);

		}
		// The shared equality or range is recorded as the maximum when there is no separate one.
		h.cvalue.setApiConstraints(apicMin, apicMax == null ? apicMaxSup
				: apicMax);
		collectConstraint(apicMin);
		collectConstraint(apicMax);
		addToHierarchy(apicMin);
		addToHierarchy(apicMax);
		
		setConstraintName(apicMin, h, c);
		setConstraintName(apicMax, h, c);
	}

	/**
	 * Names the API constraint after the workspace constraint, adding an underscore and the
	 * qualification when there is one, as in MaxBuy_P1. Constraints with an empty identity stay
	 * unnamed.
	 */
	protected void setConstraintName(final com.bravivex.portfolioprecision2.Constraint jnicon, final Constraint c, final String qual) { 
		if(jnicon != null && StringUtils.equals(c.getIdentity(), "")==false) {
			if(StringUtils.isBlank(qual)) {
				jnicon.setName(c.getIdentity());
			}
			else {
				jnicon.setName(c.getIdentity() + "_" + qual);
			}
		}
	}
	
	/**
	 * Asset-scope constraints get the constraint id and optional qualification; wider scopes also
	 * add the selected entry's id, so a sector holder reads MaxSector_Energy_P1.
	 */
	protected void setConstraintName(final com.bravivex.portfolioprecision2.Constraint jnicon, final MinMaxHolder h, final Constraint c) {
		final ConstraintProperties cp = c.getProperties();
		final int scope= getScope(cp).intLevel();
		if(jnicon != null && StringUtils.equals(c.getIdentity(), "")==false) {
			if(scope == 0) { //asset
				if(StringUtils.isBlank(h.qual)) {
					jnicon.setName(c.getIdentity());
				}
				else {
					jnicon.setName(c.getIdentity() + "_" + h.qual);
				}
			}
			else { //non asset
				if(StringUtils.isBlank(h.qual)) {
					jnicon.setName(c.getIdentity() + "_" + h.cvalue.getEntry().getIdentity());
				}
				else {
					jnicon.setName(c.getIdentity() + "_" + h.cvalue.getEntry().getIdentity() + "_" + h.qual);
				}
			}
		}
	}

	/**
	 * A term whose qualification cannot be read is named as if it had none.
	 */
	protected void setObjectiveName(final com.bravivex.portfolioprecision2.Objective jniobj, final ObjectiveTerm obj) { 
		if(jniobj != null) {
			String qual = "";
			try {
				qual = getQual(obj.getQualification());
			} catch (final UnsupportedOperationException ex) {
				qual = "";
			}
			if (qual.equals("")) { // no qualification: use the identity alone
				jniobj.setName(obj.getIdentity());
			} else {
				jniobj.setName(obj.getIdentity() + "_" + qual);
			}
		}
	}

	/*
	 * Resolves the asset, group, set and metagroup selections of the constraint
	 * into weighted symbol groups; with scope 0 they are merged into one holder.
	 */
	protected MinMaxHolder[] getGroupHolders(SelectionConstraint c, String defaultQual) {
		
		// Each selection's holder starts from the constraint's bounds and is overridden by the
		// selection's own properties. Qualifications come from the selection, else the default.
		ConstraintProperties cp = c.getProperties();
		MinMaxHolder defHolder = getMinMaxHolder(null, cp);
		// The cast picks the group overload of setGroup.
		defHolder.setGroup((AssetSymbolGroup) null);
		int scope = getScope(cp).intLevel();
		// Risk-factor groups become factor exposure entries only for holding, trade and exposure
		// constraints.
		boolean doRiskTerm = supportsRiskTerms(c);
		ArrayList<MinMaxHolder> allHolders = new ArrayList<MinMaxHolder>();	

		// Each asset selection becomes one holder over a one-asset group at its WEIGHT, 1.0 when
		// unset; unlike the other kinds, a zero weight is kept.
		int count = c.getAssetSelectionCount();
		for (int idx = 0; idx < count; idx++) {
			com.bravivex.portfolioprecision.Asset ma = c.getAssetSelection(idx);
			ConstraintProperties gcp = c.getAssetSelectionProperties(idx);
			String qual = (String) gcp.getProperty(Property.QUALIFICATION);
			if (qual == null) qual = defaultQual;
			AssetSymbolGroup agrp = new AssetSymbolGroup();
			addToRelease(agrp);
			double weight = getWeight(gcp);
			agrp.addTo(getApiAssetSymbol(ma, qual), weight);
			MinMaxHolder mh = getMinMaxHolder(defHolder, gcp, cp);
			mh.cvalue = newConstraintValue(ma, weight, gcp);
			mh.setGroup(agrp);
			mh.qual = qual;
			allHolders.add(mh);
		}

		String qual;
		count = c.getGroupSelectionCount();
		for (int idx = 0; idx < count; idx++) {
			Group g = translateGroup(c.getGroupSelection(idx));
			ConstraintProperties gcp = c.getGroupSelectionProperties(idx);
			qual = (String) gcp.getProperty(Property.QUALIFICATION);
			if (qual == null) qual = defaultQual;
			MinMaxHolder mh = getMinMaxHolder(defHolder, gcp, cp);
			double weight = getWeight(gcp);
			// Group, set and metagroup selections with weight zero are skipped.
			if (weight != 0.0 ) {
				mh.cvalue = newConstraintValue(g, weight, gcp);
				mh.qual = qual;
				allHolders.addAll(resolveSelectionGroup(g, mh, scope, weight, true, doRiskTerm));
			}
		}
		
		count = c.getAssetSetSelectionCount();
		for (int idx = 0; idx < count; idx++) {
			AssetSet s = translateSet(c.getAssetSetSelection(idx));
			ConstraintProperties gcp = c.getAssetSetSelectionProperties(idx);
			qual = (String) gcp.getProperty(Property.QUALIFICATION);
			if (qual == null) qual = defaultQual;
			MinMaxHolder mh = getMinMaxHolder(defHolder, gcp, cp);
			mh.qual = qual;
			double weight = getWeight(gcp);
			if (weight != 0.0) {
				mh.cvalue = newConstraintValue(s, weight, gcp);
				allHolders.addAll(resolveSelectionSet(s, gcp, mh, scope, weight, true));
			}
		}
		
		count = c.getMetagroupSelectionCount();
		for (int idx = 0; idx < count; idx++) {
			Metagroup m = translateMetagroup(c.getMetagroupSelection(idx));
			ConstraintProperties gcp = c.getMetagroupSelectionProperties(idx);
			qual = (String) gcp.getProperty(Property.QUALIFICATION);
			if (qual == null) qual = defaultQual;
			double weight = getWeight(gcp);
			MinMaxHolder mh = getMinMaxHolder(defHolder, gcp, cp);
			mh.qual = qual; 
			if (weight != 0.0) { 
				mh.cvalue = newConstraintValue(m, weight, gcp);
				allHolders.addAll(resolveSelectionMetagroup(m, gcp, mh, scope, weight, doRiskTerm));
			}
		}

		Unit unit = getUnit(cp);				
		double refSize = 1.0;		
		// At main level relative bounds scale with the rebalancing reference size; with a
		// qualification each holder uses its own scale qualification's size.
		if (isUnitRelative(cp, c) && defaultQual == null) { // at main level					
			refSize = rb_.getReferenceSize();
		}

		for (int i = 0; i < allHolders.size(); i++) { 
			MinMaxHolder mh = allHolders.get(i);									
			if (isUnitRelative(cp, c)) { 
				//qualifications were set when iterating over the selections						
				if (defaultQual != null) {						
					refSize = qRepository_.getReferenceSize(getScaleQual(mh, defaultQual)); // choose scale for hierarchy item
				}								
				// Percent bounds become fractions and maxV becomes currency: a 5 percent maximum
				// becomes 0.05, and a maxV of 2 on 1,000,000 becomes 20,000.
				if (unit == Unit.PERCENT) {					
					mh.min /= 100.0;
					mh.max /= 100.0;
					mh.maxV *= refSize/100.0;
				} else if (unit == Unit.NUMBER && !(c instanceof LimitWeightedAvgConstraint)){
					mh.maxV *= refSize;
				}								
			}
			// With scope 0 every holder's group and factor entries are merged into the default
			// holder, which ends up with the last holder's qualification.
			if (scope == 0) {   
				addGroupHolder(defHolder, mh);
				defHolder.qual = mh.qual;
			}
		}

		// The merged holder takes the constraint's own bounds through correctHolder; the empty
		// scaleQual makes getScaleQual fall back to the default qualification.
		if (scope == 0) { 			
			defHolder.cvalue = newConstraintValue(c, 1.0, cp);			
			correctHolder(cp, defHolder, defaultQual, c);						
			defHolder.scaleQual = "";						
			allHolders.clear();
			allHolders.add(defHolder);			
		}
						
		return allHolders.toArray(new MinMaxHolder[0]);
	}

	/*
	 * Like getGroupHolders, but every selection is resolved into an unweighted
	 * symbol set; with scope 0 all sets are merged into one holder.
	 */
	protected MinMaxHolder[] getSetHolders(SelectionConstraint c, String defaultQual) {

		// Same walk as getGroupHolders, but every selection resolves to an unweighted symbol set,
		// since set constraints count members rather than weigh them.
		ConstraintProperties cp = c.getProperties();
		MinMaxHolder defHolder = getMinMaxHolder(null, cp);
		defHolder.setGroup((AssetSymbolSet) null);
		int scope = getScope(cp).intLevel();
		ArrayList<MinMaxHolder> allHolders = new ArrayList<MinMaxHolder>();
		int count = c.getAssetSelectionCount();
		MinMaxHolder mh;
		for (int idx = 0; idx < count; idx++) {
			com.bravivex.portfolioprecision.Asset ma = c.getAssetSelection(idx);
			ConstraintProperties gcp = c.getAssetSelectionProperties(idx);
			String qual = (String) gcp.getProperty(Property.QUALIFICATION);
			if (qual == null) qual = defaultQual;
			AssetSymbolSet aset = new AssetSymbolSet();
			addToRelease(aset);
			aset.add(getApiAssetSymbol(ma, qual));
			mh = getMinMaxHolder(defHolder, gcp, cp);
			mh.cvalue = newConstraintValue(ma, 1.0, gcp);
			mh.setGroup(aset);
			mh.qual = qual;
			allHolders.add(mh);
		}

		String qual;
		count = c.getGroupSelectionCount();
		for (int idx = 0; idx < count; idx++) {
			Group g = translateGroup(c.getGroupSelection(idx));
			ConstraintProperties gcp = c.getGroupSelectionProperties(idx);
			qual = (String) gcp.getProperty(Property.QUALIFICATION);
			if (qual == null) qual = defaultQual;
			mh = getMinMaxHolder(defHolder, gcp, cp);
			mh.cvalue = newConstraintValue(g, 1.0, gcp);
			mh.qual = qual;
			allHolders.addAll(resolveSelectionGroup(g, mh, scope, 1.0, false, false));
		}

		count = c.getAssetSetSelectionCount();
		for (int idx = 0; idx < count; idx++) {
			AssetSet s = translateSet(c.getAssetSetSelection(idx));
			ConstraintProperties gcp = c.getAssetSetSelectionProperties(idx);
			qual = (String) gcp.getProperty(Property.QUALIFICATION);
			if (qual == null) qual = defaultQual;
			mh = getMinMaxHolder(defHolder, gcp, cp);
			mh.qual = qual;
			mh.cvalue = newConstraintValue(s, 1.0, gcp);
			allHolders.addAll(resolveSelectionSet(s, gcp, mh, scope, 1.0, false));
		}

		count = c.getMetagroupSelectionCount();
		for (int idx = 0; idx < count; idx++) {
			Metagroup m = translateMetagroup(c.getMetagroupSelection(idx));
			ConstraintProperties gcp = c.getMetagroupSelectionProperties(idx);
			qual = (String) gcp.getProperty(Property.QUALIFICATION);
			if (qual == null) qual = defaultQual;
			mh = getMinMaxHolder(defHolder, gcp, cp);
			mh.qual = qual;
			mh.cvalue = newConstraintValue(m, 1.0, gcp);
			// Metagroups are resolved as groups, then each holder's group becomes a set of the
			// same members with weight 1.0.
			ArrayList<MinMaxHolder> mgHolders = resolveSelectionMetagroup(m, null, mh, scope, 1.0, false);
			for (int i = 0; i < mgHolders.size(); i++) { 
				MinMaxHolder mhE = mgHolders.get(i);
				mhE.cvalue.setWeight(1.0);
				// same members, turned from a symbol group into a symbol set
				AssetSymbolSet ass = new AssetSymbolSet((AssetSymbolGroup) mhE.getGroup()); 
				addToRelease(ass);
				mhE.setGroup(ass);
				allHolders.add(mhE);
			}
		}

		Unit unit = getUnit(cp);
		double refSize = 1.0;
		if (isUnitRelative(cp, c) && defaultQual == null) { // at main level
			refSize = rb_.getReferenceSize();
		}
		AssetSymbolSet all = new AssetSymbolSet();
		addToRelease(all);

		for (int i = 0; i < allHolders.size(); i++) {
			MinMaxHolder mhr = allHolders.get(i);
			// The default holder takes each holder's qualification in turn, so for scope 0 the
			// last one wins.
			defHolder.qual = mhr.qual;
			if (isUnitRelative(cp, c)) {
				if (defaultQual != null) {
					refSize = qRepository_.getReferenceSize(getScaleQual(mhr, defaultQual)); // choose scale for
																								// hierarchy item
				}
				if (unit == Unit.PERCENT) { 
					mhr.min /= 100.0;
					mhr.max /= 100.0;
					mhr.maxV *= refSize/100.0;
				} else if (unit == Unit.NUMBER){
					mhr.maxV *= refSize; 
				}
			}
			// With scope 0 the sets are unioned into one.
			if (scope == 0) {
				all.addAll((AssetSymbolSet) mhr.getGroup());
			}
		}

		if (scope == 0) {
			defHolder.cvalue = newConstraintValue(c, 1.0, cp);
			defHolder.setGroup(all);
			correctHolder(cp, defHolder, defaultQual, c);	
			defHolder.scaleQual = "";
			allHolders.clear();
			allHolders.add(defHolder);
		}

		return allHolders.toArray(new MinMaxHolder[0]);
	}

	protected void addLimitIssuerConstraint(Constraint c, String defaultQual) {

		// Issuer limits. Groups of the issuer metagroup and assets of the single-issue set each
		// become an issuer group. With both ISSUER_THRESHOLD and ISSUER_TOTAL_MAX one
		// IssuerHoldingConstraint covers all of them; with a maximum each issuer group also gets
		// its own cap.
		ConstraintProperties cp = c.getProperties();
		
		MinMaxHolder holder = getMinMaxHolder(null, cp);
		holder.cvalue = newConstraintValue(c, 1.0, cp);
		String qual = (String) cp.getProperty(Property.QUALIFICATION);
		if (qual == null) qual = defaultQual;
		holder.qual = qual;
		// Percent bounds become fractions here, and with a default qualification getUnits below
		// multiplies them by its reference size: 10 percent on 500,000 gives 50,000.
		correctHolder(cp, holder, defaultQual, c);
		boolean hasMax = holder.hasMax;

		Number issuerThreshold = (Number) cp.getProperty(Property.ISSUER_THRESHOLD);
		Number issuerTotalMax = (Number) cp.getProperty(Property.ISSUER_TOTAL_MAX);
		Metagroup issuerMG = translateMetagroup(ws_.getMetagroup((String) cp.getProperty(Property.ISSUER_METAGROUP)));
		AssetSet singleIssueSet = ws_.getAssetSet((String) cp.getProperty(Property.SINGLE_ISSUE_SET));

		Units unit = getUnits(cp, holder, defaultQual, c);
		FactorExposureEntry[] f_e_entries = holder.F_E_Entries == null ? new FactorExposureEntry[0] : holder.F_E_Entries;
		ArrayList<AssetGroup> assetGroups = new ArrayList<AssetGroup>();
		Map<AssetGroup, MinMaxHolder> agToMH = new LinkedHashMap<AssetGroup, MinMaxHolder>();
		if (issuerMG != null) {
			// For an issuer metagroup that holds groups, scope -2 gives one holder per group
			// directly under it or under any metagroup nested in it, weighted by the product of
			// metagroup weights down to that group.
			ArrayList<MinMaxHolder> holders = resolveSelectionMetagroup(issuerMG, null, holder, -2, 1.0, false);
			for (MinMaxHolder mh : holders) {
				AssetSymbolGroup asg = (AssetSymbolGroup) mh.getGroup();
				AssetGroup ag = null;
				if (c instanceof LimitIssuerExposureConstraint) {
					// issuer exposure constraints work on the factor exposures of the assets
					ag = updateComposites(f_e_entries, asg);
				} else {
					ag = toAssetGroup(asg);
				}
				assetGroups.add(ag);
				agToMH.put(ag, mh);
			}
		}

		com.bravivex.portfolioprecision2.AssetSet assetSet = new com.bravivex.portfolioprecision2.AssetSet();
		addToRelease(assetSet);
		if (singleIssueSet != null) {
			AssetSet as = new AssetSet(ws_);
			for (com.bravivex.portfolioprecision.Asset a : singleIssueSet.getAssets()) {
				// An asset already covered by the issuer metagroup is left out of the single-issue
				// set so it is not limited twice.
				if (issuerMG != null && issuerMG.containsAsset(a)) {
					if(LOG.isDebugEnabled()) LOG.debug("Skipping asset " + a.getIdentity() +  " from single issue set since it is already present  in issuer classification");
				} else {
					as.includeAsset(a);
				}
			}
			// Scope -1 breaks the set into one holder per asset.
			ArrayList<MinMaxHolder> holders = resolveSelectionSet(as, null, holder, -1, 1.0, true);
			for (MinMaxHolder mh : holders) {
				AssetSymbolGroup asg = (AssetSymbolGroup) mh.getGroup();
				AssetGroup ag = null;
				if (c instanceof LimitIssuerExposureConstraint) {
					// issuer exposure constraints work on the factor exposures of the assets
					ag = updateComposites(f_e_entries, asg);
				} else {
					ag = toAssetGroup(asg);
				}
				// Single-asset groups go into the plain asset set of the issuer constraint; wider
				// ones are kept as groups.
				if (ag.size() ==1) {
					assetSet.add(ag.iterator().next().asset);
				} else {
					assetGroups.add(ag);
				}
				agToMH.put(ag, mh);
			}
			// The temporary workspace set is destroyed once its symbols are resolved.
			as.destroy();
		}
		
		if (issuerThreshold != null && issuerTotalMax != null) {
			AssetGroup[] ags = 
					assetGroups.toArray(new AssetGroup[assetGroups.size()]);

			com.bravivex.portfolioprecision2.Constraint apicMin = null;
			com.bravivex.portfolioprecision2.Constraint apicMax = null;

			double issuerThresholdValue = issuerThreshold.doubleValue();
			double issuerTotalMaxValue = issuerTotalMax.doubleValue();
			// Percent values become fractions: a threshold of 5 becomes 0.05.
			if (getUnit(cp) == Unit.PERCENT) {
				issuerThresholdValue /= 100;
				issuerTotalMaxValue /= 100;
			}

			// With a qualification, relative values are turned into currency with that
			// qualification's reference size.
			if (qual != null && isUnitRelative(cp, c) && unit == Units.Absolute) {
				double refSize = qRepository_.getReferenceSize(getScaleQual(holder, qual)); // get scale for group
																							// exposure
				issuerThresholdValue *= refSize;
				issuerTotalMaxValue *= refSize;
			}
			apicMax = new IssuerHoldingConstraint(folio_, assetSet, ags, issuerThresholdValue, issuerTotalMaxValue, unit);
			
			ConstraintValue cv = newConstraintValue(c, 1.0, cp);
			constraintValues_.add(cv);
			cv.setApiConstraints(apicMin, apicMax);
			collectConstraint(apicMin);
			collectConstraint(apicMax);
			addToHierarchy(apicMin);
			addToHierarchy(apicMax);
			setConstraintName(apicMax, c, qual);
		}
		// Every issuer group and single-issue asset gets the same cap holder.max, each recorded
		// under its own entry and name.
		if (hasMax) {
			// one max constraint per issuer group
			com.bravivex.portfolioprecision2.Constraint apicMin = null;
			com.bravivex.portfolioprecision2.Constraint apicMax = null;

			for (Map.Entry<AssetGroup, MinMaxHolder> entry : agToMH.entrySet()) {
				AssetGroup assetGroup = entry.getKey();
				// this restriction will be the same for all groups
				apicMax = new com.bravivex.portfolioprecision2.SimpleConstraint(folio_, assetGroup, f_e_entries,
						com.bravivex.portfolioprecision2.RelOp.Leq, holder.max, unit);
				setSoftConstraint((SoftConstraint) apicMax, holder);

				MinMaxHolder mh = entry.getValue();
				ConstraintValue cv = newConstraintValue(mh.cvalue.getEntry(), mh.cvalue.getWeight(),
						mh.cvalue.getConstraintProperties());
				constraintValues_.add(cv);
				cv.setApiConstraints(apicMin, apicMax);
				collectConstraint(apicMin);
				collectConstraint(apicMax);
				addToHierarchy(apicMin);
				addToHierarchy(apicMax);
				setConstraintName(apicMax, mh, c);
			}
		}				
	}

	protected TermEntry[] getTermEntries(AssetSymbolGroup symbolGroup,
			FactorExposureEntry[] f_e_entries, Benchmark bmark, Side side) {
		// Builds one term per member of the group: the member's look-through group, on the given
		// side and against the benchmark when given, weighted by the member's weight. Look-through
		// groups are cached per symbol, so later calls reuse the first one built.
		TermEntry[] entries = new TermEntry[symbolGroup.size()];
		int ctr = 0;
		for (com.bravivex.portfolioprecision2.AssetSymbolGroup.Iterator iterator = symbolGroup.iterator(); ((Iterator) iterator)
				.hasNext();) {
			com.bravivex.portfolioprecision2.AssetSymbolGroup.Entry ae = (com.bravivex.portfolioprecision2.AssetSymbolGroup.Entry) ((Iterator) iterator)
					.next();
			AssetGroup ag = asy2ExposureMap_.get(ae.symbol);
			if (ag == null) {
				// fill it up and add into map
				AssetSymbolGroup asg = new AssetSymbolGroup();
				addToRelease(asg);
				asg.addTo(ae.symbol, 1.0);
				ag = updateComposites(f_e_entries, asg);
				asy2ExposureMap_.put(ae.symbol, ag);
			}
			AbsoluteAssetTerm ast = null;
			if (bmark == null)
				ast = new AbsoluteAssetTerm(folio_, ag, side);
			else
				ast = new AbsoluteAssetTerm(folio_, ag, VariableType.ActiveHolding, bmark, side);
			TermEntry te = new TermEntry(ast, ae.weight);
			entries[ctr] = te;
			ctr++;
		}
		return entries;
	}


    protected void addGenericConstraint(GenericConstraint c, String qual)
    {
        // Builds one API generic constraint from the workspace terms. Each term's assets, sets,
        // groups and metagroup members are summed into one weighted symbol group, while
        // risk-factor groups in holding and trade terms become factor exposure entries. A term
        // yields an asset term, a factor exposure term or both, each at weight 1.0, and the bounds
        // give an equality or separate minimum and maximum.
        ArrayList<TermEntry> termgroups = new ArrayList<>();
        for (ConstraintTerm ct : c.getConstraintTerms())
        {
            AssetSymbolGroup agroup = new AssetSymbolGroup();
            addToRelease(agroup);
            for (com.bravivex.portfolioprecision.Asset ma : ct.getAssets())
            {
                agroup.addTo(getApiAssetSymbol(ma, qual), ct.getAssetWeight(ma));
            }
            for (AssetSet aset : ct.getAssetSets())
            {
                addGroupXweight(agroup, getAssetSymbolGroup(aset, qual), ct.getAssetSetWeight(aset));
            }

            ArrayList<com.bravivex.portfolioprecision.Group> grList = new ArrayList<com.bravivex.portfolioprecision.Group>();
            ArrayList<Double> wtList = new ArrayList<Double>();

            for (Group g : ct.getGroups())
            {
                grList.add(g);
                wtList.add(new Double(ct.getGroupWeight(g)));
            }

            // A metagroup contributes each of its groups at the metagroup's weight for that group.
            for (Metagroup rawM : ct.getMetagroups())
            {
                Metagroup m = translateMetagroup(rawM);
                for (Group g : m.getGroups())
                {
                    grList.add(g);
                    wtList.add(new Double(m.getWeight(g)));
                }
            }

            ArrayList<FactorExposureEntry> fees = new ArrayList<>();

            boolean isFE = (ct instanceof LimitHoldingTerm) || (ct instanceof LimitTradeTerm);

            for (int i = 0; i < grList.size(); i++)
            {
                Group g = grList.get(i);
                double wt = wtList.get(i).doubleValue();

                if (isFE && (g instanceof RiskfactorGroup))
                {
                    FactorExposure fe = getFactorExposure((RiskfactorGroup) g, qual);
                    FactorExposureEntry fee = new FactorExposureEntry(fe, wt);
                    fees.add(fee);
                }
                else
                    addGroupXweight(agroup, getAssetSymbolGroup(g, qual), wt);
            }

            // Turnover and absolute-holding terms are built with the absolute flag.
            boolean isAbsolute = ((ct instanceof LimitTurnoverTerm) || (ct instanceof LimitAbsoluteHoldingTerm));
            boolean isBenchmark = (ct.getBenchmark() != null);
            Side side = Side.All;

            VariableType vtype = VariableType.Holding;

            // Long holding and buy terms take the positive side; short holding and sell terms the
            // negative side.
            if ((ct instanceof LimitLongHoldingTerm) || (ct instanceof LimitBuyTerm))
            {
                side = Side.Positive;
            }
            else if ((ct instanceof LimitShortHoldingTerm) || (ct instanceof LimitSellTerm))
            {
                side = Side.Negative;
            }

            // Buy, sell, trade and turnover terms act on transactions; other terms act on
            // holdings, active holdings when a benchmark is given.
            if ((ct instanceof LimitBuyTerm) || (ct instanceof LimitSellTerm) || (ct instanceof LimitTradeTerm) || (ct instanceof LimitTurnoverTerm))
            {
                vtype = VariableType.Transaction;
            }
            else if (isBenchmark)
            {
                vtype = VariableType.ActiveHolding;
            }

            // A term made only of risk-factor groups yields no asset term.
            if (agroup.size() > 0)
            {
                AssetGroup ag = toAssetGroup(agroup);

                AssetTerm at = null;

                if (isBenchmark)
                {
                    // The term's benchmark is looked up by its identity under the constraint's
                    // qualification.
                    Benchmark b = getBenchmark(ct.getBenchmark().getIdentity(), qual);
                    at = new AssetTerm(folio_, ag, vtype, b, side, isAbsolute);
                }
                else
                {
                    at = new AssetTerm(folio_, ag, vtype, side, isAbsolute);
                }

                termgroups.add(new TermEntry(at, 1.0));

            }

            if (fees.size() > 0)
            {
                FactorExposureEntry[] fen = fees.toArray(new FactorExposureEntry[0]);

                FactorExposureTerm fet = null;

                if (isBenchmark)
                {
                    Benchmark b = getBenchmark(ct.getBenchmark().getIdentity(), qual);
                    fet = new FactorExposureTerm(folio_, fen, vtype, b);
                }
                else
                    fet = new FactorExposureTerm(folio_, fen, vtype);
                termgroups.add(new TermEntry(fet, 1.0));
            }
        }

        TermEntry[] entry = termgroups.toArray(new TermEntry[0]);

        com.bravivex.portfolioprecision2.Constraint apicMin = null;
        com.bravivex.portfolioprecision2.Constraint apicMax = null;

        ConstraintProperties cp = c.getProperties();

        MinMaxHolder holder = getMinMaxHolder(null, cp);

        correctHolder(cp, holder, qual, c);

        Units units = getUnits(cp, holder, qual, c);

        // Equal bounds give one equality used as both minimum and maximum.
        if (holder.hasMin && holder.hasMax && (Double.compare(holder.min, holder.max) == 0))
        {
            apicMin = new com.bravivex.portfolioprecision2.GenericConstraint(folio_, entry, RelOp.Eq, holder.min, units);
            setSoftConstraint((SoftConstraint) apicMin, holder);
            collectConstraint(apicMin);
            apicMax = apicMin;
        }
        else
        {
            if (holder.hasMin)
            {
                apicMin = new com.bravivex.portfolioprecision2.GenericConstraint(folio_, entry, RelOp.Geq, holder.min, units);
                setSoftConstraint((SoftConstraint) apicMin, holder);
                collectConstraint(apicMin);
            }
                
            if (holder.hasMax)
            {
                apicMax = new com.bravivex.portfolioprecision2.GenericConstraint(folio_, entry, RelOp.Leq, holder.max, units);
                setSoftConstraint((SoftConstraint) apicMax, holder);
                collectConstraint(apicMax);
            }
        }

        if ((apicMin == null) && (apicMax == null))
        {
            LOG.fatal("Didn't apply Constraint" + c);
        }

        ConstraintValue cv = newConstraintValue(c, 1.0, cp);
        constraintValues_.add(cv);
        cv.setApiConstraints(apicMin, apicMax);
        addToHierarchy(apicMin);
        addToHierarchy(apicMax);
    }


    /**
     * Risk objective on the term's group or set, active when the term names a benchmark. The group
     * is cut to account, local universe and benchmark assets, as for risk constraints.
     */
    protected com.bravivex.portfolioprecision2.Objective modelRiskTerm(ObjectiveTerm obj, double weight, boolean multi)
    {
        com.bravivex.portfolioprecision2.Objective apiObj = null;

        com.bravivex.portfolioprecision.optimization.objectives.RiskTerm ro = (com.bravivex.portfolioprecision.optimization.objectives.RiskTerm) obj;

        ReferencedElement s = ro.getGroup();

        String qual = getQual(ro.getQualification());

        AssetGroup g;
        // The group of this risk objective must be a subset of
        // the account assets, LongUniverse assets, and Benchmark assets
        if (s instanceof Group)
        {
            g = toAssetGroup(getAssetSymbolGroup((Group) s, qual));
        }
        else
        {
            g = toAssetGroup(getAssetSymbolGroup((AssetSet) s, qual));
        }

        Group b = ro.getBenchmark();

        RiskModel rm = getRiskModel(ro, ro.getRiskModel(), qual, multi);

        RiskUncertaintyModel rum = getRiskUncertaintyModel2(ro.getRiskUncertaintyModel(), rm);

        AssetSymbolSet as = new AssetSymbolSet();
        addToRelease(as);

        // Multi mode takes the account set of the term's qualification; single mode the account
        // group.
        if (multi)
        {
            as.addAll(getAssetSymbolSet(ws_.getAccountSet(), qual));
        }
        else
        {
            as.addAll(accAssetGroup_);
        }

        as.addAll(luAssetSet_);

        Benchmark bm = null;
        if (b != null)
        {
            bm = getBenchmark(b.getIdentity(), qual);
            AssetSymbolGroup asg = new AssetSymbolGroup(bm);
            addToRelease(asg);
            as.addAll(asg);
        }

        g = getIntersectionGroup(g, as);

        Object o;
        if (b == null)
        {
            o = new RiskObjective(folio_, g, rm, weight, ro.getFactorWeight(), ro.getSpecificWeight(), rum);
        }
        else
        {
            o = new ActiveRiskObjective(folio_, g, bm, rm, weight,
                    ro.getFactorWeight(), ro.getSpecificWeight(), rum);
        }

        return (com.bravivex.portfolioprecision2.Objective) o;

    }


    /**
     * Tax gains objective: weighted terms use the folio's long- and short-term rates with losses
     * negated, unweighted ones plus and minus one.
     */
    protected com.bravivex.portfolioprecision2.Objective modelTaxGainTerm(ObjectiveTerm obj, double weight)
    {
        com.bravivex.portfolioprecision2.Objective apiObj = null;

        TaxGainsTerm tgo = (TaxGainsTerm) obj;

        if (tgo.isWeighted())
        {
            TaxInfo tx = folio_.getTaxInfo();

            double lt = tx.getLongTermRate();
            double st = tx.getShortTermRate();

            apiObj = new TaxObjective(folio_, 0.0, lt, -1.0 * lt, st, -1.0 * st, weight);
        }
        else
        {
            apiObj = new TaxObjective(folio_, 0.0, 1.0, -1.0, 1.0, -1.0, weight);
        }

        return apiObj;

    }


    /**
     * Custom rates come from the term; loss rates are negated so losses offset gains.
     */
    protected com.bravivex.portfolioprecision2.Objective modelCustomNetTaxGainTerm(ObjectiveTerm obj, double weight)
    {
        com.bravivex.portfolioprecision2.Objective apiObj = null;

        CustomNetTaxGainsTerm tgo = (CustomNetTaxGainsTerm) obj;

        apiObj = new TaxObjective(folio_, 0.0, tgo.getLongTermGainTaxRate(),
                                -1.0 * tgo.getLongTermLossTaxRate(), tgo.getShortTermGainTaxRate(),
                                -1.0 * tgo.getShortTermLossTaxRate(), weight);

        return apiObj;

    }

    /**
     * Market impact objective: five-thirds and three-halves types map across, anything else is
     * quadratic. When buy and sell impact are the very same group one group is used; otherwise
     * both compositions are paired per asset.
     */
    protected com.bravivex.portfolioprecision2.Objective modelMarketImpactTerm(ObjectiveTerm obj, double weight)
    {
        com.bravivex.portfolioprecision2.Objective apiObj = null;

        MarketImpactTerm mio = (MarketImpactTerm) obj;

        MarketImpactType miType;

        if (mio.getType() == com.bravivex.portfolioprecision.optimization.objectives.MarketImpactType.FIVE_THIRDS_POWER)
            miType = MarketImpactType.FiveThirdsPower;
        else if (mio.getType() == com.bravivex.portfolioprecision.optimization.objectives.MarketImpactType.THREE_HALVES_POWER)
            miType = MarketImpactType.ThreeHalvesPower;
        else
            miType = MarketImpactType.Quadratic;


        Group b = mio.getBuyImpactGroup();
        Group s = mio.getSellImpactGroup();

        String qual = getQual(mio.getQualification());

        MarketImpactObjective objective;

        if (b == s)
        {
            objective = new MarketImpactObjective(folio_, toAssetGroup(getAssetSymbolGroup(b, qual)), weight, miType);
        }
        else
        {
            objective = new MarketImpactObjective(folio_, getAssetGroup2(b, s, qual), weight, miType);
        }

        return (com.bravivex.portfolioprecision2.Objective) (Object) objective;

    }

    /**
     * Generic market impact. In single mode each asset of the impact group becomes a one-asset
     * set, found by identity in the portfolio and weighted by its composition; multi mode uses
     * getMultiAccountGenericTradeInfo. An API PortfolioException is rethrown as
     * IllegalArgumentException.
     */
    protected com.bravivex.portfolioprecision2.Objective modelGenericMarketImpactTerm(ObjectiveTerm obj, double weight, boolean multi)
    {

        com.bravivex.portfolioprecision2.Objective apiObj = null;

        GenericMarketImpactTerm gmio = (GenericMarketImpactTerm) obj;

        MarketImpactType miType;

        if (gmio.getType() == com.bravivex.portfolioprecision.optimization.objectives.MarketImpactType.FIVE_THIRDS_POWER)
            miType = MarketImpactType.FiveThirdsPower;
        else if (gmio.getType() == com.bravivex.portfolioprecision.optimization.objectives.MarketImpactType.THREE_HALVES_POWER)
            miType = MarketImpactType.ThreeHalvesPower;
        else
            miType = MarketImpactType.Quadratic;

        Group ggroup = gmio.getImpactGroup();

        GenericMarketImpactObjective.AssetSetWeightPair[] gTradeInfo = null;

        int numAssets = ggroup.getAssets().size();

        if (!multi)
        {
            gTradeInfo = new GenericMarketImpactObjective.AssetSetWeightPair[numAssets];
            int AssetCount = 0 ;

            for (com.bravivex.portfolioprecision.Asset a : ggroup.getAssets())
            {
                com.bravivex.portfolioprecision2.AssetSet assetSet = new com.bravivex.portfolioprecision2.AssetSet();
                addToRelease(assetSet);
                assetSet.add(folio_.findAsset(a.getIdentity()));
                GenericMarketImpactObjective.AssetSetWeightPair pair = new GenericMarketImpactObjective.AssetSetWeightPair(assetSet, ggroup.getComposition(a));
                gTradeInfo[AssetCount] = pair;
                AssetCount ++;
            }
        }
        else
        {
            gTradeInfo = getMultiAccountGenericTradeInfo(gmio);
        }

        try
        {
            return (com.bravivex.portfolioprecision2.Objective) (Object) new GenericMarketImpactObjective(folio_, gTradeInfo, gmio.getLambdaBuy(),
                    gmio.getLambdaSell(), weight, miType);                
        }
        catch (PortfolioException pe)
        {
            throw new IllegalArgumentException(pe);
        }

    }

    /**
     * Without an alpha group the expected return objective covers all portfolio assets in single
     * mode, or all assets of the term's qualification in multi mode; with one it is a linear
     * objective on the alpha values.
     */
    protected com.bravivex.portfolioprecision2.Objective modelExpectedReturnTerm(ObjectiveTerm obj, double weight, boolean multi)
    {
        com.bravivex.portfolioprecision2.Objective apiObj = null;

        ExpectedReturnTerm ero = (ExpectedReturnTerm) obj;

        Group alpha = ero.getAlphaGroup();

        String qual = getQual(ero.getQualification());

        Object o;
        if (alpha == null)
        {
            com.bravivex.portfolioprecision2.AssetSet portSet = null;
            if (multi)
            {
                portSet = new com.bravivex.portfolioprecision2.AssetSet();
                addToRelease(portSet);
                Set<Asset> qualAssets = qRepository_.getAssets(qual);
                for (Asset as : qualAssets)
                {
                    portSet.add(as);
                }
            }
            else
            {
                portSet = folio_.getAssets();
            }

            o = new ExpectedReturnObjective(folio_, portSet, weight);
        }
        else
        {
            o = new LinearObjective(folio_, toAssetGroup(getAssetSymbolGroup(alpha, qual)), weight);
        }
        return (com.bravivex.portfolioprecision2.Objective) o;

    }


    /**
     * Linear objective on holdings of the term's group or asset set.
     */
    protected com.bravivex.portfolioprecision2.Objective modelLinearTerm(ObjectiveTerm obj, double weight)
    {
        com.bravivex.portfolioprecision2.Objective apiObj = null;

        LinearTerm lo = (LinearTerm) obj;

        ReferencedElement g = lo.getGroup();

        String qual = getQual(lo.getQualification());

        LinearObjective objective;
        if (g instanceof Group)
        {
            objective = new LinearObjective(folio_, toAssetGroup(getAssetSymbolGroup((Group) g, qual)), weight);
        }
        else
        {
            objective = new LinearObjective(folio_, toAssetGroup(getAssetSymbolGroup((AssetSet) g, qual)), weight);
        }
        return (com.bravivex.portfolioprecision2.Objective) (Object) objective;

    }

    /**
     * Same as the linear term, restricted to long positions.
     */
    protected com.bravivex.portfolioprecision2.Objective modelLinearLongTerm(ObjectiveTerm obj, double weight)
    {
        com.bravivex.portfolioprecision2.Objective apiObj = null;

        LinearLongTerm lo = (LinearLongTerm) obj;

        String qual = getQual(lo.getQualification());

        ReferencedElement g = lo.getGroup();
        LinearObjective objective;
        if (g instanceof Group)
        {
            objective = new LinearObjective(folio_, toAssetGroup(getAssetSymbolGroup((Group) g, qual)), Side.Long, weight);
        }
        else
        {
            objective = new LinearObjective(folio_, toAssetGroup(getAssetSymbolGroup((AssetSet) g, qual)), Side.Long, weight);
        }

        return (com.bravivex.portfolioprecision2.Objective) (Object) objective;

    }

    /**
     * Same as the linear term, restricted to short positions.
     */
    protected com.bravivex.portfolioprecision2.Objective modelLinearShortTerm(ObjectiveTerm obj, double weight)
    {
        com.bravivex.portfolioprecision2.Objective apiObj = null;

        LinearShortTerm lo = (LinearShortTerm) obj;

        ReferencedElement g = lo.getGroup();

        String qual = getQual(lo.getQualification());

        LinearObjective objective;
        if (g instanceof Group)
        {
            objective = new LinearObjective(folio_, toAssetGroup(getAssetSymbolGroup((Group) g, qual)), Side.Short, weight);
        }
        else
        {
            objective = new LinearObjective(folio_, toAssetGroup(getAssetSymbolGroup((AssetSet) g, qual)), Side.Short, weight);
        }

        return (com.bravivex.portfolioprecision2.Objective) (Object) objective;

    }


    /*
     * ====================================== Linear Objectives =========================================
     */
    
    protected List<com.bravivex.portfolioprecision2.Objective> modelLinearTransactionCostTerm(ObjectiveTerm obj, double weight)
    {
        // Builds a buy-side and a sell-side linear transaction objective; either slot of the
        // two-element result is null when its group is missing. Rejected when the term is in the
        // objective hierarchy, where addObjective would add only the first of the two.
        LinearObjective objective = null;
        LinearObjective objective1 = null;
        if (addObj_) {
			throw new IllegalArgumentException("LinearTransactionCostTerm objective is not supported in Objective Hierarchy");
		}
        LinearTransactionCostTerm ltct = (LinearTransactionCostTerm) obj;
        ReferencedElement buyGroup = ltct.getBuyGroup();
        ReferencedElement sellGroup = ltct.getSellGroup();
		
        String qual = getQual(ltct.getQualification());

        if (buyGroup != null)
        {
            if (buyGroup instanceof Group) {
				objective = new LinearObjective(this.folio_, 
                                            this.toAssetGroup(this.getAssetSymbolGroup((Group) buyGroup, qual)),
                                            Side.Buy, VariableType.Transaction, weight);
			} else {
				objective = new LinearObjective(this.folio_, 
                                            this.toAssetGroup(this.getAssetSymbolGroup((AssetSet) buyGroup, qual)),
                                            Side.Buy, VariableType.Transaction, weight);
			}
        }
        if (sellGroup != null)
        {
            if (sellGroup instanceof Group) {
				objective1 = new LinearObjective(this.folio_, 
                                            this.toAssetGroup(this.getAssetSymbolGroup((Group) sellGroup, qual)),
                                            Side.Sell, VariableType.Transaction, weight);                                      
			} else {
				objective1 = new LinearObjective(this.folio_, 
                                            this.toAssetGroup(this.getAssetSymbolGroup((AssetSet) sellGroup, qual)),
                                            Side.Sell, VariableType.Transaction, weight);
			}
        }
		List<com.bravivex.portfolioprecision2.Objective> retList = new ArrayList<com.bravivex.portfolioprecision2.Objective>();
        retList.add((com.bravivex.portfolioprecision2.Objective) objective); 
        retList.add((com.bravivex.portfolioprecision2.Objective) objective1);                                                                                                       
        return retList;
    }
    
    
    /**
     * Linear objective on buy transactions of the group or set.
     */
    protected com.bravivex.portfolioprecision2.Objective modelLinearBuyTerm(ObjectiveTerm obj, double weight)
    {
        com.bravivex.portfolioprecision2.Objective apiObj = null;
        LinearObjective objective;
        LinearBuyTerm lo = (LinearBuyTerm) obj;
        ReferencedElement g = lo.getGroup();
        String qual = getQual(lo.getQualification());
        if (g instanceof Group)
        {
            objective = new LinearObjective(this.folio_, 
                                            this.toAssetGroup(this.getAssetSymbolGroup((Group) g, qual)),
                                            Side.Buy, VariableType.Transaction, weight);
        }
        else
        {
            objective = new LinearObjective(this.folio_, 
                                            this.toAssetGroup(this.getAssetSymbolGroup((AssetSet) g, qual)),
                                            Side.Buy, VariableType.Transaction, weight);
        }
        apiObj = (com.bravivex.portfolioprecision2.Objective) objective;
        return apiObj;
    }

    
    /**
     * Linear objective on sell transactions of the group or set.
     */
    protected com.bravivex.portfolioprecision2.Objective modelLinearSellTerm(ObjectiveTerm obj, double weight)
    {
        com.bravivex.portfolioprecision2.Objective apiObj = null;
        LinearObjective objective;
        LinearSellTerm lo = (LinearSellTerm) obj;
        ReferencedElement g = lo.getGroup();
        String qual = getQual(lo.getQualification());
        if (g instanceof Group)
        {
            objective = new LinearObjective(this.folio_, 
                                            this.toAssetGroup(this.getAssetSymbolGroup((Group) g, qual)),
                                            Side.Sell, VariableType.Transaction, weight);
        }
        else
        {
            objective = new LinearObjective(this.folio_, 
                                            this.toAssetGroup(this.getAssetSymbolGroup((AssetSet) g, qual)),
                                            Side.Sell, VariableType.Transaction, weight);
        }
        apiObj = (com.bravivex.portfolioprecision2.Objective) objective;
        return apiObj;
    }

    /**
     * Short-sell objective on the group or set.
     */
    protected com.bravivex.portfolioprecision2.Objective modelLinearShortSellTerm(ObjectiveTerm obj, double weight)
    {
        com.bravivex.portfolioprecision2.Objective apiObj = null;
        ShortSellObjective objective;
        LinearShortSellTerm lo = (LinearShortSellTerm) obj;
        ReferencedElement g = lo.getGroup();
		String qual = getQual(lo.getQualification());
        if (g instanceof Group)
        {
            objective = new ShortSellObjective(this.folio_, 
                                            this.toAssetGroup(this.getAssetSymbolGroup((Group) g, qual)),
                                            weight);
        }
        else
        {
            objective = new ShortSellObjective(this.folio_, 
                                            this.toAssetGroup(this.getAssetSymbolGroup((AssetSet) g, qual)),
                                            weight);
        }
        apiObj = (com.bravivex.portfolioprecision2.Objective) objective;
        return apiObj;
    }
    
    /*
     * ====================================== Nonlinear Objectives =========================================
     */

    protected com.bravivex.portfolioprecision2.Objective modelTransactionCostTerm(ObjectiveTerm obj, double weight)
    {
        // Transaction cost objective over the term's base asset set.
        com.bravivex.portfolioprecision2.Objective apiObj = null;
        TransactionCostObjective objective;
        TransactionCostTerm tco = (TransactionCostTerm) obj;
		String qual = getQual(tco.getQualification());
        com.bravivex.portfolioprecision2.AssetSet baseSet = this.toAssetSet(this.getAssetSymbolSet(tco.getBaseAssetSet(), qual));   
        objective = new TransactionCostObjective(this.folio_, baseSet, weight);
        apiObj = objective;
        return apiObj;
    }
    
    
    /**
     * Shortfall objective over the base set with the term's shortfall model, qualified in multi
     * mode.
     */
    protected com.bravivex.portfolioprecision2.Objective modelGoldmanSachsShortfallTerm(ObjectiveTerm obj, double weight, boolean multi)
    {
        com.bravivex.portfolioprecision2.Objective apiObj = null;
        GSShortfallObjective objective;
        GoldmanSachsShortfallTerm gstco = (GoldmanSachsShortfallTerm) obj;
		String qual = getQual(gstco.getQualification());
        com.bravivex.portfolioprecision2.AssetSet baseSet = this.toAssetSet(this.getAssetSymbolSet(gstco.getBaseAssetSet(), qual));
        GSShortfallModel gssm = this.getGSShortfallModel(gstco.getGoldmanSachsShortfallModel(), qual, multi);   
        objective = new GSShortfallObjective(this.folio_, baseSet, gssm, weight);
        apiObj = objective;
        return apiObj;
    }
    
	/**
	 * Variance objective, active against a benchmark when given. The group is cut as for risk
	 * objectives, and multi mode also passes the qualification's reference size.
	 */
	protected com.bravivex.portfolioprecision2.Objective modelVarianceTerm(ObjectiveTerm obj, double weight, boolean multi)
	{
		com.bravivex.portfolioprecision2.Objective apiObj = null;
		VarianceTerm vo = (VarianceTerm) obj;
        ReferencedElement s = vo.getGroup();
		String qual = getQual(vo.getQualification());
		AssetGroup g;
		if (s instanceof Group) {
			g = this.toAssetGroup(this.getAssetSymbolGroup((Group)s, qual));
		} else {
			g = this.toAssetGroup(this.getAssetSymbolGroup((AssetSet)s, qual));
		}
		
		Group b = vo.getBenchmark();
		RiskModel rm = this.getRiskModel(vo, vo.getRiskModel(), qual, multi);
		RiskUncertaintyModel rum = this.getRiskUncertaintyModel2(vo.getRiskUncertaintyModel(), rm);
		
		AssetSymbolSet as = new AssetSymbolSet();
        addToRelease(as);

		if (multi) {
			as.addAll(getAssetSymbolSet(ws_.getAccountSet(), qual));
		} else {
			as.addAll(accAssetGroup_);
		}
		as.addAll(luAssetSet_);

		com.bravivex.portfolioprecision2.Benchmark bm = null;
        if (b != null) {
        	bm = getBenchmark(b.getIdentity(), qual);
            AssetSymbolGroup asg = new AssetSymbolGroup(bm);
            addToRelease(asg);
            as.addAll(asg);
    	}

		g = getIntersectionGroup(g, as);
		
    	if (b == null) {
			if (multi){
				apiObj = (com.bravivex.portfolioprecision2.Objective) new VarianceObjective(folio_, g, rm, weight,vo.getFactorWeight(), vo.getSpecificWeight(), rum, qRepository_.getReferenceSize(qual));
			} else {
				apiObj = (com.bravivex.portfolioprecision2.Objective) new VarianceObjective(folio_, g, rm, weight,vo.getFactorWeight(), vo.getSpecificWeight(), rum);
			}
		} else {
			if (multi) {
				apiObj = (com.bravivex.portfolioprecision2.Objective) new ActiveVarianceObjective(folio_, g, bm, rm, weight, vo.getFactorWeight(), vo.getSpecificWeight(), rum, qRepository_.getReferenceSize(qual));
			} else {
				apiObj = (com.bravivex.portfolioprecision2.Objective) new ActiveVarianceObjective(folio_, g, bm, rm, weight, vo.getFactorWeight(), vo.getSpecificWeight(), rum);
			}
		}
        return apiObj;
	}
	
	/**
	 * Robust objective. The alpha group falls back to the rebalancing's and the base set is cut to
	 * robustMasterSet_. The risk model is derived from the term's alpha uncertainty model for the
	 * alpha symbols and is qualified in multi mode.
	 */
	protected com.bravivex.portfolioprecision2.Objective modelRobustTerm(ObjectiveTerm obj, double weight, boolean multi)
	{
		com.bravivex.portfolioprecision2.Objective apiObj = null;
		RobustTerm ro = (RobustTerm) obj;
		Group g = ro.getAlphaGroup();
		String qual = getQual(ro.getQualification());
		if (g == null) {
			g = rb_.getAlphaGroup();
		}
		com.bravivex.portfolioprecision2.AssetSet baseSet = this.toAssetSet(this.getAssetSymbolSet(ro.getBaseAssetSet(), qual));  
		baseSet.restrictTo(robustMasterSet_);
		AssetSymbolGroup symAlpha = this.getAssetSymbolGroup(g, qual);
		AssetGroup alpha = this.toAssetGroup(symAlpha);
		AlphaUncertaintyModel aum = ro.getAlphaUncertaintyModel();
		Group gp = ro.getBenchmark();
		Benchmark bm = null;
		if (gp != null)
		{
			bm = this.getBenchmark(gp.getIdentity(), qual);
		}
		RiskModel rm = RebalancingBase.getRiskModel(rb_, aum, symAlpha);
		if (multi) {
			rm = qRepository_.getRiskModel(rm,qual);
		}
		if (aum.getRiskModel() == null) {
			aumRiskModels_.add(rm);
		}
		if (bm != null) {
			apiObj = (com.bravivex.portfolioprecision2.Objective) new RobustObjective(folio_, baseSet, alpha, rm, ro.getKappa().doubleValue(), weight, bm);
		} else {
			apiObj = (com.bravivex.portfolioprecision2.Objective) new RobustObjective(folio_, baseSet, alpha, rm, ro.getKappa().doubleValue(), weight);
		}
	    return apiObj;
	}


   /**
    * Fixed-charge transaction cost objective on both sides of the group or set.
    */
   protected com.bravivex.portfolioprecision2.Objective  modelFixedChargeTransactionCostTerm(ObjectiveTerm obj, double weight)
   {
       com.bravivex.portfolioprecision2.Objective apiObj = null;
       FixedChargeTransactionCostObjective objective;
       FixedChargeTransactionCostTerm lo = (FixedChargeTransactionCostTerm) obj;
	   String qual = getQual(lo.getQualification());
       ReferencedElement g = lo.getGroup();
       if (g instanceof Group)
       {
           objective = new FixedChargeTransactionCostObjective(this.folio_, 
                                           this.toAssetGroup(this.getAssetSymbolGroup((Group) g, qual)),
                                           weight);
       }
       else
       {
           objective = new FixedChargeTransactionCostObjective(this.folio_, 
                                           this.toAssetGroup(this.getAssetSymbolGroup((AssetSet) g, qual)),
                                           weight);
       }
       apiObj = (com.bravivex.portfolioprecision2.Objective) objective;

       return apiObj;
   }


   /**
    * Fixed-charge cost on buys only.
    */
   protected com.bravivex.portfolioprecision2.Objective  modelFixedChargeBuyCostTerm(ObjectiveTerm obj, double weight)
   {
       com.bravivex.portfolioprecision2.Objective apiObj = null;
       FixedChargeTransactionCostObjective objective;
       FixedChargeBuyCostTerm lo = (FixedChargeBuyCostTerm) obj;
	   String qual = getQual(lo.getQualification());
       ReferencedElement g = lo.getGroup();
       if (g instanceof Group)
       {
           objective = new FixedChargeTransactionCostObjective(this.folio_, 
                                           this.toAssetGroup(this.getAssetSymbolGroup((Group) g, qual)),
                                           Side.Buy, weight);
       }
       else
       {
           objective = new FixedChargeTransactionCostObjective(this.folio_, 
                                           this.toAssetGroup(this.getAssetSymbolGroup((AssetSet) g, qual)),
                                           Side.Buy, weight);
       }
       apiObj = (com.bravivex.portfolioprecision2.Objective) objective;

       return apiObj;
   }

   /**
    * Fixed-charge cost on sells only.
    */
   protected com.bravivex.portfolioprecision2.Objective  modelFixedChargeSellCostTerm(ObjectiveTerm obj, double weight)
   {
       com.bravivex.portfolioprecision2.Objective apiObj = null;
       FixedChargeTransactionCostObjective objective;
       FixedChargeSellCostTerm lo = (FixedChargeSellCostTerm) obj;
	   String qual = getQual(lo.getQualification());
       ReferencedElement g = lo.getGroup();
       if (g instanceof Group)
       {
           objective = new FixedChargeTransactionCostObjective(this.folio_, 
                                           this.toAssetGroup(this.getAssetSymbolGroup((Group) g, qual)),
										   Side.Sell, weight);
       }
       else
       {
           objective = new FixedChargeTransactionCostObjective(this.folio_, 
                                           this.toAssetGroup(this.getAssetSymbolGroup((AssetSet) g, qual)),
										   Side.Sell, weight);
       }
       apiObj = (com.bravivex.portfolioprecision2.Objective) objective;

       return apiObj;
   }


	/**
	 * Turns every term of the active objective into API objectives, records them in the solution,
	 * adds hierarchy members to objectiveHierarchy_ and sets the sense. Terms with weight zero are
	 * skipped entirely.
	 */
	protected void addObjective(boolean multi) {
		Objective actObj = strategy_.getActiveObjective();
		if (actObj == null) {
			return;
		}
		boolean bDebug = LOG.isDebugEnabled();
		ObjectiveTermValue otv;
		for (ObjectiveTerm obj : actObj.getObjectiveTerms()) {
			if (obj != null){
				addObj_=false;
				// Priority, tolerance, unit and addObj_ must be set before the term is built,
				// since modelLinearTransactionCostTerm reads addObj_.
				if (strategy_.getObjectiveHierarchy().hasObjectiveTerm(obj)) {
					ohLevel_ = strategy_.getObjectiveHierarchy().getPriority(obj);
					ohTol_ = strategy_.getObjectiveHierarchy().getTolerance(obj);
					ohUnit_ = strategy_.getObjectiveHierarchy().getUnit(obj);
					addObj_=true;
				}
			}
			// Building an Objective
			com.bravivex.portfolioprecision2.Objective apiObj = null;
			com.bravivex.portfolioprecision2.Objective apiObj2 = null;
			double weight = actObj.getObjectiveTermWeight(obj);
			if (weight != 0) {
				if (obj instanceof com.bravivex.portfolioprecision.optimization.objectives.RiskTerm) {
					apiObj = modelRiskTerm(obj, weight, multi);
					if (bDebug) {
						LOG.debug("Added Risk Objective " + obj.getIdentity());
					}
				} else if (obj instanceof TaxGainsTerm) {
					apiObj = modelTaxGainTerm(obj, weight);
					if (bDebug) {
						LOG.debug("Added Tax Gains Objective " + obj.getIdentity());
					}
				} else if (obj instanceof CustomNetTaxGainsTerm) {
					apiObj = modelCustomNetTaxGainTerm(obj, weight);
					if (bDebug) {
						LOG.debug("Added Custom Net Tax Gains Objective " + obj.getIdentity());
					}
				} else if (obj instanceof TaxLiabilityTerm) {
					apiObj = new TaxObjective(folio_, weight);
					if (bDebug) {
						LOG.debug("Added Tax Liability Objective " + obj.getIdentity());
					}
				} else if (obj instanceof MarketImpactTerm) {
					apiObj = modelMarketImpactTerm(obj, weight);
					if (bDebug) {
						LOG.debug("Added Market Impact Objective " + obj.getIdentity());
					}
				} else if (obj instanceof GenericMarketImpactTerm) {
					apiObj = modelGenericMarketImpactTerm(obj, weight, multi);
					if (bDebug) {
						LOG.debug("Added Generic Market Impact Objective " + obj.getIdentity());
					}
				} else if (obj instanceof ExpectedReturnTerm) {
					apiObj = modelExpectedReturnTerm(obj, weight, multi);
					if (bDebug) {
						LOG.debug("Added Expected return Objective " + obj.getIdentity());
					}
				} else if (obj instanceof LinearTerm) {
					apiObj = modelLinearTerm(obj, weight);
					if (bDebug) {
						LOG.debug("Added Linear Objective " + obj.getIdentity());
					}
				} else if (obj instanceof LinearLongTerm) {
					apiObj = modelLinearLongTerm(obj, weight);
					if (bDebug) {
						LOG.debug("Added Linear Long Objective " + obj.getIdentity());
					}
				} else if (obj instanceof LinearShortTerm) {
					apiObj = modelLinearShortTerm(obj, weight);
					if (bDebug) {
						LOG.debug("Added Linear Short Objective " + obj.getIdentity());
					}
				} else if (obj instanceof LinearTransactionCostTerm) {
					List<com.bravivex.portfolioprecision2.Objective> pair = modelLinearTransactionCostTerm(obj, weight);
					apiObj = pair.get(0);
					apiObj2 = pair.get(1);
					if (bDebug) {
						LOG.debug("Added Linear Transaction Cost Objective " + obj.getIdentity());
					}
				} else if (obj instanceof LinearBuyTerm) {
					apiObj = modelLinearBuyTerm(obj, weight);
					if (bDebug) {
						LOG.debug("Added Linear Buy Objective " + obj.getIdentity());
					}
				} else if (obj instanceof LinearSellTerm) {
					apiObj = modelLinearSellTerm(obj, weight);
					if (bDebug) {
						LOG.debug("Added Linear Sell Objective " + obj.getIdentity());
					}
				} else if (obj instanceof LinearShortSellTerm) {
					apiObj = modelLinearShortSellTerm(obj, weight);
					if (bDebug) {
						LOG.debug("Added Linear Short Sell Objective " + obj.getIdentity());
					}
				} else if (obj instanceof TransactionCostTerm) {
					apiObj = modelTransactionCostTerm(obj, weight);
					if (bDebug) {
						LOG.debug("Added Transaction Cost Objective " + obj.getIdentity());
					}
				} else if (obj instanceof GoldmanSachsShortfallTerm) {
					apiObj = modelGoldmanSachsShortfallTerm(obj, weight, multi);
					if (bDebug) {
						LOG.debug("Added Goldman Sachs Shortfall Objective " + obj.getIdentity());
					}
				} else if (obj instanceof VarianceTerm) {
					apiObj = modelVarianceTerm(obj, weight, multi);
					if (bDebug) {
						LOG.debug("Added Variance Objective " + obj.getIdentity());
					}
				} else if (obj instanceof RobustTerm) {
					apiObj = modelRobustTerm(obj, weight, multi);
					if (bDebug) {
						LOG.debug("Added Robust Objective " + obj.getIdentity());
					}
				} else if (obj instanceof FixedChargeTransactionCostTerm) {
					apiObj = modelFixedChargeTransactionCostTerm(obj, weight);
					if (bDebug) {
						LOG.debug("Added fixed charge tx cost Objective " + obj.getIdentity());
					}
				} else if (obj instanceof FixedChargeBuyCostTerm) {
					apiObj = modelFixedChargeBuyCostTerm(obj, weight);
					if (bDebug) {
						LOG.debug("Added fixed charge buy tx costObjective " + obj.getIdentity());
					}
				} else if (obj instanceof FixedChargeSellCostTerm) {
					apiObj = modelFixedChargeSellCostTerm(obj, weight);
					if (bDebug) {
						LOG.debug("Added Linear Short Objective " + obj.getIdentity());
					}
				} else {
					LOG.fatal("Unknown Objective " + obj.getIdentity());
				}
				// A term that produced nothing gets no ObjectiveTermValue.
				if ( (apiObj != null) || (apiObj2 != null) ) {
					otv = new ObjectiveTermValue();
					otv.setWeight(weight);
					if (apiObj != null) {
						otv.addObjective(apiObj);
						// Only the first objective of a term goes into the hierarchy.
						if (addObj_) objectiveHierarchy_.add(ohLevel_, apiObj, ohTol_, ohUnit_);
					}
					if (apiObj2 != null) {
						otv.addObjective(apiObj2);
					}
					solution_.setObjectiveTermValue(obj, otv);
				}
				setObjectiveName(apiObj, obj);
				setObjectiveName(apiObj2, obj);
			}
		} // for
		// Any target other than MAXIMIZE minimizes.
		if (actObj.getTarget() == Objective.Target.MAXIMIZE) {
			folio_.setObjectiveSense(Portfolio.ObjectiveSense.Maximize);
			if (bDebug) {
				LOG.debug("Maximize Objective Sense ");
			}
		} else {
			folio_.setObjectiveSense(Portfolio.ObjectiveSense.Minimize);
			if (bDebug) {
				LOG.debug("Minimize Objective Sense ");
			}
		}
	}

	/**
	 * Resolves a workspace risk model to an API one. The rebalancing placeholder becomes the
	 * rebalancing's model, chosen per period in multi-period runs. Factor models with selected
	 * factors become a sub-factor model, and with multi and a qualification the qualified copy is
	 * returned. Models of any other kind give null.
	 */
	protected RiskModel getRiskModel(SubElement subelem, com.bravivex.portfolioprecision.RiskModel model, String qual,
			boolean multi) {
		// handle workspace risk model places in a Rebalancing as if it were attached to the Rebalancing
		if (model == ws_.getRebalancingRiskModel()) {
			if (rb_ instanceof MultiPeriodRebalancing) {
				model = ((MultiPeriodRebalancing) rb_).getRiskModel(qRepository_.getPeriodName(qual));
			} else {
				model = rb_.getRiskModel();
			}
		}
		RiskModel rmodel = null;
		if (model instanceof DenseRiskModel) {
			rmodel = RebalancingBase.getDenseRiskModel(rb_, (DenseRiskModel) model);
		} else if (model instanceof com.bravivex.portfolioprecision.FactorRiskModel) {
			List<String> selectedfactors = null;
			if (subelem instanceof SelectedFactors) {
				selectedfactors = ((SelectedFactors) subelem).getSelectedFactors();
			}
			if ((selectedfactors != null) && (selectedfactors.size() > 0)) {
				rmodel = selectedFactorRiskModel(model, selectedfactors, subelem.getIdentity());
				selectedFactorRiskModels_.add(rmodel);
			} else {
				rmodel = RebalancingBase.getFactorRiskModel(rb_, (com.bravivex.portfolioprecision.FactorRiskModel) model);
			}
		}
		if (multi && (qual != null) && (rmodel != null)) {
			rmodel = qRepository_.getRiskModel(rmodel, qual);
		}
		return rmodel;
	}

	/**
	 * A missing scope defaults to ASSET.
	 */
	protected Constraint.Scope getScope(ConstraintProperties cp) {
		Constraint.Scope scope = (Constraint.Scope) cp.getProperty(ConstraintProperties.Property.SCOPE);
		if (scope == null) {
			scope = Constraint.Scope.ASSET;
			LOG.debug("Using default Asset scope");
		}
		return scope;
	}


	/**
	 * The shortfall model is qualified only in multi mode with a qualification.
	 */
	protected GSShortfallModel getGSShortfallModel(GoldmanSachsShortfallModel model, String qual, boolean multi) {
		GSShortfallModel gsmodel = RebalancingBase.getGSShortfallModel(rb_, model);
		if (multi && (qual != null) && (gsmodel != null)) {
			gsmodel = qRepository_.getGSShortfallModel(gsmodel, qual);
		}
		return gsmodel;
	}

	/**
	 * Every group made here is registered for release.
	 */
	protected AssetGroup toAssetGroup(AssetSymbolGroup asg) {
		// Create an AssetGroup
		AssetGroup ag = new AssetGroup(folio_, asg);
		addToRelease(ag);
		return ag;
	}

	/**
	 * Only factor models take a risk uncertainty model; a missing property gives null, and an
	 * unknown id logs an error and gives null.
	 */
	protected RiskUncertaintyModel getRiskUncertaintyModel(ConstraintProperties cp, RiskModel rm) {
		if (!(rm instanceof FactorRiskModel)) {
			return null;
		}
		String rumId = (String) cp.getProperty(ConstraintProperties.Property.RISK_UNCERTAINTY_MODEL);
		if (rumId == null) {
			// not applicable
			return null;
		}
		com.bravivex.portfolioprecision.RiskUncertaintyModel rum = ws_.getRiskUncertaintyModel(rumId);
		if (rum == null) {
			LOG.error("RiskUncertaintyModel " + rumId + " not found.");
			return null;
		}
		return RebalancingBase.getRiskUncertaintyModel(rum);
	}

	/**
	 * Same rules, with the uncertainty model passed in directly.
	 */
	protected RiskUncertaintyModel getRiskUncertaintyModel2(com.bravivex.portfolioprecision.RiskUncertaintyModel rum, RiskModel rm) {
		if (!(rm instanceof FactorRiskModel)) {
			return null;
		}
		if (rum == null) {
			// not applicable
			return null;
		}
		return RebalancingBase.getRiskUncertaintyModel(rum);
	}

	/**
	 * Collects only while addLogicalOrConstraint has a list open.
	 */
	protected void collectConstraint(com.bravivex.portfolioprecision2.Constraint c) {
		if ((constraintCollection_ != null) && (c != null)) {
			constraintCollection_.add(c);
		}
	}

	/**
	 * Percent bounds become fractions and maxV becomes currency; number bounds only scale maxV. A
	 * maxV of 3 percent on 2,000,000 becomes 60,000. The conversion is not idempotent, so each
	 * holder must pass through once.
	 */
	protected void correctHolder(ConstraintProperties cp, MinMaxHolder holder, String defaultQual, Constraint c) {
		if (isUnitRelative(cp, c)) {
			double refSize;
			if (defaultQual != null) {
				refSize = qRepository_.getReferenceSize(getScaleQual(holder, defaultQual));
			} else {
				refSize = rb_.getReferenceSize();
			}
			if (getUnit(cp) == Unit.PERCENT) {
				holder.min = holder.min / 100.0;
				holder.max = holder.max / 100.0;
				holder.maxV = holder.maxV * (refSize / 100.0);
			} else if (getUnit(cp) == Unit.NUMBER) {
				holder.maxV = holder.maxV * refSize;
			}
		}
	}

	/**
	 * Adding a group at weight zero is skipped.
	 */
	protected void addGroupXweight(AssetSymbolGroup dest, AssetSymbolGroup src, double multiplier) {
		if (multiplier == 0) {
			return;
		}
		dest.addTo(src, multiplier);
	}

	/**
	 * Null when the constraint has no unit.
	 */
	protected Unit getUnit(ConstraintProperties cp) {
		return (Unit) cp.getProperty(ConstraintProperties.Property.UNIT);
	}

	/**
	 * WEIGHT defaults to 1.0.
	 */
	protected double getWeight(ConstraintProperties cp) {
		Number weight = (Number) cp.getProperty(ConstraintProperties.Property.WEIGHT);
		return weight == null ? 1.0 : weight.doubleValue();
	}

	/**
	 * GRANDFATHER_BOUNDS counts only when set to true.
	 */
	protected boolean hasGrandFatherBnds(ConstraintProperties cp) {
		Boolean b = (Boolean) cp.getProperty(ConstraintProperties.Property.GRANDFATHER_BOUNDS);
		return (b != null) && b;
	}

	protected boolean hasMax(ConstraintProperties cp) {
		return cp.getProperty(ConstraintProperties.Property.MAX) != null;
	}

	protected boolean hasMaxV(ConstraintProperties cp) {
		return cp.getProperty(ConstraintProperties.Property.MAX_VIOLATION) != null;
	}

	protected boolean hasMin(ConstraintProperties cp) {
		return cp.getProperty(ConstraintProperties.Property.MIN) != null;
	}

	protected boolean hasPenalty(ConstraintProperties cp) {
		return cp.getProperty(ConstraintProperties.Property.PENALTY) != null;
	}

	/**
	 * These kinds are modelled on unweighted sets through addSetConstraint.
	 */
	protected boolean isSetConstraint(SelectionConstraint c) {
		return (c instanceof LimitNamesConstraint)
				|| (c instanceof LimitLongNamesConstraint)
				|| (c instanceof LimitShortNamesConstraint)
				|| (c instanceof LimitNumTradesConstraint)
				|| (c instanceof LimitNumBuyTradesConstraint)
				|| (c instanceof LimitNumSellTradesConstraint)
				|| (c instanceof ThresholdTradeConstraint)
				|| (c instanceof ThresholdHoldingConstraint)
				|| (c instanceof LimitTransactionCostConstraint)
				|| (c instanceof LimitGSShortfallConstraint)
				|| (c instanceof LimitAlmostLongTermGainsConstraint)
				|| (c instanceof LimitMinimumHoldingPeriodConstraint)
				|| (c instanceof LimitIssuerTradesConstraint);

	}

	/**
	 * A metagroup holding groups counts as depth 3, an empty one as 1, and each nesting level adds
	 * one; a metagroup of metagroups of groups has depth 4.
	 */
	private int maxMetagroupDepth(Metagroup mg) {
		int depth = mg.getGroupCount() == 0 ? 1 : 3;
		if (mg.getMetagroupCount() != 0) {
			for (Metagroup m : mg.getMetagroups()) {
				m = translateMetagroup(m);
				depth = Math.max(depth, maxMetagroupDepth(m) + 1);
			}
		}
		return depth;
	}

	/**
	 * True when a metagroup exactly depth minus 3 levels below this one holds groups; depth 3 asks
	 * about this metagroup itself.
	 */
	private boolean metagroupHasDepth(Metagroup mg, int depth) {
		if ((mg.getGroupCount() != 0) && (depth == 3)) {
			return true;
		}
		for (Metagroup m : mg.getMetagroups()) {
			m = translateMetagroup(m);
			if (metagroupHasDepth(m, depth - 1)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Wraps an element, weight and properties for solution reporting.
	 */
	protected ConstraintValue newConstraintValue(IdentifiableObject element, double weight, ConstraintProperties cp) {
		ConstraintValue cv = new ConstraintValue();
		cv.setEntry(element);
		cv.setWeight(weight);
		cv.setConstraintProperties(cp);
		return cv;
	}

	/**
	 * Only a holder with a penalty makes the constraint soft; maxV caps the violation when
	 * present.
	 */
	protected void setSoftConstraint(SoftConstraint softc, MinMaxHolder h) {
		if (h.hasPenalty) {
			if (h.hasMaxV) {
				softc.setSoftConstraint(h.ptype, h.penalty, h.maxV);
			} else {
				softc.setSoftConstraint(h.ptype, h.penalty);
			}
		}
	}

	/**
	 * Only these kinds accept risk-factor groups as factor exposures.
	 */
	protected boolean supportsRiskTerms(SelectionConstraint c) {
		return (c instanceof LimitHoldingConstraint) || (c instanceof LimitTradeConstraint) || (c instanceof LimitExposureConstraint);
	}

	/**
	 * Release failures are logged and swallowed so destroy can release the rest; other object
	 * types are ignored.
	 */
	private void release(Object o) {
		try {
			if (o instanceof AssetGroup) {
				((AssetGroup) o).release();
			} else if (o instanceof com.bravivex.portfolioprecision2.AssetSet) {
				((com.bravivex.portfolioprecision2.AssetSet) o).release();
			} else if (o instanceof AssetSymbolSet) {
				((AssetSymbolSet) o).release();
			} else if (o instanceof AssetSymbolGroup) {
				((AssetSymbolGroup) o).release();
			} else if (o instanceof AssetGroup2) {
				((AssetGroup2) o).release();
			}
		} catch (Exception ex) {
			LOG.warn(ex.getMessage(), ex);
		}
	}

  /*
   * Base class for portfolio modelers. Core services include the
   * ability to correctly model metagroups, groups, and assets
   * as the API requires and to perform conversion of qualification names.
   */

  protected AssetGroup getIntersectionGroup( AssetGroup ag, AssetSymbolSet ast) {
    // Keeps the entries of ag whose symbols are in ast, with ag's weights. Both are walked
    // together and must iterate in ascending ID order: {A, C, D} against {B: 0.5, C: 0.2, D: 0.3}
    // gives {C: 0.2, D: 0.3}.
    AssetGroup returnAg = new AssetGroup();
    addToRelease( returnAg);
    
    AssetSymbolSet.Iterator iterator = ast.iterator();
    AssetGroup.Iterator iterator1 = ag.iterator();
            
    boolean mv1 = true, mv2 = true;
    
    AssetSymbol a1 = null;
    AssetGroup.Entry a2 = null;

    // merge walk over both sorted sequences, keeping entries present in both
    while (
            (!mv1||((Iterator) iterator).hasNext()) && (!mv2||((Iterator) iterator1).hasNext())
          ) {
      if (mv1) a1 = (AssetSymbol) ((Iterator) iterator).next();
      if (mv2) a2 = (AssetGroup.Entry) ((Iterator) iterator1).next();
    
      // The side with the smaller ID advances; equal IDs keep the group entry and advance both.
      int compare = a1.getID().compareTo( a2.asset.getAssetSymbol().getID());
      if (compare < 0) {
        mv1 = true;
        mv2 = false;
      } else if (compare > 0) {
        mv1 = false;
        mv2 = true;
      } else {
        returnAg.put( a2.asset, a2.weight);
        mv1 = true;
        mv2 = true;
      }
    }

    return returnAg;
  }

  protected AssetGroup2 getAssetGroup2(Group g1, Group g2, String qual) {

    // Builds a two-weight group over the union of both groups' assets in TreeSet order; assets not
    // yet in the portfolio are left out.
    g1 = translateGroup(g1);
    g2 = translateGroup(g2);

    AssetGroup2 ag2 = new AssetGroup2();
    Set<com.bravivex.portfolioprecision.Asset> assets = new TreeSet<com.bravivex.portfolioprecision.Asset>();
    Set<com.bravivex.portfolioprecision.Asset> s1 = g1.getAssets();
    Set<com.bravivex.portfolioprecision.Asset> s2 = g2.getAssets();
    assets.addAll(s1);
    assets.addAll(s2);
    for (com.bravivex.portfolioprecision.Asset a : assets) {
      Asset pa = getApiAsset(a, qual, false);
      if (pa != null) {
        ag2.put(pa,  g1.getComposition(a), g2.getComposition(a));
      }
    }
    return ag2;
  }

  /**
   * Every set made here is registered for release.
   */
  protected com.bravivex.portfolioprecision2.AssetSet toAssetSet( AssetSymbolSet ast) {
    com.bravivex.portfolioprecision2.AssetSet as = new com.bravivex.portfolioprecision2.AssetSet( folio_, ast);
    addToRelease( as);
    return as;
  }
  
  /**
   * A missing Boolean gives the default.
   */
  protected boolean getBoolValue(ConstraintProperties cp, ConstraintProperties.Property p, boolean defValue) {
    Boolean value = (Boolean)cp.getProperty(p);
    return (value == null ? defValue : value);
  }
  
  /**
   * Levels below zero keep the constraint out of the hierarchy.
   */
  private void addToHierarchy( com.bravivex.portfolioprecision2.Constraint c) {
    if ((c != null) && (hierarchyLevel_ > -1)) {
      hierarchy_.add( hierarchyLevel_,c);
    }
  }
  
  /**
   * Builds the portfolio first so the hierarchy exists.
   */
  protected com.bravivex.portfolioprecision2.ConstraintHierarchy getHierarchy() {
    getPortfolio();
    return hierarchy_;
  }
  
  protected com.bravivex.portfolioprecision2.ObjectiveHierarchy getObjectiveHierarchy() {
    getPortfolio();
    return objectiveHierarchy_;
  }

  
  /**
   * Callers must check presence first; an absent value fails on unboxing with
   * NullPointerException.
   */
  private double getMax(ConstraintProperties cp) {
    return ((Number)cp.getProperty(ConstraintProperties.Property.MAX)).doubleValue();    
  }
    
  private double getMaxV(ConstraintProperties cp) {
    return ((Number)cp.getProperty(ConstraintProperties.Property.MAX_VIOLATION)).doubleValue();    
  }
  
  private double getMin(ConstraintProperties cp) {
    return ((Number)cp.getProperty(ConstraintProperties.Property.MIN)).doubleValue();
  }
 
  /**
   * Scaled quadratic penalties, on the constraint or its parent, are divided by the rebalancing
   * reference size: 500 on 1,000,000 becomes 0.0005.
   */
  private double getPenalty(ConstraintProperties cp,ConstraintProperties parentcp) {

    double penaltyValue = ((Number)cp.getProperty(ConstraintProperties.Property.PENALTY)).doubleValue();

    boolean parentIsScaledQuadratic = false;
    if(parentcp != null) {
      if(parentcp.getPenaltyType() != null) {
        if(parentcp.getPenaltyType().equals(Constraint.PenaltyType.SCALED_QUADRATIC)) {
          parentIsScaledQuadratic = true;
        }
      }
    }
    
    if((cp.getPenaltyType() != null && cp.getPenaltyType().equals(Constraint.PenaltyType.SCALED_QUADRATIC))||parentIsScaledQuadratic) {
      return penaltyValue/rb_.getReferenceSize();
    }
    else {
      return penaltyValue;
    }
  }
  
  /**
   * Quadratic and scaled quadratic map to the API quadratic type; anything else, including no
   * value, is linear.
   */
  private PenaltyType getPenaltyType(ConstraintProperties cp) {
    Object ptype = cp.getProperty(ConstraintProperties.Property.PENALTY_TYPE);
    if (ptype == null) LOG.debug("Using default linear penalty type");
    return ((ptype == Constraint.PenaltyType.QUADRATIC)||(ptype == Constraint.PenaltyType.SCALED_QUADRATIC))?PenaltyType.Quadratic:PenaltyType.Linear;
  }
  
  
  /**
   * Looks the model up by the RISKMODEL id and always resolves it in multi form, so any non-null
   * qualification selects the qualified copy.
   */
  protected RiskModel getRiskModel(
                                            Constraint c, ConstraintProperties cp, String qual) {
     com.bravivex.portfolioprecision.RiskModel model = ws_.getRiskModel(
             (String)cp.getProperty(ConstraintProperties.Property.RISKMODEL));
        
     return getRiskModel( c, model, qual, true);

  }

  /**
   * Builds a factor model limited to the selected factors. Metagroup names are replaced by the ids
   * of all their groups. A factor is kept when model id, a dot and its name match a selected name,
   * as in RM1.Beta. The new model is named model id plus constraint id, with factor indices
   * ascending.
   */
  private FactorRiskModel selectedFactorRiskModel(com.bravivex.portfolioprecision.RiskModel model, List<String> selectedFactors, String consId) {

    Set<String> selectedFactorNames = new HashSet<String>(selectedFactors);

    List<String> mgref = new ArrayList<String>();
    List<String> mgSelectedFactors = new ArrayList<String>();
    for (String selectedFactorName : selectedFactorNames) {
      if (ws_.getMetagroup(selectedFactorName) != null) {
        Set<com.bravivex.portfolioprecision.Group> gps = translateMetagroup(ws_.getMetagroup(selectedFactorName)).getAllGroups();
        for (com.bravivex.portfolioprecision.Group gp : gps) {
          mgSelectedFactors.add(gp.getIdentity());
        }
        mgref.add(selectedFactorName);
      }
    }
    if (mgref.size() > 0) {
      selectedFactorNames.removeAll(mgref);
    }
    if (mgSelectedFactors.size() > 0) {
      selectedFactorNames.addAll(mgSelectedFactors);
    }

    FactorRiskModel frm = RebalancingBase.getFactorRiskModel(
            rb_,(com.bravivex.portfolioprecision.FactorRiskModel) model);

    List<Integer> subFactorList = new ArrayList<Integer>(selectedFactorNames.size());

    for (int i = 0; i < frm.getNumFactors(); i++) {
      String fullFactorName = model.getIdentity()+"."+frm.getFactorName(i);
      if (selectedFactorNames.contains(fullFactorName)) {
        subFactorList.add(i);
      }
    }

    int[] subFactors = new int[subFactorList.size()];
    for (int i = 0; i < subFactorList.size(); i++) {
      subFactors[i] = subFactorList.get(i);
    }

    return new FactorRiskModel(model.getIdentity()+consId, frm, subFactors,true);
  }

  /**
   * Null when the property names no model.
   */
  protected GSShortfallModel getGoldmanSachsShortfallModel(
          ConstraintProperties cp, String qual) {

    com.bravivex.portfolioprecision.GoldmanSachsShortfallModel model = ws_.getGoldmanSachsShortfallModel(
            (String) cp.getProperty(ConstraintProperties.Property.GS_SHORTFALL_MODEL));

    return model != null ? getGSShortfallModel(model, qual, true) : null;

  }

  
  
  /**
   * One RiskTerm over noCompMasterSet_ is made per factor model, qualified when a qualification is
   * given, and then shared, so createMasterSets must have run.
   */
  protected FactorExposure getFactorExposure(RiskfactorGroup g, String qual) {
    Map<FactorRiskModel,RiskTerm> map = mapRiskTerms_;
    FactorRiskModel rmodel = RebalancingBase.getFactorRiskModel( rb_,
                                                                               g.getFactorRiskModel());
    if (qual != null) {
      rmodel = (FactorRiskModel)qRepository_.getRiskModel( rmodel,
                                                                              qual);
    }

    RiskTerm rterm = map.get( rmodel);    
    if (rterm == null) {
      rterm = new RiskTerm( folio_,noCompMasterSet_,rmodel);
      map.put( rmodel,rterm);
    }
    
    FactorExposure fe = new FactorExposure( rterm,
                                                          RebalancingBase.getFactorIndex(
                                                                rb_,g));
    return fe;
  }
  
  protected MinMaxHolder getMinMaxHolder(MinMaxHolder def, ConstraintProperties cp) {
    return getMinMaxHolder(def, cp, null);
  }
  
  /**
   * Builds bounds from cp over def's: a value set on cp wins, otherwise def's value and presence
   * flag are copied. With no def the penalty type is read from cp; with one it is taken from def.
   */
  protected MinMaxHolder getMinMaxHolder( MinMaxHolder def, ConstraintProperties cp,ConstraintProperties parentcp) {
    
    MinMaxHolder holder = new MinMaxHolder();
    if (def == null) {
      def = new MinMaxHolder();
      holder.ptype = getPenaltyType( cp);
    }    
    else {
      holder.ptype = def.ptype;
    }

    //
    //  Values set on the constraint win; otherwise the defaults are copied over.
    //
    holder.hasMin = hasMin(cp);
    holder.hasMax = hasMax(cp);
    holder.hasMaxV = hasMaxV(cp);
    holder.hasPenalty = hasPenalty(cp);

    if (holder.hasMin) {
      holder.min = getMin(cp);
    }
    else {
      holder.hasMin = def.hasMin;
      holder.min = def.min;
    }

    if (holder.hasMax) {
      holder.max = getMax(cp);
    }
    else {
      holder.hasMax = def.hasMax;
      holder.max = def.max;
    }

    if (holder.hasMaxV) {
      holder.maxV = getMaxV(cp);
    }
    else {
      holder.hasMaxV = def.hasMaxV;
      holder.maxV = def.maxV;
    }

    if (holder.hasPenalty) {
      holder.penalty = getPenalty(cp,parentcp);
    }
    else {
      holder.hasPenalty = def.hasPenalty;
      holder.penalty = def.penalty;
    }

    return holder;
  }
  
  
  protected ArrayList<MinMaxHolder> resolveSelectionMetagroup (
          Metagroup rootmetagroup, ConstraintProperties metagroupSelectionProperties, MinMaxHolder defHolder , int scope, double multiplier, boolean doFE) {
    // Splits a metagroup into holders by scope. Scope 0, 1 or at most minus its depth is treated
    // as 1. Scope -1 or at least the depth breaks the whole metagroup into one holder per asset.
    // Positive scopes recurse one level per step, other negative scopes scan all nested
    // metagroups, and scope 1 without factor exposures gives one weighted group. Holders reaching
    // the same entry by several paths are merged at the end.
    String qual = defHolder.qual;
    ArrayList<MinMaxHolder> returnList = new ArrayList();

    if ((scope == 0) ||
            (scope == 1) ||
                      (scope <= - maxMetagroupDepth(rootmetagroup))) {
      scope = 1;
    }
    
    if ((scope == -1) ||
            (scope >= maxMetagroupDepth(rootmetagroup))) {   

      // break down asset group
      
      AssetSymbolGroup ag = RebalancingBase.getAssetSymbolGroup(rb_, rootmetagroup);
      if (qual != null) {
        ag = qRepository_.getAssetSymbolGroup( ag,qual);
      }
      returnList.addAll( breakDownAssetGroup( ag,defHolder,multiplier,null,null));
      
      return returnList;
    }    
    else {
    
      if (doFE ||(scope != 1)) {
        
        // A positive scope steps down one level. At MEMBER scope a selection may take each
        // member's minimum or maximum from the weights of MIN_VALUES_METAGROUP and
        // MAX_VALUES_METAGROUP.
        if (scope > 0) {
          //
          // for negative scope values, we need to go all the way, scooping up the 
          //   preceding and the current metagrouplevel as determined by the depth;
          //  for positive scope values, we just go one level at a time
           
          //
          // member scope is selection scope only
          // also look for any group min,max values
          
          Metagroup minMetagroup = null;
          Metagroup maxMetagroup = null;
          if( metagroupSelectionProperties != null && (scope == Constraint.Scope.MEMBER.intLevel())) {
            String minValuesMetagroup = (String)metagroupSelectionProperties.getProperty(ConstraintProperties.Property.MIN_VALUES_METAGROUP);
            String maxValuesMetagroup = (String)metagroupSelectionProperties.getProperty(ConstraintProperties.Property.MAX_VALUES_METAGROUP);

            minMetagroup = translateMetagroup( ws_.getMetagroup( minValuesMetagroup));
            maxMetagroup = translateMetagroup( ws_.getMetagroup( maxValuesMetagroup));
          }
          
          for (Group g:rootmetagroup.getGroups()) {
            if( minMetagroup != null && minMetagroup.containsGroup(g)) {
              defHolder.min = minMetagroup.getWeight(g);
              defHolder.hasMin = true;
            }
            if( maxMetagroup != null && maxMetagroup.containsGroup(g)) {
              defHolder.max = maxMetagroup.getWeight(g);
              defHolder.hasMax = true;
            }
            returnList.addAll( resolveSelectionGroup( g,defHolder, scope - 1, multiplier*rootmetagroup.getWeight(g), true, doFE));
          }
          for (Metagroup mg2:rootmetagroup.getMetagroups()) {
            if( minMetagroup != null && minMetagroup.containsMetagroup(mg2)) {
              defHolder.min = minMetagroup.getWeight(mg2);
              defHolder.hasMin = true;
            }
            if( maxMetagroup != null && maxMetagroup.containsMetagroup(mg2)) {
              defHolder.max = maxMetagroup.getWeight(mg2);
              defHolder.hasMax = true;
            }
            returnList.addAll( resolveSelectionMetagroup( mg2,null,defHolder, scope - 1,multiplier*rootmetagroup.getWeight(mg2),doFE));
          }

          // With factor exposures at scope 1 the members are resolved first, then folded into one
          // holder for the metagroup at the given weight.
          if (scope == 1) {

            //
            // collapse everything collected below into one holder for the
            //   whole metagroup
            //

            MinMaxHolder mall = defHolder.copyAttributes();
            mall.setGroup(new AssetSymbolGroup());
            mall.cvalue.setWeight(multiplier);
            for (int i=0; i<returnList.size(); i++) {
              this.addGroupHolder(mall, returnList.get(i));
            }
            mall.cvalue.setEntry(rootmetagroup);
            returnList.clear();
            returnList.add(mall);

          }


        }
        else {

          //
          //  negative scope values - scooping
          //
          //  Breadth first walk over the sub-metagroups, each weighted with
          //    its parent weight; metagroups of depth -scope are collected
          //    as a whole, and for scope == -2 the direct groups as well.
          //

          ArrayList<Metagroup> mgal = new ArrayList();
          // Breadth-first walk over every nested metagroup, each weighted with the product of
          // weights from the root; with scope -2 each one's direct groups become holders.
          ArrayList<Double> wgal = new ArrayList();

          mgal.add(rootmetagroup);
          wgal.add(new Double(multiplier));
          for(int i=0; i < mgal.size(); i++) {
            Metagroup current = translateMetagroup(mgal.get(i));
            double cweight = wgal.get(i).doubleValue();
            //
            // So we add all the submetagroups to the queue, weighted with
            //  its parent weight.
            //
            for(Metagroup rawMg:current.getMetagroups()) {
              Metagroup mg = translateMetagroup(rawMg);
              mgal.add(mg);
              wgal.add(new Double(cweight*current.getWeight(mg)));
            }

            // A metagroup with groups at the requested depth below it is taken as one holder at
            // scope 1.
            if (metagroupHasDepth(current,-scope)) {
              returnList.addAll(resolveSelectionMetagroup(current,null,defHolder,1,cweight,doFE));
            }
            else if (scope == -2) {
              //
              //  A metagroup only reaches its direct sub-metagroups through the
              //   queue, so its direct groups are handled here.
              //

              for (Group g:current.getGroups()) {
                returnList.addAll(resolveSelectionGroup(g,defHolder,1,cweight*current.getWeight(g),true,doFE));
              }
            }

          }


        }

      }    
      else {
        
        //
        //  scope == 1 && !doFE -> the whole metagroup as one weighted group
        //

        AssetSymbolGroup ag = new AssetSymbolGroup();
        this.addToRelease(ag);
        // The whole metagroup becomes a single group weighted by the multiplier.
        this.addGroupXweight(ag, RebalancingBase.getAssetSymbolGroup(rb_, rootmetagroup), multiplier);
        
        if (qual != null) {
          ag = qRepository_.getAssetSymbolGroup( ag,qual);
        }
        
        MinMaxHolder mh = defHolder.copyAttributes();
        mh.setGroup(ag);
        mh.cvalue.setEntry(rootmetagroup);
        mh.cvalue.setWeight(multiplier);
        mh.qual = qual;
        mh.periodNumber = defHolder.periodNumber;
        
        returnList.add(mh);

        return returnList;
      }
      
    }
 
    //
    //  resolve multiplicative cases
    //
        
    LinkedHashMap<IdentifiableObject,MinMaxHolder> map = new LinkedHashMap();
    // Holders for the same entry are merged, with groups added and weights summed, so a group
    // reached at 0.5 and at 0.3 ends as one holder at 0.8.
    for (int i=0; i<returnList.size(); i++) {
      MinMaxHolder mh = returnList.get(i);
      MinMaxHolder msum = map.get( mh.cvalue.getEntry());
      if (msum == null) {
        mh.qual = qual;
        mh.periodNumber = defHolder.periodNumber;
        map.put( mh.cvalue.getEntry(), mh);
      }
      else {
        double wt = msum.cvalue.getWeight()+mh.cvalue.getWeight();
        msum.qual = qual;
        msum.periodNumber = defHolder.periodNumber;        
        addGroupHolder( msum,mh);
        msum.cvalue.setWeight( wt);
      }
    }
    return new ArrayList<MinMaxHolder>( map.values());
    
}
  
  
  
  protected ArrayList<MinMaxHolder> resolveSelectionGroup(Group g, MinMaxHolder defHolder, int scope,
                                                                    double multiplier, boolean wantGroup, boolean doFE) {



    // Scope -1 or above 1 gives one holder per asset of the group. Otherwise one holder covers the
    // whole group weighted by multiplier; with doFE a risk-factor group instead gets a factor
    // exposure entry and an empty group, and wantGroup false gives a plain set.
    String qual = defHolder.qual;



    ArrayList<MinMaxHolder> al = new ArrayList();
    if ((scope == -1) || (scope > 1)) {

      if (wantGroup) {
        AssetSymbolGroup ag = this.getAssetSymbolGroup(g, qual);
        al.addAll( breakDownAssetGroup(ag, defHolder, multiplier, null, null));
      }
      else {
        AssetSymbolSet as = this.getAssetSymbolSet(g, qual);
        al.addAll( breakDownAssetSet( as, defHolder, null, null));
      }
    }
    else {

      MinMaxHolder mh = defHolder.copyAttributes();
      mh.cvalue.setEntry( g);
      mh.qual = qual;
      mh.periodNumber = defHolder.periodNumber;

      if (wantGroup) {
        mh.cvalue.setWeight( multiplier);
        
        if (doFE && (g instanceof RiskfactorGroup)) {
          FactorExposure fe = this.getFactorExposure((RiskfactorGroup) g, qual);
          
          mh.F_E_Entries = new FactorExposureEntry[1];
          mh.F_E_Entries[0] = new FactorExposureEntry(fe,multiplier);
          
          AssetSymbolGroup asg = new AssetSymbolGroup();
          this.addToRelease(asg);
          mh.setGroup(asg);
        }
        else {
          AssetSymbolGroup ag = new AssetSymbolGroup();
          this.addToRelease( ag);
          this.addGroupXweight( ag, this.getAssetSymbolGroup(g, qual), multiplier);      
          mh.setGroup( ag);
        }
      }
      else {
        mh.setGroup( this.getAssetSymbolSet( g, qual));
      }
      al.add(mh);

    }
    
    return al;
  }
  
  protected  ArrayList<MinMaxHolder> resolveSelectionSet(AssetSet s, ConstraintProperties setSelectionProperties,
                                                                   MinMaxHolder defHolder, int scope,
                                           double multiplier, boolean wantGroup) {
    // Works like resolveSelectionGroup for a set; per-asset holders take bounds from the
    // MIN_VALUES_GROUP and MAX_VALUES_GROUP compositions when the selection names them.
    String qual = defHolder.qual;

    Group minGroup=null;
    Group maxGroup=null;
    if( setSelectionProperties != null) {
      String minValuesGroup = (String)setSelectionProperties.getProperty(ConstraintProperties.Property.MIN_VALUES_GROUP);
      String maxValuesGroup = (String)setSelectionProperties.getProperty(ConstraintProperties.Property.MAX_VALUES_GROUP);
      
      minGroup = translateGroup(this.ws_.getGroup(minValuesGroup));
      maxGroup = translateGroup(this.ws_.getGroup(maxValuesGroup));
    }
    
    ArrayList<MinMaxHolder> al = new ArrayList();
    if ((scope == -1)||(scope > 1)) {

      if (wantGroup) {
        AssetSymbolGroup ag = this.getAssetSymbolGroup(s,qual);
         al.addAll( breakDownAssetGroup( ag, defHolder, multiplier, minGroup, maxGroup));
      }
      else {
        AssetSymbolSet as = this.getAssetSymbolSet(s,qual);
        al.addAll( breakDownAssetSet( as,defHolder,minGroup,maxGroup));
      }
    }
    else {
      
     MinMaxHolder mh = defHolder.copyAttributes();
     mh.cvalue.setEntry(s);
     mh.qual = qual;
     mh.periodNumber = defHolder.periodNumber;
     
     if (wantGroup) {

       AssetSymbolGroup ag = new AssetSymbolGroup();
       this.addToRelease( ag);
       this.addGroupXweight( ag, this.getAssetSymbolGroup(s, qual), multiplier);      
       mh.setGroup( ag);
       
      }
      else {
        AssetSymbolSet as = this.getAssetSymbolSet(s, qual);
        mh.setGroup( as);
      }
      al.add(mh);
    
    }      
    
    return al;
  }

    /**
     * Look-through exposure. With no composites the group is converted as is. Otherwise plain
     * members keep their weights and each composite is weighted by the inner product of its
     * composition with the plain members and factor exposures. Group {A: 1} and composite X = {A:
     * 0.4, B: 0.6} give X a weight of 0.4; composite members of the input are dropped, and
     * composites with zero product are left out.
     */
    protected AssetGroup updateComposites(FactorExposureEntry[] fes, AssetSymbolGroup symgroup) {
        if (compositeSet_.size() == 0) {
            return toAssetGroup(symgroup);
        }
        AssetSymbolGroup asg = new AssetSymbolGroup();
        addToRelease(asg);
        for (int i = 0; fes != null && i < fes.length; i++) {
            FactorExposure fe = fes[i].getFactorExposure();
            // Each factor exposure adds its factor's symbol at the entry's weight, so composites
            // that load on that factor pick up weight.
            asg.addTo(fe.getFactorRiskModel().getFactor(fe.getFactor()), fes[i].getWeight());
        }
        AssetSymbolGroup retGroup = new AssetSymbolGroup();
        addToRelease(retGroup);
        for (AssetSymbolGroup.Entry entry : symgroup) {
            if (!entry.symbol.isComposite()) {
                retGroup.addTo(entry.symbol, entry.weight);
                asg.addTo(entry.symbol, entry.weight);
            }
        }
        for (Asset asset : compositeSet_) {
            AssetSymbolGroup comasg = compositeMap_.get(asset);
            if (comasg == null) {
                comasg = asset.getAssetSymbol().getComposition();
                compositeMap_.put(asset, comasg);
            }
            double wt = Analytics.computeInnerProduct(asg, comasg);
            if (wt != 0.0) {
                retGroup.put(asset.getAssetSymbol(), wt);
            }
        }
        return toAssetGroup(retGroup);
    }

    /**
     * Bounds, soft settings and target of one selection: the weighted group or set, its
     * qualification and scale qualification, period and factor exposure entries.
     */
    class MinMaxHolder {
        ConstraintValue cvalue;
        double min, max;
        double maxV, penalty;
        boolean hasMin, hasMax, hasMaxV, hasPenalty;
        PenaltyType ptype;
        String qual;
        Object group_; // An AssetSymbolGroup or AssetSymbolSet
        Integer periodNumber;
        String scaleQual;
        FactorExposureEntry[] F_E_Entries;

        /**
         * Copies bounds, penalty, qualifiers and period with a fresh ConstraintValue; the group
         * and factor entries are not copied.
         */
        MinMaxHolder copyAttributes() {
            MinMaxHolder h = new MinMaxHolder();
            h.hasMin = hasMin;
            h.hasMax = hasMax;
            h.hasMaxV = hasMaxV;
            h.hasPenalty = hasPenalty;
            h.min = min;
            h.max = max;
            h.maxV = maxV;
            h.penalty = penalty;
            h.ptype = ptype;
            h.qual = qual;
            h.scaleQual = scaleQual;
            h.periodNumber = periodNumber;
            if (cvalue != null) {
                h.cvalue = newConstraintValue(cvalue.getEntry(), cvalue.getWeight(), cvalue.getConstraintProperties());
            }
            return h;
        }

        public Object getGroup() {
            return group_;
        }

        void setGroup(AssetSymbolGroup group) {
            group_ = group;
        }
        void setGroup(AssetSymbolSet group) {
            group_ = group;
        }
    }

    /**
     * One holder per member, weighted by its weight times multiplier: A at 2 with multiplier 0.5
     * gives 1.0. Unknown members whose ids contain .ACTIVE, .TRANS or REF are skipped, and min and
     * max groups override the bounds of assets they contain.
     */
    private ArrayList<MinMaxHolder> breakDownAssetGroup(AssetSymbolGroup ag, MinMaxHolder defHolder, double multiplier,
            Group minGroup, Group maxGroup) {
        String qual = defHolder.qual;

        ArrayList<MinMaxHolder> al = new ArrayList<>();
        for (AssetSymbolGroup.Entry entry : ag) {
            AssetSymbolGroup asElem = new AssetSymbolGroup();
            addToRelease(asElem);
            asElem.addTo(entry.symbol, entry.weight * multiplier);
            MinMaxHolder mh = defHolder.copyAttributes();
            com.bravivex.portfolioprecision.Asset asset = null;
            if (qual != null) {
                AssetSymbol unQualifiedAssetSymbol = qRepository_.getUnqualifiedAssetSymbol(entry.symbol);
                asset = RebalancingBase.findAsset(rb_, unQualifiedAssetSymbol);
            } else
                asset = RebalancingBase.findAsset(rb_, entry.symbol);
            String assetName = entry.symbol.getID();
            if (asset == null && (assetName.contains(".ACTIVE")
                    || assetName.contains(".TRANS")
                    || assetName.contains("REF")))
                continue;

            mh.cvalue.setEntry(asset);
            mh.cvalue.setWeight(entry.weight * multiplier);

            mh.setGroup(asElem);

            mh.qual = qual;
            mh.periodNumber = defHolder.periodNumber;
            if (minGroup != null && minGroup.containsAsset(asset)) {
                mh.min = minGroup.getComposition(asset);
                mh.hasMin = true;
            }
            if (maxGroup != null && maxGroup.containsAsset(asset)) {
                mh.max = maxGroup.getComposition(asset);
                mh.hasMax = true;
            }
            al.add(mh);
        }
        return al;
    }

    /**
     * Set version: one holder per symbol with no weight, with the same skipping and bound rules.
     */
    private ArrayList<MinMaxHolder> breakDownAssetSet(AssetSymbolSet as, MinMaxHolder defHolder, Group minGroup,
            Group maxGroup) {
        String qual = defHolder.qual;

        ArrayList<MinMaxHolder> al = new ArrayList<>();
        for (AssetSymbol a : as) {
            AssetSymbolSet asElem = new AssetSymbolSet();
            addToRelease(asElem);
            asElem.add(a);
            MinMaxHolder mh = defHolder.copyAttributes();
            com.bravivex.portfolioprecision.Asset asset = null;
            if (qual != null) {
                AssetSymbol unQualifiedAssetSymbol = qRepository_.getUnqualifiedAssetSymbol(a);
                asset = RebalancingBase.findAsset(rb_, unQualifiedAssetSymbol);
            } else
                asset = RebalancingBase.findAsset(rb_, a);
            String assetName = a.getID();
            if (asset == null && (assetName.contains(".ACTIVE")
                    || assetName.contains(".TRANS")
                    || assetName.contains("REF")))
                continue;

            mh.cvalue.setEntry(asset);

            mh.setGroup(asElem);

            mh.qual = qual;
            if (minGroup != null && minGroup.containsAsset(asset)) {
                mh.min = minGroup.getComposition(asset);
                mh.hasMin = true;
            }
            if (maxGroup != null && maxGroup.containsAsset(asset)) {
                mh.max = maxGroup.getComposition(asset);
                mh.hasMax = true;
            }
            al.add(mh);
        }
        return al;
    }

    /**
     * Adds src's group into dest's at weight 1.0, creating dest's group when missing, and appends
     * factor entries. Both groups must be AssetSymbolGroups.
     */
    protected void addGroupHolder(MinMaxHolder dest, MinMaxHolder src) {
        ArrayList<FactorExposureEntry> feEntires = new ArrayList<>();
        if (src.getGroup() != null) {
            if (dest.getGroup() == null) {
                AssetSymbolGroup asg = new AssetSymbolGroup();
                addToRelease(asg);
                dest.setGroup(asg);
            }
            addGroupXweight((AssetSymbolGroup) dest.getGroup(), (AssetSymbolGroup) src.getGroup(), 1.0);
        }
        if (dest.F_E_Entries != null)
            feEntires.addAll(Arrays.asList(dest.F_E_Entries));
        if (src.F_E_Entries != null)
            feEntires.addAll(Arrays.asList(src.F_E_Entries));
        if (feEntires.size() > 0)
            dest.F_E_Entries = feEntires.toArray(new FactorExposureEntry[0]);
    }

    /**
     * The group's symbols under a qualification, as an unweighted set.
     */
    private AssetSymbolSet getAssetSymbolSet(Group g, String qual) {
        AssetSymbolGroup asg = getAssetSymbolGroup(g, qual);
        AssetSymbolSet as = new AssetSymbolSet(asg);
        addToRelease(as);
        return as;
    }

    protected void addToRelease(Object o) {
        releaseMe_.add(o);
    }

// Implicit Units
    protected Units getUnits(ConstraintProperties cp, MinMaxHolder h, String defaultQual, Constraint c) {
        // With a qualification the unit is always absolute, and relative bounds are multiplied in
        // place by the scale qualification's size: 0.05 on 2,000,000 becomes 100,000. Without one
        // the unit is relative or absolute and the holder is untouched.
        Units unit = null;
        if (defaultQual != null) {
            unit = Units.Absolute;
            if (isUnitRelative(cp, c)) {
                double refSize = qRepository_.getReferenceSize(getScaleQual(h, defaultQual));
                h.min *= refSize;
                h.max *= refSize;
            }
        } else {
            unit = isUnitRelative(cp, c) ? Units.Relative : Units.Absolute;
        }
        return unit;
    }

    /**
     * Number units count as relative except for weighted-average constraints.
     */
    protected boolean isUnitRelative(ConstraintProperties cp, Constraint c) {
        return getUnit(cp) == Unit.PERCENT || (getUnit(cp) == Unit.NUMBER && !(c instanceof LimitWeightedAvgConstraint));
    }

    /**
     * The holder's own qualification unless it is null or empty.
     */
    protected String getQual(MinMaxHolder holder, String defaultQual) {
        return (holder.qual != null && !holder.qual.equals("")) ? holder.qual : defaultQual;
    }

    /**
     * scaleQual wins even when empty, and an empty result falls back to the default, so merged
     * scope-0 holders always scale with the default qualification.
     */
    protected String getScaleQual(MinMaxHolder holder, String defaultQual) {
        String qual = (holder.scaleQual != null) ? holder.scaleQual : holder.qual;
        return (qual != null && !qual.equals("")) ? qual : defaultQual;
    }

    /**
     * Read-only views of the risk models built during modelling.
     */
    Collection<RiskModel> getAUMRiskModels() {
        return Collections.unmodifiableCollection(aumRiskModels_);
    }

    Collection<RiskModel> getSelectedFactorRiskModels() {
        return Collections.unmodifiableCollection(selectedFactorRiskModels_);
    }

    Map<AssetSet, AssetSymbolSet> getWs2ApiInternalAssetSetMap() {
        return Collections.unmodifiableMap(ws2apiInternalSets_);
    }

    /**
     * Frees native objects and drops every reference. With releaseFolio the alpha uncertainty risk
     * models, the portfolio and the internal set values are released too; the repository and
     * registered objects are always released. The modeler cannot be used afterwards.
     */
    protected void destroy(boolean releaseFolio) {
        if (releaseFolio) {
            for (RiskModel rm : aumRiskModels_)
                rm.release();
        }
        aumRiskModels_ = null;
        if (folio_ != null) {
            if (releaseFolio)
                folio_.release();
            folio_ = null;
        }

        if (qRepository_ != null) {
            qRepository_.destroy();
            qRepository_ = null;
        }

        for (Object releasable : releaseMe_) {
            release(releasable);
        }
        releaseMe_.clear();
        releaseMe_ = null;

        if (releaseFolio && ws2apiInternalSets_ != null) {
            Collection<AssetSymbolSet> asSets = ws2apiInternalSets_.values();
            for (AssetSymbolSet asSet : asSets)
                asSet.release();
        }
        ws2apiInternalSets_ = null;
        asy2ExposureMap_ = null;

        accAssetGroup_ = null;
        accLongAssetGroup_ = null;
        accShortAssetGroup_ = null;
        robustMasterSet_ = null;
        compositeSet_ = null;
        noCompMasterSet_ = null;
        implicitGrandFatherBoundsConstraints_ = null;
        implicitLocalUnivConstraints_ = null;
        rb_ = null;
        solution_ = null;
        strategy_ = null;
        luAssetGroup_ = null;
        luAssetSet_ = null;
        initialHoldings_ = null;

        mapRiskTerms_ = null;
        ws2apiSets_ = null;
        compositeMap_ = null;
        ws_ = null;
        hierarchy_ = null;
        objectiveHierarchy_ = null;
        constraintValues_ = null;
        constraintCollection_ = null;
        cashAssetSet_ = null;

    }

    /**
     * Default trade info for multi-account generic market impact; returns null.
     */
    protected GenericMarketImpactObjective.AssetSetWeightPair[] getMultiAccountGenericTradeInfo(
            GenericMarketImpactTerm g) {
        return null;
    }

    /**
     * Budget constraint: total holdings over the qualification's master set, or over every
     * portfolio asset, between the bounds. With USE_BUDGET_VALUE a missing side takes the budget
     * size, so a minimum of 990,000 with a budget of 1,000,000 gives the range 990,000 to
     * 1,000,000. Without it a missing side is omitted.
     */
    protected Map<String, com.bravivex.portfolioprecision2.Constraint> modelBudgetConstraint(ConstraintProperties cp,
            MinMaxHolder holder, final String qual) {
        com.bravivex.portfolioprecision2.Constraint minConstraint = null;
        com.bravivex.portfolioprecision2.Constraint apicMax = null;
        com.bravivex.portfolioprecision2.Constraint maxSupConstraint = null;
        Map<String, com.bravivex.portfolioprecision2.Constraint> apic = new HashMap<>();
        boolean useBValue = getBoolValue(cp, ConstraintProperties.Property.USE_BUDGET_VALUE, false);
        double rhs = useBValue ? getBudgetSize() : 0.0;
        boolean hasMin = holder.hasMin;
        boolean hasMax = holder.hasMax;

        double rhsMin = hasMin ? holder.min : rhs;
        double rhsMax = hasMax ? holder.max : rhs;

        hasMin = useBValue || hasMin;
        hasMax = useBValue || hasMax;
        com.bravivex.portfolioprecision2.AssetSet as = null;
        if (qual != null)
            as = toAssetSet(getAssetSymbolSet(ws_.getWorkspace().getMasterSet(), qual));
        else
            as = folio_.getAssets();

        if (hasMin && hasMax) {
            if (Double.compare(rhsMin, rhsMax) == 0) {
                minConstraint = new SimpleConstraint(folio_, as, RelOp.Eq, rhsMax, Units.Absolute);
            } else {
                minConstraint = new SimpleRangeConstraint(folio_, as, rhsMin, rhsMax, Units.Absolute);
            }
            maxSupConstraint = minConstraint;
        } else {
            if (hasMin)
                minConstraint = new SimpleConstraint(folio_, as, RelOp.Geq, rhsMin, Units.Absolute);
            if (hasMax)
                apicMax = new SimpleConstraint(folio_, as, RelOp.Leq, rhsMax, Units.Absolute);
        }
        apic.put("apicMin", minConstraint);
        apic.put("apicMax", apicMax);
        apic.put("apicMaxSup", maxSupConstraint);
        return apic;
    }

    /**
     * Budget after transaction costs: without buy or sell attribute groups it is the plain budget.
     * Otherwise a generic constraint sums holdings plus buys weighted by the buy group and sells
     * weighted by the sell group. Unequal bounds give two separate constraints rather than a
     * range, and apicMaxSup then holds the minimum.
     */
    protected Map<String, com.bravivex.portfolioprecision2.Constraint> modelAfterTransactionCostBudgetConstraint(
            Constraint cons, MinMaxHolder holder, final String qual) {
        ConstraintProperties cp = cons.getProperties();

        com.bravivex.portfolioprecision2.Constraint apicMin = null;
        com.bravivex.portfolioprecision2.Constraint apicMax = null;
        com.bravivex.portfolioprecision2.Constraint apicMaxSup = null;
        Map<String, com.bravivex.portfolioprecision2.Constraint> apic = new HashMap<>();

        String bGpName = (String) cp.getProperty(ConstraintProperties.Property.BUY_ATTRIBUTE);
        String sGpName = (String) cp.getProperty(ConstraintProperties.Property.SELL_ATTRIBUTE);
        AssetGroup ag = null;
        ArrayList<TermEntry> termEntries = new ArrayList<>();
        Term assetTerm = null;

        if (bGpName == null && sGpName == null) {
            return modelBudgetConstraint(cp, holder, qual);
        }

        if (qual != null) {
            ag = this.toAssetGroup(getAssetSymbolGroup(ws_.getWorkspace().getMasterSet(), qual));
            assetTerm = new AssetTerm(folio_, ag, VariableType.Holding);
            termEntries.add(new TermEntry(assetTerm, 1.0));
        } else {
            com.bravivex.portfolioprecision2.AssetSet folioSet = folio_.getAssets();
            ag = new AssetGroup(folioSet);
            assetTerm = new AssetTerm(folio_, ag, VariableType.Holding);
            termEntries.add(new TermEntry(assetTerm, 1.0));
            this.addToRelease(ag);
        }

        if (bGpName != null) {
            ag = this.toAssetGroup(getAssetSymbolGroup(ws_.getGroup(bGpName), qual));
            assetTerm = new AssetTerm(folio_, ag, VariableType.Transaction, Side.Buy);
            termEntries.add(new TermEntry(assetTerm, 1.0));
        }
        if (sGpName != null) {
            ag = this.toAssetGroup(getAssetSymbolGroup(ws_.getGroup(sGpName), qual));
            assetTerm = new AssetTerm(folio_, ag, VariableType.Transaction, Side.Sell);
            termEntries.add(new TermEntry(assetTerm, 1.0));
        }

        boolean useBValue = getBoolValue(cp, ConstraintProperties.Property.USE_BUDGET_VALUE, false);
        double rhs = useBValue ? getBudgetSize() : 0.0;
        boolean hasMin = holder.hasMin;
        boolean hasMax = holder.hasMax;

        double rhsMin = hasMin ? holder.min : rhs;
        double rhsMax = hasMax ? holder.max : rhs;

        hasMin = useBValue || hasMin;
        hasMax = useBValue || hasMax;

        TermEntry[] terms = termEntries.toArray(new TermEntry[0]);
        if (hasMin && hasMax) {
            if (Double.compare(rhsMin, rhsMax) == 0) {
                apicMin = new com.bravivex.portfolioprecision2.GenericConstraint(folio_, terms, RelOp.Eq, rhsMax,
                        Units.Absolute);
            } else {
                apicMin = new com.bravivex.portfolioprecision2.GenericConstraint(folio_, terms, RelOp.Geq, rhsMin,
                        Units.Absolute);
                apicMax = new com.bravivex.portfolioprecision2.GenericConstraint(folio_, terms, RelOp.Leq, rhsMax,
                        Units.Absolute);
            }
            apicMaxSup = apicMin;
        } else {
            if (hasMin)
                apicMin = new com.bravivex.portfolioprecision2.GenericConstraint(folio_, terms, RelOp.Geq, rhsMin,
                        Units.Absolute);
            if (hasMax)
                apicMax = new com.bravivex.portfolioprecision2.GenericConstraint(folio_, terms, RelOp.Leq, rhsMax,
                        Units.Absolute);
        }
        apic.put("apicMin", apicMin);
        apic.put("apicMax", apicMax);
        apic.put("apicMaxSup", apicMaxSup);
        return apic;
    }
}
