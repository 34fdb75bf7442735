/*
 * Computes the figures a portfolio report shows for one account: per-asset values and ratios,
 * benchmark-relative (active) values, risk contributions from a risk model, implied alpha and
 * beta, value at risk, tax gains and losses, and text-group lookups. Subclasses supply the inputs
 * through the abstract getters (holdings, price group, benchmark, risk model, account, date,
 * workspace, reference and benchmark sizes). This base class turns them into calls on a lazily
 * built Analytics object. Costly per-asset results are computed once for the whole asset
 * collection and kept in private maps or tables that are filled but never reset here, so an
 * instance serves one fixed set of inputs. Most public getters catch any exception, log it and
 * return NaN, or 0 or false for counts and flags, so one bad figure does not stop a report.
 */
package com.bravivex.portfolioprecision.job.reports.contentcalculator;

import com.bravivex.portfolioprecision.Account;
import com.bravivex.portfolioprecision.Analytics;
import com.bravivex.portfolioprecision.Asset;
import com.bravivex.portfolioprecision.AssetMap;
import com.bravivex.portfolioprecision.AssetValue;
import com.bravivex.portfolioprecision.CompositeAsset;
import com.bravivex.portfolioprecision.FactorRiskModel;
import com.bravivex.portfolioprecision.Group;
import com.bravivex.portfolioprecision.HoldingLot;
import com.bravivex.portfolioprecision.Holdings;
import com.bravivex.portfolioprecision.ITextGroup;
import com.bravivex.portfolioprecision.Metagroup;
import com.bravivex.portfolioprecision.RiskModel;
import com.bravivex.portfolioprecision.RiskUncertaintyModel;
import com.bravivex.portfolioprecision.RiskfactorGroup;
import com.bravivex.portfolioprecision.ScalableGroup;
import com.bravivex.portfolioprecision.SimpleGroup;
import com.bravivex.portfolioprecision.TaxCode;
import com.bravivex.portfolioprecision.TaxCode.TaxGainLossInfo;
import com.bravivex.portfolioprecision.Unit;
import com.bravivex.portfolioprecision.Workspace;
import com.bravivex.portfolioprecision.job.reports.NameValueMap;
import com.bravivex.portfolioprecision.job.reports.assetcollectors.AssetCollectorUtils;
import com.bravivex.portfolioprecision.job.reports.utils.AssetGroupExposureCalculator;
import com.bravivex.utilities.collections.CustomTable;
import com.google.common.collect.Iterables;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

import org.apache.log4j.Logger;

@SuppressFBWarnings
public abstract class ContentCalculator {

	// Parameters
	private Double riskAversion_ = 1.5d;
	/**
	 * Read as a percentage: getRiskUncertaintyModel divides it by 100 and squares it, so the
	 * default 40 becomes an extra factor variance of 0.16.
	 */
	private Double alphaFactor_ = 40.0d;// in percent
	/**
	 * Passed unchanged to computeValueAtRisk by both getActiveValueAtRisk and getReturnAtRisk.
	 */
	private Double probabilityLevel_ = 0.05d;// 5%

	// cached elements
	private Group beta_;
	/**
	 * Maps asset identity to benchmark value in currency. It stays null when there is no benchmark
	 * or the benchmark unit is unsupported, so each lookup then tries to build it again.
	 */
	private NameValueMap benchMap_;
	/**
	 * Marginal contribution to total risk per asset, filled by the first getMCTR call whose inputs
	 * are all present; assets missing from it read as 0.
	 */
	private Map<Asset, Double> mctrs_;
	private Map<Asset, Double> mcars_;
	private Map<Asset, Double> impliedBetaMap_;
	/**
	 * Protected, so a subclass may preset it; getAlphaFactorExposure only computes it while it is
	 * null.
	 */
	protected Map<Asset, Double> alphaValueMap_;
	/**
	 * Restricts the analytics calls and the composite look-through to these assets; the
	 * four-argument constructor leaves it null.
	 */
	private Collection<Asset> assets_;
	protected Analytics analytics_;
	/**
	 * Cached by getTotalRisk only after a successful computation; a failure leaves it null so the
	 * next call tries again.
	 */
	private Double totalRisk;
	private Double totalActiveRisk;

	/**
	 * Used only by getAssetSymbol; when null, assets are shown by their identity.
	 */
	private AssetMap idAssetMap_;

	// for decomposing risk
	private Map<Asset, Double> mcfrs_; // marginal factor risk
	private Map<Asset, Double> mcafrs_;
	private Map<Asset, Double> percentfr_;
	private Map<Asset, Double> percentactivefrs_;
	private Map<Asset, Double> mcsrs_; // marginal specific risk
	private Map<Asset, Double> mcasrs_;
	private Map<Asset, Double> percentsr_;
	private Map<Asset, Double> percentactivesrs_;

	// logger
	private static final Logger LOG = Logger.getLogger(ContentCalculator.class);
	private AssetGroupExposureCalculator assetExpCalc_;
	/**
	 * Risk-model identity plus a dot, fixed at first use; a later change of risk model is not
	 * reflected here.
	 */
	private String riskFactorGroupPrefix_;
	/**
	 * Row key is the factor name and column key the asset; each row is filled the first time that
	 * factor is requested.
	 */
	private CustomTable<String, Asset, Double> factorMCTR;
	private CustomTable<String, Asset, Double> factorMCAR;
	private CustomTable<String, Asset, Double> factorRiskRatio;
	private CustomTable<String, Asset, Double> factorActiveRiskRatio;
	/**
	 * Results for accounts whose assets are all composites, keyed by composite asset; see
	 * getAccountGroup.
	 */
	private Map<Asset, Double> fundOfFundsMCAR;
	private Map<Asset, Double> fundOfFundsActiveRiskRatio;

	/**
	 * Alpha factor and probability level keep their field defaults here; a null risk aversion
	 * falls back to 1.5.
	 */
	public ContentCalculator(Collection<Asset> assets, Double riskAversion, AssetMap idAssetMap) {
		
		assets_ = assets;
		
		if (riskAversion == null)
			riskAversion_ = 1.5d;
		else
			riskAversion_ = riskAversion;
		
		idAssetMap_ = idAssetMap;
	}
	
	/**
	 * Passes a null asset collection, so the analytics calls receive null assets and
	 * getAccountGroup returns null, which makes both fund-of-funds getters return NaN.
	 */
	public ContentCalculator(Double riskAversion, Double alphaFactor, Double probabilityLevel, AssetMap idAssetMap) {

		this(null, riskAversion, alphaFactor, probabilityLevel, idAssetMap);
	}

	/**
	 * Limits the analytics calls to the asset collection, like the three-argument constructor. A
	 * null alpha factor or probability level keeps the defaults of 40 percent and 0.05.
	 */
	public ContentCalculator(Collection<Asset> assets, Double riskAversion, Double alphaFactor, Double probabilityLevel, AssetMap idAssetMap) {

		this(assets, riskAversion, idAssetMap);

		if (alphaFactor != null)
			alphaFactor_ = alphaFactor;
		
		if (probabilityLevel != null)
			probabilityLevel_ = probabilityLevel;
	}

	public Double getAlphaFactor() {
		return alphaFactor_;
	}
	
	public Double getProbabilityLevel() {
		return probabilityLevel_;
	}
	
	/**
	 * May return null; getAlpha then gives 0, and getExpReturn and getTransferCoefficient give
	 * NaN.
	 */
	abstract protected Group getAlphaGroup();

	public Group getBetaGroup() {
		return beta_;
	}

	public void setBetaGroup(Group beta) {
		beta_ = beta;
	}

	abstract public Group getPriceGroup();

	abstract public Group getBenchmark();

	abstract public RiskModel getRiskmodel();

	abstract public Account getAccount();

	abstract protected Date getDate();

	private boolean isScalableBenchmark() {
		return (getBenchmark() instanceof ScalableGroup);
	}

	/**
	 * Reads the asset's composition in the alpha group, or 0.0 when there is no alpha group.
	 */
	public Double getAlpha(Asset asset) {
		try {
			return getAlphaGroup() != null ? getAlphaGroup().getComposition(asset) : 0.0;
		} catch (Exception e) {
			LOG.error("An error ocurred during the calculation, NaN is returned", e);
			return Double.NaN;
		}
	}

	/**
	 * Looks up the exposure of the asset to the group with the beta group's identity through
	 * getExposure(Asset, String). When no beta group is set, the null dereference is caught and
	 * NaN is returned.
	 */
	public Double getBeta(Asset asset) {
		try {
			return getExposure(asset, getBetaGroup().getIdentity());
		} catch (Exception e) {
			LOG.error("An error ocurred during the calculation, NaN is returned", e);
			return Double.NaN;
		}
	}

	public Double getPrice(Asset asset) {
		try {
			if (getPriceGroup() == null)
				return Double.NaN;

			return getPriceGroup().getComposition(asset);
		} catch (Exception e) {
			LOG.error("An error ocurred during the calculation, NaN is returned", e);
			return Double.NaN;
		}
	}

	public Double getShares(Asset asset) {
		try {
			return getHoldings().getShares(asset);
		} catch (Exception e) {
			LOG.error("An error ocurred during the calculation, NaN is returned", e);
			return Double.NaN;
		}
	}

	abstract public Holdings getHoldings();

	/**
	 * Not guarded: when either side fails it is already NaN, so the product is NaN. Example: 100
	 * shares at 25.0 gives 2500.
	 */
	public Double getValue(Asset asset) {
		return getPrice(asset) * getShares(asset);
	}

	/**
	 * Return the holding value as percent of AUM
	 *
	 * @param asset Asset
	 * @return holding value as percent of AUM
	 */
	public Double getValueRatio(Asset asset) {
		// Example: a value of 2500 against a reference size of 100000 gives 0.025.
		try {
			return getValue(asset) / getReferenceSize();
		} catch (Exception e) {
			LOG.error("An error ocurred during the calculation, NaN is returned", e);
			return Double.NaN;
		}
	}

	/**
	 * @return Total Holdings Value
	 */
	abstract public Double getReferenceSize();

	abstract public Double getBenchmarkSize();

	/**
	 * Returns false when the account is missing or the call throws, so the long and short getters
	 * then treat the account as long-only.
	 */
	public boolean isShort() {
		try {
			return getAccount().isShort();
		} catch (Exception e) {
			LOG.error("An error ocurred during the calculation, NaN is returned", e);
			return false;
		}
	}

	/**
	 * Portfolio value minus benchmark value for the asset; NaN without a benchmark.
	 */
	public Double getActiveValue(Asset asset) {
		try {
			if (getBenchmark() != null) {
				return getValue(asset) - getBenchmarkValue(asset);
			} else {
				return Double.NaN;
			}
		} catch (Exception e) {
			LOG.error("An error ocurred during the calculation, NaN is returned", e);
			return Double.NaN;
		}
	}

	public Double getBenchmarkValue(Asset asset) {
		try {
			if (getBenchmark() != null) {
				return getBenchmarkValue(asset, this.getBenchmarkSize());
			} else {
				return Double.NaN;
			}
		} catch (Exception e) {
			LOG.error("An error ocurred during the calculation, NaN is returned", e);
			return Double.NaN;
		}
	}

	/**
	 * For a scalable benchmark the stored value is a weight, rescaled as reference times value
	 * over the sum of all values. Example: weight 2 out of a sum of 50 with reference 100000 gives
	 * 4000. Other benchmarks already hold currency values, which are returned as they are. A null
	 * benchmark map is dereferenced here, caught, and gives NaN.
	 */
	public Double getBenchmarkValue(Asset asset, Double reference) {
		try {
			Double value = getBenchamarkValueMap().getValue(asset.getIdentity());
			if (isScalableBenchmark()) { // if benchmark is scalable
				// Reads benchMap_ directly; the call on the line above has just filled it.
				value = reference * value / benchMap_.getSum();
			}
			return value;
		} catch (Exception e) {
			LOG.error("An error ocurred during the calculation, NaN is returned", e);
			return Double.NaN;
		}
	}

	public Double getActiveValueRatio(Asset asset) {
		try {
			if (getBenchmark() != null) {
				return getValueRatio(asset) - getBenchmarkValueRatio(asset);
			} else
				return Double.NaN;
		} catch (Exception e) {
			LOG.error("An error ocurred during the calculation, NaN is returned", e);
			return Double.NaN;
		}
	}

	/**
	 * Divides by the portfolio reference size, not the benchmark size, so this ratio is on the
	 * same scale as getValueRatio and can be subtracted from it.
	 */
	public Double getBenchmarkValueRatio(Asset asset) {
		try {
			if (getBenchmark() != null) {
				return getBenchmarkValue(asset) / this.getReferenceSize();
			} else
				return Double.NaN;
		} catch (Exception e) {
			LOG.error("An error ocurred during the calculation, NaN is returned", e);
			return Double.NaN;
		}
	}

	/**
	 * Builds the benchmark's identity-to-currency map. It returns null for no benchmark, and for a
	 * non-scalable benchmark whose unit is neither currency nor shares.
	 */
	private static NameValueMap createNameValueMap(Group benchmark, Group priceGroup) {
		NameValueMap nvmap = new NameValueMap();

		if (benchmark == null)
			return null;

		// Value-weighted or Share based benchmark
		if (!(benchmark instanceof ScalableGroup) && benchmark.getUnit() != Unit.CURRENCY
				&& benchmark.getUnit() != Unit.SHARES)
			return null;

		// Share-based benchmarks are priced through the price group. Example: 200 shares at a
		// price of 10 are stored as 2000.
		boolean inShares = benchmark.getUnit() == Unit.SHARES;

		for (AssetValue av : benchmark) {
			Double value = av.getValue();

			if (inShares) {
				value = value * priceGroup.getComposition(av.getAsset());
			}
			nvmap.addValue(av.getAsset().getIdentity(), new Double(value));
		}
		return nvmap;

	}

	/**
	 * Computes the MCTR of every asset in one analytics call and caches the result. When the risk
	 * model, holdings or price group is missing it returns 0 without caching, so a later call with
	 * full inputs still computes.
	 */
	public Double getMCTR(Asset asset) {
		try {
			if (mctrs_ == null) {
				if (getRiskmodel() == null || getHoldings() == null || getPriceGroup() == null)
					return 0d;

				Set<AssetValue> mc = getAnalytics().computeMCTR(getRiskmodel(), getHoldings(), assets_);
				mctrs_ = Analytics.convertToMap(mc);
			}
			Double d = mctrs_.get(asset);
			return d == null ? 0d : d.doubleValue();
		} catch (Exception e) {
			LOG.error("An error ocurred during the calculation, NaN is returned", e);
			return Double.NaN;
		}
	}

	/**
	 * Unlike getMCTR, this has no catch, so analytics exceptions reach the caller. A non-factor
	 * risk model gives 0.
	 */
	public double getMCFR(Asset asset) {
		if (mcfrs_ == null) {
			if (getRiskmodel() == null || getHoldings() == null || getPriceGroup() == null)
				return 0d;

			if (!isFactorRiskModel())
				return 0d;

			Set<AssetValue> mc = getAnalytics().computeMarginalContributionToFactorRisk((FactorRiskModel) getRiskmodel(),
					getHoldings(), assets_);
			mcfrs_ = Analytics.convertToMap(mc);
		}
		Double d = mcfrs_.get(asset);
		return d == null ? 0d : d.doubleValue();
	}

	/**
	 * Same pattern as getMCFR, for the specific part of the risk; no catch, and 0 for a non-factor
	 * model.
	 */
	public double getMCSR(Asset asset) {
		if (mcsrs_ == null) {
			if (getRiskmodel() == null || getHoldings() == null || getPriceGroup() == null)
				return 0d;

			if (!isFactorRiskModel())
				return 0d;

			Set<AssetValue> mc = getAnalytics()
					.computeMarginalContributionToSpecificRisk((FactorRiskModel) getRiskmodel(), getHoldings(), assets_);
			mcsrs_ = Analytics.convertToMap(mc);
		}
		Double d = mcsrs_.get(asset);
		return d == null ? 0d : d.doubleValue();
	}

	boolean isFactorRiskModel() {
		return (getRiskmodel() instanceof FactorRiskModel);
	}

	/**
	 * Passes the risk model and holdings without null checks; a failure is caught, gives NaN and
	 * is not cached.
	 */
	public Double getTotalRisk() {
		if (totalRisk == null) {
			try {
				totalRisk = getAnalytics().computeTotalRisk(getRiskmodel(), getHoldings());
			} catch (Exception e) {
				LOG.error("An error ocurred during the calculation, NaN is returned", e);
				return Double.NaN;
			}
		}
		return totalRisk;
	}

	public Double getMCAR(Asset asset) {
		try {
			if (getBenchmark() != null) {
				return getMCARRelatedToActiveBenchmark(asset);
			} else {
				return Double.NaN;
			}
		} catch (Exception e) {
			LOG.error("An error ocurred during the calculation, NaN is returned", e);
			return Double.NaN;
		}
	}

	/**
	 * When inputs are missing it falls back to getMCTR, which itself gives 0 for missing inputs.
	 * Otherwise active contributions are computed against the benchmark scaled to getBenchmarkSize
	 * and cached.
	 */
	public Double getMCARRelatedToActiveBenchmark(Asset asset) {
		try {
			if (mcars_ == null) {
				if (getRiskmodel() == null || getHoldings() == null || getPriceGroup() == null)
					return this.getMCTR(asset);

				Set<AssetValue> mc = getAnalytics().computeMCAR(getRiskmodel(), getHoldings(), getBenchmark(),
						getBenchmarkSize().doubleValue(), assets_);
				mcars_ = Analytics.convertToMap(mc);
			}
			Double d = mcars_.get(asset);
			return d == null ? 0d : d.doubleValue();
		} catch (Exception e) {
			LOG.error("An error ocurred during the calculation, NaN is returned", e);
			return Double.NaN;
		}
	}

	/**
	 * NaN without a benchmark; otherwise delegates, and any exception from the delegate reaches
	 * the caller.
	 */
	public Double getMCAFR(Asset asset) {
		return (getBenchmark() != null) ? getMCAFRRelatdToBenchmarkSelection(asset) : Double.NaN;
	}

	/**
	 * Scales the benchmark with getReferenceSize here, where getMCARRelatedToActiveBenchmark uses
	 * getBenchmarkSize. Missing inputs fall back to getMCFR.
	 */
	double getMCAFRRelatdToBenchmarkSelection(Asset asset) {
		if (mcafrs_ == null) {
			if (getRiskmodel() == null || getHoldings() == null || getPriceGroup() == null || getBenchmark() == null)
				return this.getMCFR(asset);

			if (!isFactorRiskModel())
				return 0d;

			Set<AssetValue> mc = getAnalytics().computeMarginalContributionToActiveFactorRisk(
					(FactorRiskModel) getRiskmodel(), getHoldings(), getBenchmark(), getReferenceSize(), assets_);
			mcafrs_ = Analytics.convertToMap(mc);
		}
		Double d = mcafrs_.get(asset);
		return d == null ? 0d : d.doubleValue();
	}

	public Double getMCASR(Asset asset) {
		return (getBenchmark() != null) ? getMCASRRelatedToActiveBenchmark(asset) : Double.NaN;
	}

	/**
	 * Mirrors getMCAFRRelatdToBenchmarkSelection for specific risk; missing inputs fall back to
	 * getMCSR.
	 */
	private double getMCASRRelatedToActiveBenchmark(Asset asset) {
		if (mcasrs_ == null) {
			if (getRiskmodel() == null || getHoldings() == null || getPriceGroup() == null || getBenchmark() == null)
				return this.getMCSR(asset);

			if (!isFactorRiskModel())
				return 0d;

			Set<AssetValue> mc = getAnalytics().computeMarginalContributionToActiveSpecificRisk(
					(FactorRiskModel) getRiskmodel(), getHoldings(), getBenchmark(), getReferenceSize(), assets_);
			mcasrs_ = Analytics.convertToMap(mc);
		}
		Double d = mcasrs_.get(asset);
		return d == null ? 0d : d.doubleValue();
	}

	/**
	 * Cached only on success; a failure returns NaN and leaves the field null for a retry.
	 */
	protected Double getTotalActiveRisk() {
		if (totalActiveRisk == null) {
			try {
				totalActiveRisk = getAnalytics().computeActiveTotalRisk(getRiskmodel(), getHoldings(), getBenchmark(),
						getBenchmarkSize().doubleValue());
			} catch (Exception e) {
				LOG.error("An error ocurred during the calculation, NaN is returned", e);
				return Double.NaN;
			}
		}
		return totalActiveRisk;
	}

	/**
	 * Value times MCTR over total risk. Example: value 2500, MCTR 0.02 and total risk 1000 give
	 * 0.05.
	 */
	public Double getRiskRatio(Asset asset) {
		try {
			return this.getValue(asset) * this.getMCTR(asset) / getTotalRisk().doubleValue();
		} catch (Exception e) {
			LOG.error("An error ocurred during the calculation, NaN is returned", e);
			return Double.NaN;
		}
	}

	/**
	 * Active value (portfolio minus benchmark) times MCAR over total active risk; NaN without a
	 * benchmark.
	 */
	public Double getActiveRiskRatio(Asset asset) {
		try {
			if (getBenchmark() != null) {
				return (this.getValue(asset) - this.getBenchmarkValue(asset)) * this.getMCAR(asset)
						/ this.getTotalActiveRisk().doubleValue();
			} else
				return Double.NaN;
		} catch (Exception e) {
			LOG.error("An error ocurred during the calculation, NaN is returned", e);
			return Double.NaN;
		}
	}

	/**
	 * The resolveComposites flag only matters on the call that fills the cache; later calls return
	 * the cached results whatever flag they pass.
	 */
	public Double getFactorRiskRatio(Asset asset, boolean resolveComposites) {
		if (percentfr_ == null) {
			if (getRiskmodel() == null || getHoldings() == null || getPriceGroup() == null)
				return 0d;

			if (!isFactorRiskModel())
				return 0d;

			Set<AssetValue> mc = getAnalytics().computePercentFactorRiskContribution((FactorRiskModel) getRiskmodel(),
					getHoldings(), assets_, resolveComposites);
			percentfr_ = Analytics.convertToMap(mc);
		}
		Double d = percentfr_.get(asset);
		return d == null ? 0d : d.doubleValue();
	}

	/**
	 * NaN without a benchmark; 0 for missing inputs or a non-factor model. As with
	 * getFactorRiskRatio, only the first successful call's flag shapes the cache.
	 */
	public double getActiveFactorRiskRatio(Asset asset, boolean resolveComposites) {
		if (getBenchmark() != null) {
			if (percentactivefrs_ == null) {
				if (getRiskmodel() == null || getHoldings() == null || getPriceGroup() == null
						|| getBenchmark() == null)
					return 0d;

				if (!isFactorRiskModel())
					return 0d;

				Set<AssetValue> mc = getAnalytics().computePercentActiveFactorRiskContribution(
						(FactorRiskModel) getRiskmodel(), getHoldings(), getBenchmark(),
						getReferenceSize().doubleValue(), assets_, resolveComposites);
				percentactivefrs_ = Analytics.convertToMap(mc);
			}
			Double d = percentactivefrs_.get(asset);
			return d == null ? 0d : d.doubleValue();
		} else {
			return Double.NaN;
		}
	}

	/**
	 * Specific-risk counterpart of getFactorRiskRatio, with the same caching and flag behaviour.
	 */
	public Double getSpecificRiskRatio(Asset asset, boolean resolveComposites) {
		if (percentsr_ == null) {
			if (getRiskmodel() == null || getHoldings() == null || getPriceGroup() == null)
				return 0d;

			if (!isFactorRiskModel())
				return 0d;

			Set<AssetValue> mc = getAnalytics().computePercentSpecificRiskContribution((FactorRiskModel) getRiskmodel(),
					getHoldings(), assets_, resolveComposites);
			percentsr_ = Analytics.convertToMap(mc);
		}
		Double d = percentsr_.get(asset);
		return d == null ? 0d : d.doubleValue();
	}

	/**
	 * Active specific-risk counterpart of getActiveFactorRiskRatio; NaN without a benchmark.
	 */
	public double getActiveSpecificRiskRatio(Asset asset, boolean resolveComposites) {
		if (getBenchmark() != null) {
			if (percentactivesrs_ == null) {
				if (getRiskmodel() == null || getHoldings() == null || getPriceGroup() == null
						|| getBenchmark() == null)
					return 0d;

				if (!isFactorRiskModel())
					return 0d;

				Set<AssetValue> mc = getAnalytics().computePercentActiveSpecificRiskContribution(
						(FactorRiskModel) getRiskmodel(), getHoldings(), getBenchmark(),
						getReferenceSize().doubleValue(), assets_, resolveComposites);
				percentactivesrs_ = Analytics.convertToMap(mc);
			}
			Double d = percentactivesrs_.get(asset);
			return d == null ? 0d : d.doubleValue();
		} else {
			return Double.NaN;
		}
	}

	/**
	 * Without a benchmark it falls back to the total-risk implied alpha; with one it uses the
	 * active-risk version.
	 */
	public Double getImpliedActiveAlpha(Asset asset) {
		try {
			if (getBenchmark() == null) {
				return getImpliedAlpha(asset);
			} else {
				return getImpliedActiveAlphaValue(asset);
			}
		} catch (Exception e) {
			LOG.error("An error ocurred during the calculation, NaN is returned", e);
			return Double.NaN;
		}
	}

	/**
	 * Computes 2 times risk aversion times MCTR times total risk, divided by reference size.
	 * Example: 1.5, 0.02, 1000 and 100000 give 2*1.5*0.02*1000/100000 = 0.0006.
	 */
	public Double getImpliedAlpha(Asset asset) {
		try {
			if (getRiskmodel() == null)
				return Double.NaN;

			return 2 * riskAversion_ * this.getMCTR(asset) * this.getTotalRisk().doubleValue() / getReferenceSize();
		} catch (Exception e) {
			LOG.error("An error ocurred during the calculation, NaN is returned", e);
			return Double.NaN;
		}
	}

	/**
	 * Same formula as getImpliedAlpha with MCAR and total active risk; MCAR is NaN without a
	 * benchmark, which makes the result NaN.
	 */
	public Double getImpliedActiveAlphaValue(Asset asset) {
		try {
			if (getRiskmodel() == null)
				return Double.NaN;

			return 2 * riskAversion_ * this.getMCAR(asset) * this.getTotalActiveRisk().doubleValue()
					/ getReferenceSize();
		} catch (Exception e) {
			LOG.error("An error ocurred during the calculation, NaN is returned", e);
			return Double.NaN;
		}
	}

	/**
	 * Reads from a map built once over the whole master set; an asset absent from it gives NaN.
	 */
	public Double getImpliedBeta(Asset asset) {
		if (getRiskmodel() == null)
			return Double.NaN;
		try {
			Double value = getImpliedBetaMap().get(asset);
			if (value != null)
				return value;
			else
				return Double.NaN;
		} catch (Exception e) {
			LOG.error("An error ocurred during the calculation, NaN is returned", e);
			return Double.NaN;
		}
	}

	/**
	 * Returns an empty map when the price group, risk model or benchmark is missing.
	 * getImpliedBetaMap caches that empty map, so every later getImpliedBeta(Asset) returns NaN
	 * even if the inputs appear.
	 */
	protected Map<Asset, Double> createImpliedBetaMap() {

		Map<Asset, Double> assetValueMap = new HashMap<Asset, Double>();
		Group pg = getPriceGroup();
		if (pg == null || getRiskmodel() == null || getBenchmark() == null)
			return assetValueMap;

		Set<AssetValue> set = getAnalytics().computeImpliedBeta(getRiskmodel(), getBenchmark(),
				pg.getWorkspace().getMasterSet());
		if (set != null)
			for (AssetValue assetVal : set) {
				assetValueMap.put(assetVal.getAsset(), assetVal.getValue());
			}
		return assetValueMap;
	}

	/**
	 * Gives 1 or 0 so per-asset results can be summed into a name count.
	 */
	public Double getNameCount(Asset asset) {
		// TODO, verify if holding does not has warning assets
		try {
			if (getHoldings().containsAsset(asset))
				return new Double(1.0);
			else
				return new Double(0.0);
		} catch (Exception e) {
			LOG.error("An error ocurred during the calculation, NaN is returned", e);
			return Double.NaN;
		}
	}

	/**
	 * Example: -50 shares give 0 here and 50 in getShortShares.
	 */
	public Double getLongShares(Asset asset) {
		try {
			return Math.max(getHoldings().getShares(asset), 0.0);
		} catch (Exception e) {
			LOG.error("An error ocurred during the calculation, NaN is returned", e);
			return Double.NaN;
		}
	}

	public Double getShortShares(Asset asset) {
		try {
			return Math.abs(Math.min(getHoldings().getShares(asset), 0.0));
		} catch (Exception e) {
			LOG.error("An error ocurred during the calculation, NaN is returned", e);
			return Double.NaN;
		}
	}

	/**
	 * For an account that is not short, the full signed value is returned, so negative shares give
	 * a negative long value.
	 */
	public Double getLongValue(Asset asset) {
		try {
			if (!isShort())
				return getValue(asset);
			else
				return this.getLongShares(asset) * getPrice(asset);
		} catch (Exception e) {
			LOG.error("An error ocurred during the calculation, NaN is returned", e);
			return Double.NaN;
		}
	}

	public Double getLongValueRatio(Asset asset) {
		try {
			// if benchmark is total value sum(X) = sum(Xl) - sum(Xs)=1
			if (!isShort()) {
				return this.getValueRatio(asset);
			} else {
				return this.getLongValue(asset) / (this.getReferenceSize());
			}
		} catch (Exception e) {
			LOG.error("An error ocurred during the calculation, NaN is returned", e);
			return Double.NaN;
		}
	}

	/**
	 * Always 0 for an account that is not short, whatever the sign of the shares.
	 */
	public Double getShortValue(Asset asset) {
		try {
			if (!isShort())
				return new Double(0.0);
			else
				return this.getShortShares(asset) * getPrice(asset);
		} catch (Exception e) {
			LOG.error("An error ocurred during the calculation, NaN is returned", e);
			return Double.NaN;
		}
	}

	public Double getShortValueRatio(Asset asset) {
		try {
			return this.getShortValue(asset) / (this.getReferenceSize());
		} catch (Exception e) {
			LOG.error("An error ocurred during the calculation, NaN is returned", e);
			return Double.NaN;
		}
	}

	/**
	 * Counts positive share amounts as long, whether or not the account is short.
	 */
	public Double getLongNameCount(Asset asset) {
		try {
			// TODO, verify if holding does not has warning assets
			if (getHoldings().getShares(asset) > 0.0)
				return new Double(1.0);
			else
				return new Double(0.0);
		} catch (Exception e) {
			LOG.error("An error ocurred during the calculation, NaN is returned", e);
			return Double.NaN;
		}
	}

	/**
	 * Accounts that are not short count no short names, even with negative shares.
	 */
	public Double getShortNameCount(Asset asset) {
		try {
			// TODO, verify if holding does not has warning assets
			if (!isShort())
				return new Double(0.0);

			if (getHoldings().getShares(asset) < 0.0)
				return new Double(1.0);
			else
				return new Double(0.0);
		} catch (Exception e) {
			LOG.error("An error ocurred during the calculation, NaN is returned", e);
			return Double.NaN;
		}
	}

	/**
	 * Tolerance 1e-6: 5e-7 counts as zero, 2e-6 does not.
	 */
	public static boolean isZero(double value) {
		return Math.abs(value) < 1e-6;
	}

	public Double getExpReturn() {
		try {
			return getAlphaGroup() == null ? Double.NaN
					: getAnalytics().computeExpectedReturn(getHoldings(), getAlphaGroup());
		} catch (Exception e) {
			LOG.error("An error ocurred during the calculation, NaN is returned", e);
			return Double.NaN;
		}
	}

	/**
	 * No catch, so exceptions from the analytics call reach the caller.
	 */
	public Double getPredictedInformationRatio() {
		return getAnalytics().computePredictedInformationRatio(getHoldings(), getRiskmodel(), getAlphaGroup(),
				getBenchmark(), getReferenceSize(), getBenchmarkSize());
	}

	/**
	 * Falls back to plain total risk without a benchmark. Unlike getTotalActiveRisk it is not
	 * cached, and it recomputes on every call.
	 */
	public Double getActiveTotalRisk() {
		try {
			Double value;
			Group bm = getBenchmark();
			if (bm == null)
				value = getAnalytics().computeTotalRisk(getRiskmodel(), getHoldings());
			else
				value = getAnalytics().computeActiveTotalRisk(getRiskmodel(), getHoldings(), bm,
						getBenchmarkSize().doubleValue());
			return value;
		} catch (Exception e) {
			LOG.error("An error ocurred during the calculation, NaN is returned", e);
			return Double.NaN;
		}
	}

	/**
	 * Gives 0 for a non-factor risk model instead of NaN.
	 */
	public Double getFactorRisk() {
		try {
			Double value = 0d;
			if (getRiskmodel() instanceof FactorRiskModel) {
				value = getAnalytics().computeFactorRisk((FactorRiskModel) getRiskmodel(), getHoldings());
			}
			return value;
		} catch (Exception e) {
			LOG.error("An error ocurred during the calculation, NaN is returned", e);
			return Double.NaN;
		}
	}

	public Double getSpecificRisk() {
		try {
			return ((getRiskmodel() instanceof FactorRiskModel)
					? getAnalytics().computeSpecificRisk((FactorRiskModel) getRiskmodel(), getHoldings())
					: 0.0);
		} catch (Exception e) {
			LOG.error("An error ocurred during the calculation, NaN is returned", e);
			return Double.NaN;
		}
	}

	/**
	 * Resolves the beta group against the holdings, looking through composite assets, into one
	 * portfolio beta; NaN when no beta group is set.
	 */
	public Double getBeta() {
		try {
			return getBetaGroup() == null ? Double.NaN
					: getAnalytics().resolveCompositeAssets(getBetaGroup(), getHoldings());

		} catch (Exception e) {
			LOG.error("An error ocurred during the calculation, NaN is returned", e);
			return Double.NaN;
		}
	}

	/**
	 * Looks for a group named after the risk model's identity with the suffix ".Historical Beta",
	 * then falls back to ".Historic Beta" without checking that it exists. The check uses the risk
	 * model's workspace, while the lookup uses getWorkspace(). Without a risk model it returns
	 * 0.0.
	 */
	public Double getHistoricalBeta() {
		try {
			if (getRiskmodel() != null) {
				String riskModelHistoricalBetaIdentity = null;
				if (getRiskmodel().getWorkspace()
						.getGroup(getRiskmodel().getIdentity() + ".Historical Beta") != null) {
					riskModelHistoricalBetaIdentity = getRiskmodel().getIdentity() + ".Historical Beta";
				} else {
					riskModelHistoricalBetaIdentity = getRiskmodel().getIdentity() + ".Historic Beta";
				}
				return getAnalytics().resolveCompositeAssets(
						getWorkspace().getGroup(riskModelHistoricalBetaIdentity), getHoldings());

			}
			return 0.0;
		} catch (Exception e) {
			LOG.error("An error ocurred during the calculation, NaN is returned", e);
			return Double.NaN;
		}
	}

	abstract public Workspace getWorkspace();

	/**
	 * Builds per-asset implied betas over the benchmark workspace's master set, loads them into a
	 * temporary number-unit group, and weights them by the holdings through computeExpectedReturn.
	 * The group is destroyed on every path. Nothing is cached, so getActivePredictedBeta and both
	 * coefficient-of-determination getters repeat the whole computation on each call.
	 */
	public Double getImpliedBeta() {
		try {
			if (getRiskmodel() == null || getBenchmark() == null)
				return Double.NaN;

			Set<AssetValue> impliedBetas = null;
			impliedBetas = getAnalytics().computeImpliedBeta(getRiskmodel(), getBenchmark(), getBenchmark().getWorkspace().getMasterSet());
			SimpleGroup tempGrp = new SimpleGroup(getBenchmark().getWorkspace(), "Temp0101010101",
					"Temp Group", Unit.NUMBER);
			try {
				tempGrp.setComposition(impliedBetas);
			} catch (Exception ex) {
				// Destroys the temporary group before rethrowing, so a failed setComposition does
				// not leave it in the workspace.
				tempGrp.destroy();
				throw ex;
			}
			Double beta = 0d;
			if (tempGrp != null) {
				try {
					beta = getAnalytics().computeExpectedReturn(getHoldings(), tempGrp);
				} finally {
					tempGrp.destroy();
				}
			}
			return beta;

		} catch (Exception e) {
			LOG.error("An error ocurred during the calculation, NaN is returned", e);
			return Double.NaN;
		}
	}

	/**
	 * Feeds the portfolio implied beta and reference size to the analytics call; a NaN implied
	 * beta is passed through.
	 */
	public Double getCoefficientOfDeterminationRatio() {
		try {
			return getAnalytics().computeCoefficientOfDetermination(getRiskmodel(), getHoldings(), getBenchmark(),
											this.getImpliedBeta().doubleValue(), this.getReferenceSize().doubleValue());
		} catch (Exception e) {
			LOG.error("An error ocurred during the calculation, NaN is returned", e);
			return Double.NaN;
		}
	}

	/**
	 * Turns the benchmark into holdings worth 100000 at the price group, then computes their total
	 * risk; gives 0.0 without a benchmark.
	 */
	public Double getBenchmarkRisk() {
		try {
			if (getBenchmark() == null)
				return 0.0;
			else
				return getAnalytics().computeTotalRisk(getRiskmodel(), getBenchmark().getAsHoldings(100000.0, getPriceGroup()));
		} catch (Exception e) {
			LOG.error("An error ocurred during the calculation, NaN is returned", e);
			return Double.NaN;
		}
	}

	/**
	 * Prices the same 100000-sized benchmark holdings; 0.0 without a benchmark.
	 */
	public Double getCurrentBenchmarkSize() {
		try {
			if (getBenchmark() == null)
				return 0.0;
			else
				return getBenchmark().getAsHoldings(100000.0, getPriceGroup()).getTotalValue(getPriceGroup());
		} catch (Exception e) {
			LOG.error("An error ocurred during the calculation, NaN is returned", e);
			return Double.NaN;
		}
	}

	/**
	 * Gives plain factor risk without a benchmark and 0 for a non-factor model.
	 */
	public Double getActiveFactorRisk() {
		try {
			Double value = 0d;
			if (getRiskmodel() instanceof FactorRiskModel) {
				Group bm = getBenchmark();
				if (bm == null)
					value = getFactorRisk();
				else
					value = getAnalytics().computeActiveFactorRisk((FactorRiskModel) getRiskmodel(),
							getHoldings(), bm, getBenchmarkSize());
			}
			return value;
		} catch (Exception e) {
			LOG.error("An error ocurred during the calculation, NaN is returned", e);
			return Double.NaN;
		}
	}

	/**
	 * Mirrors getActiveFactorRisk for specific risk.
	 */
	public Double getActiveSpecificRisk() {
		try {
			Double value = 0d;
			if (getRiskmodel() instanceof FactorRiskModel) {
				Group bm = getBenchmark();
				if (bm == null)
					value = getSpecificRisk();
				else
					value = getAnalytics().computeActiveSpecificRisk((FactorRiskModel) getRiskmodel(),
							getHoldings(), bm, getBenchmarkSize());
			}
			return value;
		} catch (Exception e) {
			LOG.error("An error ocurred during the calculation, NaN is returned", e);
			return Double.NaN;
		}
	}

	/**
	 * Implied beta over reference size, minus 1. Example: 105000 over 100000 gives 0.05.
	 */
	public Double getActivePredictedBeta() {
		try {
			return (getImpliedBeta() / getReferenceSize()) - 1.0;
		} catch (Exception e) {
			LOG.error("An error ocurred during the calculation, NaN is returned", e);
			return Double.NaN;
		}
	}

	/**
	 * Passes the benchmark through as it is, possibly null, with the reference size and the
	 * probability level.
	 */
	public Double getActiveValueAtRisk() {
		try {
			return getAnalytics().computeValueAtRisk(getRiskmodel(), getHoldings(), getBenchmark(), getReferenceSize(), probabilityLevel_);
		} catch (Exception e) {
			LOG.error("An error ocurred during the calculation, NaN is returned", e);
			return Double.NaN;
		}
	}
	
	/**
	 * No catch; the magnitude of the active VaR over the reference size. Example: -3000 over
	 * 100000 gives 0.03.
	 */
	public Double getActiveReturnAtRiskRatio() {
		return Math.abs(getActiveValueAtRisk().doubleValue()/this.getReferenceSize().doubleValue());
	}

	/**
	 * Passes a null benchmark to get absolute rather than active VaR, sized by getBenchmarkSize.
	 */
	public Double getReturnAtRisk() {
		try {
			return getAnalytics().computeValueAtRisk(getRiskmodel(), getHoldings(), null, getBenchmarkSize(), probabilityLevel_);
		} catch (Exception e) {
			LOG.error("An error ocurred during the calculation, NaN is returned", e);
			return Double.NaN;
		}
	}
	
	public Double getReturnAtRiskRatio() {
		return Math.abs(getReturnAtRisk().doubleValue()/this.getReferenceSize().doubleValue());
	}

	/**
	 * Like getCoefficientOfDeterminationRatio, but also passes the benchmark size.
	 */
	public Double getActiveCoefficientOfDeterminationRatio() {
		try {
			return getAnalytics().computeActiveCoefficientOfDetermination(getRiskmodel(), getHoldings(), getBenchmark(),
					this.getImpliedBeta().doubleValue(), this.getBenchmarkSize().doubleValue(),
					this.getReferenceSize().doubleValue());
		} catch (Exception e) {
			LOG.error("An error ocurred during the calculation, NaN is returned", e);
			return Double.NaN;
		}
	}

	public Double getActiveShare() {
		try {
			return getAnalytics().computeActiveShare(getBenchmark(), getHoldings(), getBenchmarkSize());
		} catch (Exception e) {
			LOG.error("An error ocurred during the calculation, NaN is returned", e);
			return Double.NaN;
		}
	}

	/**
	 * Returns 0 on failure, since an Integer cannot carry NaN.
	 */
	public Integer getLongNameCount() {
		try {
			return getHoldings().getLongNameCount();
		} catch (Exception e) {
			LOG.error("An error ocurred during the calculation, NaN is returned", e);
			return 0;
		}
	}

	public Integer getShortNameCount() {

		try {
			return getHoldings().getShortNameCount();
		} catch (Exception e) {
			LOG.error("An error ocurred during the calculation, NaN is returned", e);
			return 0;
		}

	}

	public Double getLongValue() {
		try {
			return getHoldings().getLongValue(getPriceGroup());
		} catch (Exception e) {
			LOG.error("An error ocurred during the calculation, NaN is returned", e);
			return Double.NaN;
		}
	}

	/**
	 * No catch; a NaN long value or a zero reference size passes straight into the quotient.
	 */
	public Double getLongValueRatio() {
		return (this.getLongValue() / this.getReferenceSize());
	}

	public Double getShortValue() {
		try {
			return getHoldings().getShortValue(getPriceGroup());
		} catch (Exception e) {
			LOG.error("An error ocurred during the calculation, NaN is returned", e);
			return Double.NaN;
		}
	}

	public Double getShortValueRatio() {
		return (this.getShortValue() / this.getReferenceSize());
	}

	/**
	 * Prices cash with the workspace's default price group, not getPriceGroup; no catch.
	 */
	public Double getCashValue() {
		return getHoldings().getTotalCashValue(getWorkspace().getDefaultPriceGroup());
	}

	public Double getTotalValue() {
		try {
			return getHoldings().getTotalValue(getPriceGroup());
		} catch (Exception e) {
			LOG.error("An error ocurred during the calculation, NaN is returned", e);
			return Double.NaN;
		}

	}

	public Double getCashValueRatio() {
		return (this.getCashValue() / this.getReferenceSize());
	}

	/**
	 * A short value of 0 makes this a double division by zero, giving infinity for a positive long
	 * value or NaN for zero.
	 */
	public Double getLSRatio() {
		return (this.getLongValue() / this.getShortValue());

	}

	/**
	 * Direct value plus a look-through of every composite in the asset collection, each adding
	 * shares times price times its exposure to this asset. Example: direct 2500, plus a fund of 10
	 * shares at 50 with exposure 0.2, gives 2600. A composite itself reports 0, so its value is
	 * counted only through its constituents.
	 */
	public Double getExposure(Asset asset) {
		try {
			if (asset instanceof CompositeAsset)
				return 0.0;

			Double val = this.getValue(asset);
			for (CompositeAsset ca : AssetCollectorUtils.getCompositeAssets(assets_)) {
				val += getHoldings().getShares(ca) * getPriceGroup().getComposition(ca)
						* ca.getAssetExposure(asset);
			}
			return val;
		} catch (Exception e) {
			LOG.error("An error ocurred during the calculation, NaN is returned", e);
			return Double.NaN;
		}
	}

	/**
	 * Adds the benchmark value, scaled to the reference size, of only the first composite whose
	 * composition group contains the asset; that value is not weighted by the asset's exposure. No
	 * catch, so exceptions reach the caller.
	 */
	public double getBenchmarkExposure(Asset asset) {
		if (asset instanceof CompositeAsset)
			return 0.0;

		double val = this.getBenchmarkValue(asset);

		for (CompositeAsset ca : AssetCollectorUtils.getCompositeAssets(assets_)) {
			if (ca.getAssetCompositionGroup().containsAsset(asset)) {
				val += getBenchmarkValue(ca, getReferenceSize());
				break;
			}
		}
		return val;

	}

	/**
	 * Negative exposures clamp to 0; getShortExposure keeps only the negative part.
	 */
	public Double getLongExposure(Asset asset) {
		return Math.max(this.getExposure(asset), 0.0);
	}

	public Double getExposureRatio(Asset asset) {
		return (this.getExposure(asset) / this.getReferenceSize());
	}

	public Double getLongExposureRatio(Asset asset) {
		return Math.max(this.getExposureRatio(asset), 0.0);
	}

	public double getShortExposure(Asset asset) {
		return Math.min(this.getExposure(asset), 0.0);
	}

	public double getShortExposureRatio(Asset asset) {
		return Math.min(this.getExposureRatio(asset), 0.0);
	}

	/**
	 * Exposure minus benchmark exposure, both including the composite look-through.
	 */
	public double getActiveExposure(Asset asset) {
		return this.getExposure(asset) - this.getBenchmarkExposure(asset);
	}

	public double getActiveExposureRatio(Asset asset) {
		return (this.getActiveExposure(asset) / this.getReferenceSize());
	}

	public double getBenchmarkExposureRatio(Asset asset) {
		return (this.getBenchmarkExposure(asset) / this.getReferenceSize());
	}

	/**
	 * Built once around the price group seen on the first call; a later change of price group does
	 * not rebuild it.
	 */
	public Analytics getAnalytics() {
		if (analytics_ == null) {
			analytics_ = new Analytics(getPriceGroup());
		}
		return analytics_;
	}

	/**
	 * Caches whatever createImpliedBetaMap returns, including an empty map.
	 */
	protected Map<Asset, Double> getImpliedBetaMap() {
		if (impliedBetaMap_ == null) {
			impliedBetaMap_ = createImpliedBetaMap();
		}
		return impliedBetaMap_;
	}

	/**
	 * Fills the same field as getBenchMap, so either call serves both.
	 */
	protected NameValueMap getBenchamarkValueMap() {
		if (benchMap_ == null) {
			benchMap_ = createNameValueMap(this.getBenchmark(), this.getPriceGroup());
		}
		return benchMap_;
	}

	/**
	 * Reads realized long-term gains from the account's initial realized figures; no catch, so a
	 * missing account throws.
	 */
	public Double getRLTGain() {

		TaxGainLossInfo reTaxGainLossInfo = getAccount().getInitialRealizedGainsLosses();
		return reTaxGainLossInfo.getTaxLongTermGains();

	}

	/**
	 * Unrealized short-term gains of the given holdings' lots at the price group and report date;
	 * failures give NaN without logging.
	 */
	public Double getUSTGain(Holdings holdings) {
		try {
			Collection<HoldingLot> holdingLots = holdings.getHoldingLots();
			TaxGainLossInfo taxGainLossInfo = getAccount().getTaxCode().getUnrealizedGainsLosses(holdingLots,
					getPriceGroup(), getDate());
			return taxGainLossInfo.getTaxShortTermGains();
		} catch (Exception e) {
			return Double.NaN;
			
			
		}
	}
	
	/**
	 * Tax liability on the account's initial realized gains and losses, by the account's tax code.
	 */
	public Double getTaxLiability() {
		try {
			TaxCode tc = getAccount().getTaxCode();
		
			return (tc.computeTaxLiability(getAccount().getInitialRealizedGainsLosses()));
			
		} catch (Exception e) {
			return Double.NaN;
		}
	}

	/**
	 * No catch, unlike getRSTLoss.
	 */
	public Double getRLTLoss() {
		TaxGainLossInfo reTaxGainLossInfo = getAccount().getInitialRealizedGainsLosses();
		return reTaxGainLossInfo.getTaxLongTermLosses();
	}

	/**
	 * Same figure as getUSTGain(Holdings) for the subclass holdings, but this version logs
	 * failures.
	 */
	public Double getUSTGain() {
		try {
			Collection<HoldingLot> holdingLots = this.getHoldings().getHoldingLots();
			TaxGainLossInfo taxGainLossInfo = getAccount().getTaxCode().getUnrealizedGainsLosses(holdingLots,
					this.getPriceGroup(), this.getDate());
			return taxGainLossInfo.getTaxShortTermGains();
		} catch (Exception e) {
			LOG.error("An error ocurred during the calculation, NaN is returned", e);
			return Double.NaN;
		}
	}

	public Double getUSTLoss() {
		return getUSTLoss(this.getHoldings());
	}

	public Double getUSTLoss(Holdings holdings) {
		try {
			Collection<HoldingLot> holdingLots = holdings.getHoldingLots();
			TaxGainLossInfo taxGainLossInfo = getAccount().getTaxCode().getUnrealizedGainsLosses(holdingLots,
					this.getPriceGroup(), this.getDate());
			return taxGainLossInfo.getTaxShortTermLosses();
		} catch (Exception e) {
			return Double.NaN;
		}
	}

	public Double getULTGain() {
		return getULTGain(this.getHoldings());
	}

	public Double getULTGain(Holdings holdings) {
		try {
			Collection<HoldingLot> holdingLots = holdings.getHoldingLots();
			TaxGainLossInfo taxGainLossInfo = getAccount().getTaxCode().getUnrealizedGainsLosses(holdingLots,
					this.getPriceGroup(), this.getDate());
			return taxGainLossInfo.getTaxLongTermGains();
		} catch (Exception e) {
			return Double.NaN;
		}
	}

	public Double getULTLoss() {
		return getULTLoss(getHoldings());
	}

	public Double getULTLoss(Holdings holdings) {
		try {
			Collection<HoldingLot> holdingLots = holdings.getHoldingLots();
			TaxGainLossInfo taxGainLossInfo = getAccount().getTaxCode().getUnrealizedGainsLosses(holdingLots,
					this.getPriceGroup(), this.getDate());
			return taxGainLossInfo.getTaxLongTermLosses();
		} catch (Exception e) {
			return Double.NaN;
		}
	}

	public Double getRSTGain() {
		try {
			TaxGainLossInfo reTaxGainLossInfo = getAccount().getInitialRealizedGainsLosses();
			return reTaxGainLossInfo.getTaxShortTermGains();
		} catch (Exception e) {
			return Double.NaN;
		}
	}

	public Double getRSTLoss() {
		try {
			TaxGainLossInfo reTaxGainLossInfo = getAccount().getInitialRealizedGainsLosses();
			return reTaxGainLossInfo.getTaxShortTermLosses();
		} catch (Exception e) {
			return Double.NaN;
		}

	}

	/**
	 * Example: realized short-term gains of 500 and losses of 200 give 300.
	 */
	public Double getRSTNet() {
		return (this.getRSTGain() - this.getRSTLoss());
	}

	public Double getRLTNet() {
		return (this.getRLTGain() - this.getRLTLoss());
	}

	/**
	 * Long-term net plus short-term net; a NaN in either part makes the total NaN.
	 */
	public Double getRNet() {
		return (this.getRLTNet() + this.getRSTNet());
	}

	/**
	 * Only IllegalArgumentException is turned into NaN; any other exception reaches the caller.
	 */
	public Double getTransferCoefficient() {
		RiskModel rm = getRiskmodel();
		if (rm != null && getAlphaGroup() != null) {
			try {
				return getAnalytics().computeTransferCoefficient(getRiskmodel(), getAlphaGroup(), getHoldings(),
						getBenchmark(), getReferenceSize().doubleValue());
			} catch (IllegalArgumentException ex) {
				return Double.NaN;
			}
		} else {
			return Double.NaN;
		}
	}

	abstract public Double getAlphaFactorTotalRisk();

	/**
	 * Gives 0 when the alpha factor is 0 or the model is not a factor model; otherwise total risk
	 * with the extra factor variance over the given base set.
	 */
	protected Double getAlphaFactorTotalRisk(Set<Asset> baseSet) {
		try {
			RiskUncertaintyModel riskUncertaintyModel = getRiskUncertaintyModel(getAlphaFactor());
			if (riskUncertaintyModel == null || !(getRiskmodel() instanceof FactorRiskModel))
				return 0d;

			return getAnalytics().computeTotalRisk((FactorRiskModel) getRiskmodel(), getHoldings(),
					riskUncertaintyModel, baseSet);
		} catch (Exception e) {
			LOG.error("An error ocurred during the calculation, NaN is returned", e);
			return Double.NaN;
		}

	}

	/**
	 * The argument is a percentage turned into a variance. Example: 40 becomes 0.4, then 0.16. The
	 * method reuses any workspace model whose extra factor variance is within 1e-10, then one
	 * found by an id built from the element type and the variance, and only then constructs a new
	 * model with that variance.
	 */
	protected RiskUncertaintyModel getRiskUncertaintyModel(double d) {
		if (d == 0.0)
			return null;

		d /= 100.0;
		d *= d;

		for (RiskUncertaintyModel rum : getWorkspace().getRiskUncertaintyModels()) {
			boolean extraFactorVarianceEqualsToParameter = Math.abs(rum.getExtraFactorVariance() - d) < 1e-10;
			if (extraFactorVarianceEqualsToParameter)
				return rum;
		}

		// The id carries the variance itself, so equal alpha factors map to the same id.
		String id = Workspace.ElementType.RISKUNCERTAINTYMODEL + "_" + d;

		{
			if (getWorkspace().getRiskUncertaintyModel(id) != null)
				return getWorkspace().getRiskUncertaintyModel(id);
		}

		RiskUncertaintyModel rum = new RiskUncertaintyModel(getWorkspace(), id, null, null);
		rum.setExtraFactorVariance(d);
		return rum;
	}

	abstract public Double getAlphaFactorActiveTotalRisk();

	/**
	 * No catch; a zero alpha factor or a non-factor model gives 0, and no benchmark falls back to
	 * the non-active version.
	 */
	protected Double getAlphaFactorActiveTotalRisk(Set<Asset> baseSet) {

		RiskUncertaintyModel riskUncertaintyModel = getRiskUncertaintyModel(getAlphaFactor());
		if (riskUncertaintyModel != null && getRiskmodel() instanceof FactorRiskModel) {
			Group bm = getBenchmark();
			if (bm == null)
				return this.getAlphaFactorTotalRisk(baseSet);
			else
				return getAnalytics().computeActiveTotalRisk((FactorRiskModel) getRiskmodel(), getHoldings(), bm,
						getBenchmarkSize().doubleValue(), riskUncertaintyModel, baseSet);
		}
		return 0d;

	}

	protected NameValueMap getBenchMap() {
		if (benchMap_ == null)
			benchMap_ = createNameValueMap(this.getBenchmark(), this.getPriceGroup());
		return benchMap_;
	}

	/**
	 *
	 * @param groupId
	 * @return Text (TextUnit) Group instance
	 */
	public ITextGroup getTextGroup(String groupId) {
		// Returns null when the group is missing or not a text-unit group.
		Group group = getWorkspace().getGroup(groupId);
		if (Group.isTextUnitGroup(group)) {
			return (ITextGroup) group;
		}
		return null;
	}

	/**
	 * 
	 * @param groupId
	 * @return check if the given group is a textUnitgroup
	 */
	public boolean existTextGroup(String groupId) {
		return getTextGroup(groupId) != null;
	}

	/**
	 * Return the Text group composition for a given asset which belongs to the given
	 * groupId.
	 *
	 * @param groupId text group id who composition has to be found
	 * @param asset   asset to be look in the given text group
	 * @return group value(text) if not found return null
	 */
	public String getTextGroupComposition(String groupId, Asset asset) {
		ITextGroup group = getTextGroup(groupId);
		if (group != null) {
			return group.getTextComposition(asset);
		}
		return null;
	}

	/**
	 * return the asset identifier
	 * @param asset
	 * @return asset identifier(symbol or ticker)
	 */
	public String getAssetSymbol(Asset asset) {
		// Gives the first mapped identifier, or an empty string when the map has none for this
		// asset.
		if (idAssetMap_ == null) {
			return asset.getIdentity();
		}
		String [] ids = idAssetMap_.getAssetMappings(asset);
		return ids.length == 0 ? "" : ids[0];
	}
	
	

	/**
	 * On the first call with a factor model, computes alpha-factor values once over a sorted base
	 * set of held assets plus benchmark assets, then caches them. With a non-factor model the map
	 * stays null and every asset gives 0.
	 */
	public Double getAlphaFactorExposure(Asset asset) {
		Double d = 0.0;
		if (alphaValueMap_ == null && getRiskmodel() instanceof FactorRiskModel) {
			SortedSet<AssetValue> assetVals=new TreeSet<AssetValue>();
			SortedSet<Asset> baseSet = new TreeSet<Asset>();
			baseSet.addAll(getHoldings().getAssets());
			
			if(getBenchmark()!=null) {
				baseSet.addAll(getBenchmark().getAssets());
				// The benchmark variant also scales with the reference size.
				assetVals = getAnalytics().
						computeAlphaFactor((FactorRiskModel) getRiskmodel(), getHoldings(), getBenchmark(),this.getReferenceSize().doubleValue(),baseSet,true);
				
				
			} else {
				assetVals = getAnalytics().
						computeAlphaFactor((FactorRiskModel) getRiskmodel(), getHoldings(),baseSet,true);
			
			
			} 
			alphaValueMap_ = new HashMap<Asset, Double>();
			for(AssetValue asval:assetVals){
				alphaValueMap_.put(asval.getAsset(),asval.getValue());
			}
		}
		
		if(alphaValueMap_!=null) { d= alphaValueMap_.get(asset);}
		return d == null  ? 0d : d.doubleValue();
	}
	
	/**
	 * A named group that exists gives the exposure to that group. With no such group, a factor
	 * model gives the exposure to the model itself; otherwise the result stays NaN.
	 */
	public double getExposure(Asset asset, String groupName) {
		double result=Double.NaN;
		Group g = getWorkspace().getGroup(groupName);
		
		if(g==null) {
			if (getRiskmodel() instanceof FactorRiskModel) {
				result = getAssetExposureCalculator().computeExposure(asset,(FactorRiskModel) getRiskmodel());
    	     }
		} else {
			result = getAssetExposureCalculator().computeExposure(asset,g);	
		}
		return result;
	}
	
	public Double getSpecificRisk(Asset asset) {
		// The group is named by the risk-model prefix plus "Specific Risk"; a missing group falls
		// back as in getExposure(Asset, String).
		String groupName = getRiskFactorGroupPrefix()+"Specific Risk";
		return getExposure(asset,groupName);
	}
	
	public Double getTotalRisk(Asset asset) {
		String groupName = getRiskFactorGroupPrefix()+"Total Risk";
		return getExposure(asset,groupName);
	}


	private AssetGroupExposureCalculator getAssetExposureCalculator() {
		if(assetExpCalc_==null) {
			assetExpCalc_ = new AssetGroupExposureCalculator(getPriceGroup());
		}
		return assetExpCalc_;
	}

	private String getRiskFactorGroupPrefix() {
		if(riskFactorGroupPrefix_==null) {
			riskFactorGroupPrefix_=getRiskmodel().getIdentity()+".";
		}
		return riskFactorGroupPrefix_;
	}

	/**
	 * Computes one factor's row at a time and keeps it. An empty result adds no row, so the next
	 * call for that factor computes again, whereas the ratio getters store an empty row instead.
	 * Missing inputs, a non-factor model or no matching groups give 0 without caching.
	 */
	public double getFactorLevelMCTR(Asset asset, String factorName) {
		if (factorMCTR == null || !factorMCTR.containsRow(factorName)) {
			if (getRiskmodel() == null || getHoldings() == null || getPriceGroup() == null)
				return 0d;

			if (!isFactorRiskModel())
				return 0d;
			if(factorMCTR==null)
				factorMCTR = new CustomTable<>();

			// The factor name gets the risk-model prefix. Example: risk model "RM" and factor
			// "Value" look up "RM.Value".
			Set<RiskfactorGroup> factorGroups = getRiskFactorGroups(getRiskFactorGroupPrefix() + factorName);
			if (factorGroups.isEmpty())
				return 0d;
			
			Map<Asset,Double> mc = getAnalytics().computeFactorLevelMCTR(
					(FactorRiskModel) getRiskmodel(), getHoldings(), factorGroups, assets_);
			
			for(Map.Entry<Asset, Double> entry: mc.entrySet()) {
				factorMCTR.put(factorName, entry.getKey(), entry.getValue());
			}
		}
		Double d = (Double) factorMCTR.get(factorName, asset);
		return d == null ? 0d : d.doubleValue();
	}


	/**
	 * A metagroup with this name wins and yields its risk-factor members in iteration order.
	 * Otherwise a single group of that name counts only if it is a risk-factor group; anything
	 * else gives an empty set.
	 */
	private Set<RiskfactorGroup> getRiskFactorGroups(String factorName) {
		Set<RiskfactorGroup> riskFactors =new LinkedHashSet<RiskfactorGroup>();
		Metagroup mg = getWorkspace().getMetagroup(factorName);
		if(mg!=null) {
			Iterable<? extends Group> groups =mg.getGroups();
			groups=Iterables.filter(groups, RiskfactorGroup.class);
			for(Group gp:groups) {
				riskFactors.add((RiskfactorGroup)gp);
			}
		} else {
			Group gp = getWorkspace().getGroup(factorName);
			if(gp instanceof RiskfactorGroup) {
				riskFactors.add((RiskfactorGroup)gp);
			}
		}
		return riskFactors;
	}

	/**
	 * The resolveComposites flag only affects the call that fills a factor's row.
	 */
	public double getFactorLevelRiskRatio(Asset asset, String factorName, boolean resolveComposites) {

		if (factorRiskRatio == null || !factorRiskRatio.containsRow(factorName)) {
			if (getRiskmodel() == null || getHoldings() == null || getPriceGroup() == null)
				return 0d;

			if (!isFactorRiskModel())
				return 0d;
			if(factorRiskRatio==null)
				factorRiskRatio = new CustomTable<>();

			Set<RiskfactorGroup> factorGroups = getRiskFactorGroups(getRiskFactorGroupPrefix() + factorName);
			if (factorGroups.isEmpty())
				return 0d;
			Map<Asset,Double> mc = getAnalytics()
					.computeFactorLevelPercentFactorRiskContribution((FactorRiskModel) getRiskmodel(),
					getHoldings(), factorGroups, assets_, resolveComposites);
			// Records an empty row so later calls for this factor read 0 without recomputing.
			if(mc.isEmpty()) {
				factorRiskRatio.addRow(factorName);
			} else {
				for(Map.Entry<Asset, Double> entry: mc.entrySet()) {
					factorRiskRatio.put(factorName, entry.getKey(), entry.getValue());
				}
			}
		}
		Double d = (Double) factorRiskRatio.get(factorName, asset);
		return d == null ? 0d : d.doubleValue();
	}

	
	/**
	 * NaN without a benchmark, then the same per-factor caching as getFactorLevelMCTR, scaled with
	 * getReferenceSize.
	 */
	public double getFactorLevelMCAR(Asset asset, String factorName) {
		if(getBenchmark()==null)
			return Double.NaN;
		
		if (factorMCAR == null || !factorMCAR.containsRow(factorName)) {
			if (getRiskmodel() == null || getHoldings() == null || getPriceGroup() == null)
				return 0d;

			if (!isFactorRiskModel())
				return 0d;
			if(factorMCAR==null)
				factorMCAR = new CustomTable<>();

			Set<RiskfactorGroup> factorGroups = getRiskFactorGroups(getRiskFactorGroupPrefix() + factorName);
			if (factorGroups.isEmpty())
				return 0d;
			Map<Asset,Double> mc = getAnalytics().computeFactorLevelMCAR(
					(FactorRiskModel) getRiskmodel(), getHoldings(),getBenchmark(),getReferenceSize(), factorGroups,
					assets_);
			for(Map.Entry<Asset, Double> entry: mc.entrySet()) {
				factorMCAR.put(factorName, entry.getKey(), entry.getValue());
			}
		}
		Double d = (Double) factorMCAR.get(factorName, asset);
		return d == null ? 0d : d.doubleValue();
	}

	
	/**
	 * NaN without a benchmark; empty results store an empty row, as in getFactorLevelRiskRatio.
	 */
	public double getFactorLevelActiveRiskRatio(Asset asset, String factorName, boolean resolveComposites) {
		if(getBenchmark()==null)
			return Double.NaN;
		
		if (factorActiveRiskRatio == null || !factorActiveRiskRatio.containsRow(factorName)) {
			if (getRiskmodel() == null || getHoldings() == null || getPriceGroup() == null)
				return 0d;

			if (!isFactorRiskModel())
				return 0d;
			if(factorActiveRiskRatio==null)
				factorActiveRiskRatio = new CustomTable<>();

			Set<RiskfactorGroup> factorGroups = getRiskFactorGroups(getRiskFactorGroupPrefix() + factorName);
			if (factorGroups.isEmpty())
				return 0d;
			Map<Asset,Double> mc = getAnalytics()
					.computeFactorLevelPercentActiveFactorRiskContribution((FactorRiskModel) getRiskmodel(),
					getHoldings(),getBenchmark(),getReferenceSize(), factorGroups, assets_, resolveComposites);
			if(mc.isEmpty()) {
				factorActiveRiskRatio.addRow(factorName);
			} else {
				for(Map.Entry<Asset, Double> entry: mc.entrySet()) {
					factorActiveRiskRatio.put(factorName, entry.getKey(), entry.getValue());
				}
			}
		}
		Double d = (Double) factorActiveRiskRatio.get(factorName, asset);
		return d == null ? 0d : d.doubleValue();
	}
	
	
	
	/**
	 * Builds composite-to-shares only when every asset in the collection is a composite; a null
	 * collection or any plain asset gives null. An empty collection passes allMatch and gives an
	 * empty map.
	 */
	protected Map<CompositeAsset, Double> getAccountGroup(){
		
		Map<CompositeAsset, Double> accountGroup = null;
		
		boolean isAllComposites = assets_ != null && assets_.
				stream().allMatch(asset -> asset instanceof CompositeAsset );
		if(isAllComposites) {
			accountGroup = new HashMap<>();
			for(Asset key : assets_) {
				accountGroup.put((CompositeAsset) key, getHoldings().getShares(key));
			}
		}
		return accountGroup;
	}
	
	/**
	 * NaN for missing inputs or a collection that is not all composites; those cases are not
	 * cached, so they are checked again on every call.
	 */
	public double getFundOfFundsActiveRiskRatio(Asset asset) {
		if(fundOfFundsActiveRiskRatio==null) {
			
			if (getRiskmodel() == null || getHoldings() == null || getPriceGroup() == null||getBenchmark()==null) {
				return Double.NaN;
			}
			
			Map<CompositeAsset, Double> accountGroup = getAccountGroup();
			
			if(accountGroup == null) {
				return Double.NaN;
			}
	
			fundOfFundsActiveRiskRatio =getAnalytics().computePercentActiveRiskContribution(getRiskmodel(), accountGroup, getBenchmark(), getReferenceSize());
		}
		Double d = fundOfFundsActiveRiskRatio.get(asset);
		return d == null ? 0d : d.doubleValue();
	}
	
	/**
	 * Same caching and NaN rules as getFundOfFundsActiveRiskRatio, using the MCAR analytics for
	 * composite accounts.
	 */
	public double getFundOfFundsMCAR(Asset asset) {
		if(getBenchmark()==null)
			return Double.NaN;
		
		if (fundOfFundsMCAR== null ) {
			if (getRiskmodel() == null || getHoldings() == null || getPriceGroup() == null||getBenchmark()==null) {
				return Double.NaN;
			}
			Map<CompositeAsset, Double> accountGroup = getAccountGroup();
			
			if(accountGroup == null) {
				return Double.NaN;
			}
			
			fundOfFundsMCAR=getAnalytics().computeMCAR(getRiskmodel(),accountGroup, getBenchmark(),getReferenceSize());
		} 
		

		
		Double d = fundOfFundsMCAR.get(asset);
		return d == null ? 0d : d.doubleValue();
	}

}
