package com.bravivex.portfolioprecision.optimization;
import com.bravivex.portfolioprecision.Unit;
import com.bravivex.portfolioprecision.optimization.constraints.ConstraintProperties;
import com.bravivex.portfolioprecision.optimization.constraints.GenericConstraint;
import com.bravivex.portfolioprecision.optimization.constraints.LimitAbsoluteExposureConstraint;
import com.bravivex.portfolioprecision.optimization.constraints.LimitAbsoluteHoldingConstraint;
import com.bravivex.portfolioprecision.optimization.constraints.LimitBuyConstraint;
import com.bravivex.portfolioprecision.optimization.constraints.LimitExposureConstraint;
import com.bravivex.portfolioprecision.optimization.constraints.LimitHoldingConstraint;
import com.bravivex.portfolioprecision.optimization.constraints.LimitLongExposureConstraint;
import com.bravivex.portfolioprecision.optimization.constraints.LimitLongHoldingConstraint;
import com.bravivex.portfolioprecision.optimization.constraints.LimitLongShortRatioConstraint;
import com.bravivex.portfolioprecision.optimization.constraints.LimitModelDeviationConstraint;
import com.bravivex.portfolioprecision.optimization.constraints.LimitRelativeMarginalContributionToRiskConstraint;
import com.bravivex.portfolioprecision.optimization.constraints.LimitSellConstraint;
import com.bravivex.portfolioprecision.optimization.constraints.LimitShortExposureConstraint;
import com.bravivex.portfolioprecision.optimization.constraints.LimitShortHoldingConstraint;
import com.bravivex.portfolioprecision.optimization.constraints.LimitShortSellConstraint;
import com.bravivex.portfolioprecision.optimization.constraints.LimitTotalRiskConstraint;
import com.bravivex.portfolioprecision.optimization.constraints.LimitTradeConstraint;
import com.bravivex.portfolioprecision.optimization.constraints.LimitTurnoverConstraint;
import com.bravivex.portfolioprecision.optimization.constraints.LimitWeightedAvgConstraint;
import com.bravivex.portfolioprecision.optimization.constraints.SelectionConstraint;
import com.bravivex.portfolioprecision2.ActiveRiskConstraint;
import com.bravivex.portfolioprecision2.AssetGroup;
import com.bravivex.portfolioprecision2.AssetSymbol;
import com.bravivex.portfolioprecision2.AssetSymbolGroup;
import com.bravivex.portfolioprecision2.Benchmark;
import com.bravivex.portfolioprecision2.BenchmarkDeviationConstraint;
import com.bravivex.portfolioprecision2.FactorExposureEntry;
import com.bravivex.portfolioprecision2.LongShortRatioConstraint;
import com.bravivex.portfolioprecision2.MaxBuyConstraint;
import com.bravivex.portfolioprecision2.MaxSellConstraint;
import com.bravivex.portfolioprecision2.MaxTurnoverConstraint;
import com.bravivex.portfolioprecision2.Portfolio;
import com.bravivex.portfolioprecision2.RMCARConstraint;
import com.bravivex.portfolioprecision2.RelOp;
import com.bravivex.portfolioprecision2.RobustConstraint;
import com.bravivex.portfolioprecision2.ShortSellConstraint;
import com.bravivex.portfolioprecision2.SimpleConstraint;
import com.bravivex.portfolioprecision2.SimpleRangeConstraint;
import com.bravivex.portfolioprecision2.SoftConstraint;
import com.bravivex.portfolioprecision2.Units;

import java.util.ArrayList;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

/**
 * Translates one selection constraint into solver constraints, adjusts them for grandfathering or
 * softness, then records, collects and names them.
 */
abstract class AbstractPortfolioModeler {
	protected static final Logger LOG = Logger
			.getLogger(AbstractPortfolioModeler.class);

	protected RebalancingBase rb_;
	protected Portfolio folio_;
	protected AssetGroup initialHoldings_;
	protected QualificationRepository qRepository_;
	protected ArrayList<ConstraintValue> constraintValues_;

	protected void addGroupConstraint(SelectionConstraint c, MinMaxHolder h,
			String qual) {
		
		// The value is recorded before modeling, so it stays in the list even when no solver
		// constraint is built.
		constraintValues_.add(h.cvalue);

		ConstraintProperties cp = c.getProperties();
		AssetSymbolGroup symbolGroup = (AssetSymbolGroup) h.getGroup();
		AssetGroup assetGroup = toAssetGroup(symbolGroup);
		Units unit = getUnits(cp, h, qual, c);
		String bstr = (String) cp
				.getProperty(ConstraintProperties.Property.BENCHMARK);
		Benchmark bmark = bstr == null ? null : getBenchmark(bstr,
				getScaleQual(h, qual));

		com.bravivex.portfolioprecision2.Constraint apicMin = null, apicMax = null;
		com.bravivex.portfolioprecision2.Constraint apicMaxSup = null;

		boolean doGrandFatherBnds = hasGrandFatherBnds(cp);

		// Share bounds become dollar bounds only for a single asset at asset scope. For example, a
		// max of 200 shares at price 25 becomes 5000. This scales h in place, so running it twice
		// on the same holder would scale twice.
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
			// A price of zero or below cannot convert shares, so it stops the whole constraint
			// instead of producing zero bounds.
			if (price <= 0.) {
				throw new IllegalArgumentException("Can't find price of Asset "
						+ ae.symbol.getID());
			}

			h.min *= price;
			h.max *= price;
			h.maxV *= price;
		}

		// The exposure and holding modelers always receive an array, empty when the holder has no
		// factor exposure entries.
		FactorExposureEntry[] f_e_entries = h.F_E_Entries == null ? new FactorExposureEntry[0]
				: h.F_E_Entries;

		// Types are tested in this order and only the first match is modeled. A subclass listed
		// after its parent would never reach its own branch.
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

			// Turnover, model deviation, buy, sell and short-sell limits use only the upper bound.
			// A minimum on them is ignored.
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
			// The long/short ratio is built without a unit. The minimum and maximum become two
			// separate constraints.
			if (h.hasMax) {
				apicMax = new LongShortRatioConstraint(folio_, assetGroup,
						RelOp.Leq, h.max);
			}
			if (h.hasMin) {
				apicMin = new LongShortRatioConstraint(folio_, assetGroup,
						RelOp.Geq, h.min);
			}
		} else {
			// An unknown type is only logged, so both bounds stay null and the "Didn't apply"
			// message below also fires.
			LOG.fatal("Unknown Constraint " + c);
		}

		// Grandfathering widens each bound just enough that the initial holdings still satisfy it.
		// For example, a max of 0.05 with an initial value of 0.07 becomes 0.07. A min of 0.02
		// with an initial value of 0.01 becomes 0.01. Bounds the initial holdings already meet are
		// unchanged.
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
			// A range constraint is carried in apicMin, and either end may move.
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
			// For generic constraints the minimum slot only lowers its rhs, while the maximum slot
			// below only raises it.
			if (apicMin instanceof com.bravivex.portfolioprecision2.GenericConstraint) {
				com.bravivex.portfolioprecision2.GenericConstraint scmin = (com.bravivex.portfolioprecision2.GenericConstraint) apicMin;
				double ch = scmin.evaluateLhs(initialHoldings_);
				double rhs = scmin.getRhs();
				if (ch < rhs) {
					scmin.setRhs(ch);
				}
			}

			// Deviation, active risk and RMCAR limits are upper bounds only, so only their rhs can
			// rise.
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

		// Soft settings are skipped for grandfathered constraints, which have already been
		// loosened to fit the initial holdings.
		if(!doGrandFatherBnds && (apicMin instanceof SoftConstraint)) setSoftConstraint((SoftConstraint)apicMin, h);
		if(!doGrandFatherBnds && (apicMax instanceof SoftConstraint)) setSoftConstraint((SoftConstraint)apicMax, h);

		if (apicMin == null && apicMax == null) {
			LOG.fatal("Didn't apply Constraint" + c);

		}
		// apicMaxSup is stored only when there is no apicMax. It is never collected, added to the
		// hierarchy or named here.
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
	 * The name is the identity, with "_qual" added when the qualifier is not blank. An empty
	 * identity leaves the name untouched.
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
	 * Scope level 0 is asset scope. Other scopes add the entry identity, so identity "C1", entry
	 * "Tech" and qualifier "Q" give "C1_Tech_Q".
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
	 * A qualification that getQual does not support is treated as none, so the objective is named
	 * by its identity alone.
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
}
