package com.bravivex.portfolioprecision.optimization;

import com.bravivex.portfolioprecision.Account;
import com.bravivex.portfolioprecision.AccountGroup;
import com.bravivex.portfolioprecision.AssetSet;
import com.bravivex.portfolioprecision.AssetValue;
import com.bravivex.portfolioprecision.Group;
import com.bravivex.portfolioprecision.Holdings;
import com.bravivex.portfolioprecision.ReferencedElement;
import com.bravivex.portfolioprecision.SubElement;
import com.bravivex.portfolioprecision.Workspace;
import com.bravivex.portfolioprecision.optimization.constraints.ConstraintTerm;
import com.bravivex.portfolioprecision.optimization.constraints.GenericConstraint;
import com.bravivex.portfolioprecision.optimization.objectives.RobustTerm;
import com.bravivex.portfolioprecision.optimization.objectives.VarianceTerm;
import com.bravivex.portfolioprecision2.Asset;
import com.bravivex.portfolioprecision2.AssetGroup;
import com.bravivex.portfolioprecision2.AssetSymbol;
import com.bravivex.portfolioprecision2.AssetSymbolGroup;
import com.bravivex.portfolioprecision2.AssetSymbolSet;
import com.bravivex.portfolioprecision2.Benchmark;
import com.bravivex.portfolioprecision2.Environment;
import com.bravivex.portfolioprecision2.FactorRiskModel;
import com.bravivex.portfolioprecision2.Portfolio;
import com.bravivex.portfolioprecision2.RelOp;
import com.bravivex.portfolioprecision2.RiskModel;
import com.bravivex.portfolioprecision2.RiskTerm;
import com.bravivex.portfolioprecision2.SimpleConstraint;
import com.bravivex.portfolioprecision2.Units;
import com.bravivex.portfolioprecision2.VariableType;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.stream.Collectors;
import org.apache.log4j.Logger;

abstract class AbstractPortfolioModeler {
	protected static final Logger LOG = Logger.getLogger(AbstractPortfolioModeler.class);

	protected RebalancingBase rb_;
	protected Strategy strategy_;
	protected Workspace ws_;
	protected Portfolio folio_;

	protected AssetGroup initialHoldings_;

	protected AssetSymbolGroup accAssetGroup_;
	protected AssetSymbolGroup accLongAssetGroup_;
	protected AssetSymbolGroup accShortAssetGroup_;
	protected AssetSymbolGroup luAssetGroup_;
	protected AssetSymbolSet luAssetSet_;
	protected AssetSymbolSet cashAssetSet_;
	protected AssetSymbolGroup luMinusAccountAssetGroup_;
	protected AssetSymbolSet luMinusAccountAssetSet_;
	protected AssetSymbolSet robustMasterSet_;

	protected Map<AssetSet, AssetSymbolSet> ws2apiSets_;
	protected Map<AssetSet, AssetSymbolSet> ws2apiInternalSets_;
	protected Map<AssetSymbol, AssetGroup> asy2ExposureMap_;

	protected QualificationRepository qRepository_;

	protected com.bravivex.portfolioprecision2.ConstraintHierarchy hierarchy_;
	protected com.bravivex.portfolioprecision2.ObjectiveHierarchy objectiveHierarchy_;

	private Map<FactorRiskModel, RiskTerm> mapRiskTerms_;
	private Set<Object> releaseMe_;

	protected HashSet<RiskModel> aumRiskModels_;
	private HashSet<RiskModel> selectedFactorRiskModels_;

	private Map<Asset, AssetSymbolGroup> compositeMap_;

	private RebalancingSolution solution_;

	protected AssetSymbolGroup masterMinusAccountAssetGroup_;
	protected AssetSymbolSet masterMinusAccountAssetSet_;

	protected com.bravivex.portfolioprecision2.AssetSet compositeSet_;
	private com.bravivex.portfolioprecision2.AssetSet noCompMasterSet_;

	protected int hierarchyLevel_;

	protected int ohLevel_;
	protected double ohTol_;
	protected int ohUnit_;

	protected boolean addObj_;

	protected ArrayList<ConstraintValue> constraintValues_;
	protected ArrayList<com.bravivex.portfolioprecision2.Constraint> constraintCollection_;

	protected ArrayList<com.bravivex.portfolioprecision2.Constraint> implicitLocalUnivConstraints_;
	protected ArrayList<com.bravivex.portfolioprecision2.Constraint> implicitGrandFatherBoundsConstraints_;

	protected static final int STRATEGY_CON = -1;
	protected static final int ACCOUNT_CON = 1;
	protected static final int ACCOUNTGROUP_CON = 2;
	
	protected Environment env;

	protected AbstractPortfolioModeler(RebalancingBase rb, Strategy strat, RebalancingSolution solution) {
		rb_ = rb;
		strategy_ = strat;
		solution_ = solution;
		// Null marks the portfolio as not yet built, so the first getPortfolio call builds it.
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

	Portfolio getPortfolio() {
		// The portfolio is built once. Later calls return it without touching the environment
		// again, so a change to rb_ after the first call has no effect.
		if (folio_ != null) { return folio_; }

		env = RebalancingBase.getEnvironment(rb_);

		env.setDoubleParameter(5, rb_.getRightHandSideTolerance());
		env.setDoubleParameter(7, rb_.getScaleFactor());

		env.setDoubleParameter(1, rb_.getRunTimeMin());
		env.setDoubleParameter(0, rb_.getRunTimeMax());

		// getCardinalityBranch() must not be null. For any other branch, integer parameter 1 keeps
		// its environment default.
		if (rb_.getCardinalityBranch().equals("MAX_POSITION") || rb_.getCardinalityBranch().equals(RebalancingBase.ALTERNATE)) {
			env.setIntParameter(1, 1);
		}

		// risk approximation level goes into integer parameter 0
		RebalancingBase.RiskApproximation rbRa = rb_.getRiskApproximation();
		// NONE maps to 0, SIMPLE to 1 and BTN to 2. Any other value leaves the parameter
		// unchanged.
		if (rbRa == RebalancingBase.RiskApproximation.NONE) {
			env.setIntParameter(0, 0);
		} else if (rbRa == RebalancingBase.RiskApproximation.BTN) {
			env.setIntParameter(0, 2);
		} else if (rbRa == RebalancingBase.RiskApproximation.SIMPLE) {
			env.setIntParameter(0, 1);
		}

		// setupFolio must assign folio_. Otherwise this method returns null and the next call
		// rebuilds the portfolio.
		setupFolio(env);

		// The lists passed here are the ones addNotInLUConstraint fills while setupFolio runs.
		solution_.setImplicitConstraintList("GRANDFATHER_BOUNDS", implicitGrandFatherBoundsConstraints_);
		solution_.setImplicitConstraintList("LOCAL_UNIVERSE", implicitLocalUnivConstraints_);

		return folio_;
	}

	
	protected abstract void setupFolio(Environment env);

	protected abstract Asset getApiAsset(com.bravivex.portfolioprecision.Asset asset, String qual, boolean gen);

	protected abstract void generateBenchmarks(Set<Group> grps);

	protected abstract void generateBenchmarksFromAccountAssetSets(Set<AssetSet> aset);

	protected abstract AssetSymbolGroup getAssetSymbolGroup(Group g, String qual);

	protected abstract AssetSymbolGroup getAssetSymbolGroup(AssetSet s, String qual);

	protected abstract AssetSymbolSet getAssetSymbolSet(AssetSet s, String qual);

	protected abstract Benchmark getBenchmark(String portQual, String benchQual);

	protected abstract double getBudgetSize();

	protected abstract AssetSymbol getApiAssetSymbol(com.bravivex.portfolioprecision.Asset a, String qual);

	void addNonTaxableHoldings(Holdings h, String qual, boolean multi) {
		addNonTaxableHoldings(h, qual, multi, false);
	}

	void addNonTaxableHoldings(Holdings h, String qual, boolean multi, boolean multiperiod) {
		Group prices = rb_.getPriceGroup();
		AssetSymbolSet accAssetSet = new AssetSymbolSet();
		AssetSymbolSet accLongAssetSet = new AssetSymbolSet();
		AssetSymbolSet accShortAssetSet = new AssetSymbolSet();

		// In multi mode the account groups are left as they are. Only the per-qualifier sets are
		// kept, in the repository.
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

			if (multiperiod) {
				qRepository_.putPrefDefAsset(av.getAsset(), qual, a);
			}

			double price = prices.getComposition(av.getAsset());
			// A price of zero or below counts as not found and aborts the whole build.
			if (price <= 0.0) {
				String msg = ("Can't find price of Asset " + av.getAsset().getIdentity());
				LOG.fatal(msg); throw new IllegalArgumentException(msg);
			}

			// Initial holdings are stored as a value, quantity times price: 100 units at 25.0 give
			// 2500.0.
			a.setInitialHoldings(av.getValue() * price);
			if (bDebug) { LOG.debug("Asset " + a.getID() + " in portfolio with initial holdings of $" + a.getInitialHoldings()); }

			if (!multi) {
				accAssetGroup_.put(a.getAssetSymbol(), 1.0);
			}
			accAssetSet.add(a.getAssetSymbol());

			// A zero quantity is treated as long.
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

		// ws2apiSets_, ws2apiInternalSets_ and qRepository_ are not created by this class and must
		// be set before this call. Both maps receive the same set instances.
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

	
		if (multi) {
			aggregateLUAssetSet = new AssetSymbolSet();
		} else {
			preLuSet = folio_.getAssets();
			luMinusAccountAssetSet_ = new AssetSymbolSet();
			luMinusAccountAssetGroup_ = new AssetSymbolGroup();
			addToRelease(luMinusAccountAssetGroup_);
		}

		boolean bDebug = LOG.isDebugEnabled();

		// A single account uses only the empty qualifier. Multi mode repeats every local-universe
		// asset once per qualifier.
		String[] quals = {""};
		if (multi) {
			quals = qRepository_.getAllQuals();
		}

		for (com.bravivex.portfolioprecision.Asset la : luSet) {
			for (int i = 0; i < quals.length; i++) {
				Asset a = getApiAsset(la, quals[i], true);
				// The aggregate set holds only the unqualified symbols, while luAssetSet_ holds
				// every qualifier.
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
				if ((!multi) && (!accAssetGroup_.contains(a.getAssetSymbol()))) {
					luMinusAccountAssetSet_.add(a.getAssetSymbol());
					luMinusAccountAssetGroup_.put(a.getAssetSymbol(), 1.0);
				}

				if (folioSet.contains(la)) {
					if (bDebug) { LOG.debug("Asset " + a.getID() + " in portfolio with initial holdings of $" + a.getInitialHoldings()); }
				}

				// The price check runs after the asset has been added to the sets, so a failure
				// leaves them partly filled.
				double price = prices.getComposition(la);
				if (price <= 0.0) {
					String msg = ("Can't find price of Asset " + la.getIdentity());
					LOG.fatal(msg); throw new IllegalArgumentException(msg);
				}
			}
		}

		robustMasterSet_.addAll(luAssetSet_);

		if (multi) {
			qRepository_.putPrefDefAssetSet(ws_.getLocalUniverseSet(), "", aggregateLUAssetSet);
			for (com.bravivex.portfolioprecision.Asset fa : folioSet) {
				if (!luSet.contains(fa)) {
					// Portfolio assets outside the universe are looked up under the empty
					// qualifier with gen set to false.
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

			// Portfolio assets whose symbol is not in the local universe get either grandfather
			// bounds or a zero-holding constraint.
			for (Asset a : preLuSet) {   //folio assets
				if (!luAssetSet_.contains(a.getAssetSymbol())) {
					addNotInLUConstraint(a);
					if (bDebug) { LOG.debug("Removed Asset " + a.getID() + " from local universe with grandfathering " + strategy_.isAllowGrandfathering()); }
				}
			}
		}
	}

	/**
	 * cashAssetSet_ must already exist, so addLocalUniverse runs first. Cash found in the local
	 * universe is already in it.
	 */
	protected void addCashAssets(Set<String> quals) {
		Set<com.bravivex.portfolioprecision.Asset> holdingAssets = Sets.newLinkedHashSet();
		// Cash is gathered from every account and account group. A single rebalancing uses only
		// its own account.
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
			// With no qualifiers the asset's own symbol is used. Otherwise the qualified symbol is
			// fetched for each qualifier. Null symbols are skipped in both cases.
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
			folio_.addCashAssets(cashAssetSet_);
		}
	}

	protected void addNotInLUConstraint(Asset a) {
		String grandfatherbasename = "GRANDFATHER_BOUNDS_";
		String lubasename = "LOCAL_UNIVERSE_";
		double initHoldings = a.getInitialHoldings();
		if ((strategy_.isAllowGrandfathering()) && (initHoldings != 0.0)) {
			// Only grandfathered assets join the robust master set here, on top of the local
			// universe already added to it.
			robustMasterSet_.add(a.getAssetSymbol());
			SimpleConstraint sc1 = null, sc2 = null;  //double sided constraint sc1 is either sign sc2 is other sign.
			if (initHoldings < 0) {  // if person has a short position
				sc1 = new SimpleConstraint(folio_, a, RelOp.Leq, 0, Units.Absolute, VariableType.Holding); //less than 0 short
				// Grandfathered positions may only shrink toward zero. A long of 5000 gives 0 <=
				// holding <= 5000, and a short of -3000 gives -3000 <= holding <= 0, so the side
				// never flips and the size never grows. Both bounds share one name.
				sc2 = new SimpleConstraint(folio_, a, RelOp.Geq, initHoldings, Units.Absolute, VariableType.Holding); //greater than initial holding
			} else {  // if person has a long position
				sc1 = new SimpleConstraint(folio_, a, RelOp.Geq, 0, Units.Absolute, VariableType.Holding); //greater than 0
				sc2 = new SimpleConstraint(folio_, a, RelOp.Leq, initHoldings, Units.Absolute, VariableType.Holding); // less than the initial holding
			}
			implicitGrandFatherBoundsConstraints_.add(sc1);
			implicitGrandFatherBoundsConstraints_.add(sc2);

			sc1.setName(grandfatherbasename + a.getID());
			sc2.setName(grandfatherbasename + a.getID());
		} else {
			SimpleConstraint sc = new SimpleConstraint(folio_, a, RelOp.Eq, 0, Units.Absolute, VariableType.Holding); //don't buy a security not in the local universe.
			implicitLocalUnivConstraints_.add(sc);
			sc.setName(lubasename + a.getID());
		}
	}
	/**
	 * Benchmarks are collected from objective terms, compliance constraints, strategy constraints,
	 * generic constraint terms and the rebalancing itself. The linked set keeps first-seen order
	 * and drops repeats.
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

		ArrayList<Constraint> genList = new ArrayList<Constraint>();
		// Compliance constraints are skipped entirely when the strategy ignores compliance.
		// Strategy constraints below are always read.
		if (!strategy_.isIgnoreCompliance()) {
			for (Account acc : accounts) {
				if (acc instanceof ComplianceAccount) {
					// Every sub-element must be a Constraint, or the cast fails.
					for (SubElement se : ((ComplianceAccount) acc).getConstraintSubElementSet().getSubElements()) {
						processConstraintForBuildBenchmarks((Constraint) se, bgroups, genList);
					}
				}
			}
			if (multi) {
				// In multi mode rb_ must be a MultiRebalancing.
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
			// genList must contain only GenericConstraint entries for this cast.
			GenericConstraint gc = (GenericConstraint) genList.get(i);
			for (ConstraintTerm ct : gc.getConstraintTerms()) {
				if (ct.getBenchmark() != null) {
					bgroups.add(ct.getBenchmark());
				}
			}
		}

		// The benchmark added is the workspace's rebalancing benchmark element, not the value
		// tested.
		if (rb_.getBenchmark() != null) {
			bgroups.add(ws_.getRebalancingBenchmark());
		}

		// Group benchmarks go to generateBenchmarks in every mode.
		generateBenchmarks(Sets.newLinkedHashSet(Iterables.filter(bgroups, Group.class)));

		// Asset-set benchmarks are generated only for a single account. In multi mode they are
		// dropped.
		if (!multi) {
			generateBenchmarksFromAccountAssetSets(Sets.newLinkedHashSet(Iterables.filter(bgroups, AssetSet.class)));
	}
	}

}
