package com.bravivex.portfolioprecision.optimization.objectives;

import com.bravivex.portfolioprecision.AssetSet;
import com.bravivex.portfolioprecision.Group;
import com.bravivex.portfolioprecision.ReferencedElement;
import com.bravivex.portfolioprecision.RiskModel;
import com.bravivex.portfolioprecision.RiskUncertaintyModel;
import com.bravivex.portfolioprecision.optimization.HoldingsDecompositionBase;
import com.bravivex.portfolioprecision.optimization.ObjectiveTerm;
import com.bravivex.portfolioprecision.optimization.SanityCheckException;
import com.bravivex.portfolioprecision.optimization.SelectedFactors;
import com.bravivex.portfolioprecision.optimization.Strategy;
import com.bravivex.portfolioprecision.utils.CollectionUtils;
import com.bravivex.portfolioprecision.utils.ErrorMessageHandler;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;

/**
 * Objective term for the variance of an asset set or group, optionally net of a benchmark,
 * computed by a risk model with separate factor and specific risk weights.
 */
public class VarianceTerm extends ObjectiveTerm implements HoldingsDecompositionBase, SelectedFactors {
	/**
	 * Asset group whose positions have weights
	 */
	private ReferencedElement assetGroup_;
	
	/**
	 * Benchmark to be subtracted
	 */
	private Group benchmark_;
	
	/**
	 * Factor risk weight
	 */
	private double factorWeight_ = 1.0;
	
	/**
	 * Risk model which knows how to compute the variance.
	 */
	private RiskModel riskmodel_;
	
	/**
	 * The risk uncertainty model to use with this term.
	 */
	private RiskUncertaintyModel riskUncertaintyModel_ = null;
	
	/**
	 * Specific risk weight
	 */
	private double specificWeight_ = 1.0;

	/**
	 * The list of selected factor group names
	 */
	private List<String> selectedFactors_;
	
	/**
	 * Properties inherently supported in Efficient Frontier canvases for this objective term type.
	 */
	private static ArrayList<String> frontierSupportedProperties_;
	static {
		frontierSupportedProperties_ = new ArrayList<String>();
		frontierSupportedProperties_.add("weight");
		frontierSupportedProperties_.add("factor weight");
		frontierSupportedProperties_.add("specific weight");
		frontierSupportedProperties_.add("alpha factor volatility");
	}

	/**
	 * Besides the default weight of 1, factor and specific weights start at 1.0. The uncertainty
	 * model starts as null.
	 */
	public VarianceTerm(Strategy s, String id, String desc) {
		super(s, id, desc);
		setDefaultWeight(1);
	}

	@Override
	public void destroy() {
		// Releases all four possible references before the base class tears the term down.
		referenceCheck();

		if (null != benchmark_) {
			super.removeReference(benchmark_);
		}

		if (null != assetGroup_) {
			super.removeReference(assetGroup_);
		}

		if (null != riskmodel_) {
			removeReference(riskmodel_);
		}
		
		if (null != riskUncertaintyModel_) {
			super.removeReference(riskUncertaintyModel_);
		}

		// now actually destroy this
		super.destroy();
	}

	/**
	 * The benchmark, or null
	 * 
	 * @return group object referenced as benchmark
	 */
	public Group getBenchmark() {
		validityCheck();
		return benchmark_;
	}

	/**
	 * This value is used to weight factor risk.
	 * 
	 * @return factor weight
	 */
	public double getFactorWeight() {
		return factorWeight_;
	}

	/**
	 * Gets the riskmodel used to compute the objective value.
	 * 
	 * @return risk model
	 */
	public RiskModel getRiskModel() {
		validityCheck();
		return riskmodel_;
	}
	
	/**
	 * Gets the risk uncertainty model that this objective term uses.
	 * 
	 * @return risk uncertainty model
	 */
	public RiskUncertaintyModel getRiskUncertaintyModel() {
		validityCheck();
		return riskUncertaintyModel_;
	}

	/**
	 * This value is used to weight specific risk.
	 * 
	 * @return specific weight
	 */
	public double getSpecificWeight() {
		return specificWeight_;
	}

	/**
	 * Gets the asset set or group used as "assets" when computing the
	 * portfolio variance.
	 * 
	 * @return Group of assets
	 */
	public ReferencedElement getGroup() {
		validityCheck();
		return assetGroup_;
	}

	@Override
	public ObjectiveTerm makeCopy(Strategy strat, String identity) {
		// Factor and specific weights are assigned directly, skipping the setter checks. The
		// source values already passed those checks. The copy gets its own selected factor list.
		VarianceTerm term = new VarianceTerm(strat, identity, getDescription());
		copySettingsTo(term);
		// The private setter takes any ReferencedElement, so the copy keeps whichever AssetSet or
		// Group was set without repeating the text-unit check.
		if (null != assetGroup_) {
			term.setAssetGroup(assetGroup_);
		}
		term.setBenchmark(benchmark_);
		term.setRiskModel(riskmodel_);
		term.setAccountQual(qualification_);
		term.setPeriod(period_);
		term.setRiskUncertaintyModel(riskUncertaintyModel_);
		term.factorWeight_ = factorWeight_;
		term.specificWeight_ = specificWeight_;
		term.setSelectedFactors(getSelectedFactors() == null ? null : new ArrayList<String>(getSelectedFactors()));
		return term;
	}
	
	@Override
	public void sanityCheck() throws SanityCheckException {
		validityCheck();
		// The asset group and risk model are required; the benchmark and uncertainty model are
		// optional. Each failed check throws, so sane is always true when the next &= runs.
		boolean sane = assetGroup_ != null && assetGroup_.isValid();
		if (!sane) {
			throw new SanityCheckException("asset group invalid");
		}

		sane &= benchmark_ == null || benchmark_.isValid();
		if (!sane) {
			throw new SanityCheckException("benchmark group invalid");
		}

		sane &= riskmodel_ != null && riskmodel_.isValid();
		if (!sane) {
			throw new SanityCheckException("riskmodel invalid");
		}

		sane &= riskUncertaintyModel_ == null || riskUncertaintyModel_.isValid();
		if (!sane) {
			throw new SanityCheckException("risk uncertainty model invalid");
		}
	}

	/**
	 * The group that will be used as assets to calculate the variance.
	 * 
	 * @param assets
	 *            asset set or group
	 */
	private void setAssetGroup(ReferencedElement assets) {
		// Reached only through the two setGroup overloads. There is no null branch, so the element
		// is always validated and referenced.
		referenceCheck();
		validityCheck(assets);
		// The new reference is added before the old one is removed, so setting the same element
		// again keeps it referenced throughout.
		super.addReference(assets);

		if (null != assetGroup_) {
			super.removeReference(assetGroup_);
		}
		assetGroup_ = assets;
	}

	/**
	 * Sets the optional benchmark of this objective term. Benchmarks are
	 * subtracted from the group used when computing variance. The benchmark may
	 * be set to null to remove it.
	 * 
	 * @param benchmark
	 *            Benchmark Group object
	 * @throws IllegalStateException
	 *             if benchmark is a text unit group
	 */
	public void setBenchmark(Group benchmark) {
		// This check runs before referenceCheck. Null is allowed and removes the benchmark.
		if (Group.isTextUnitGroup(benchmark)) {
			throw new IllegalStateException(ErrorMessageHandler.getBenchmarkCannotBeTextGroupError(benchmark));
		}
		referenceCheck();

		if (null != benchmark) {
			validityCheck(benchmark);
			super.addReference(benchmark);
		}

		if (null != benchmark_) {
			super.removeReference(benchmark_);
		}
		benchmark_ = benchmark;
	}

	/**
	 * This value is used to weight factor risk.
	 * 
	 * @param factorWeight
	 *            factor risk weight
	 */
	public void setFactorWeight(double factorWeight) {
		// Zero is allowed. NaN also passes, because any comparison with NaN is false.
		if (factorWeight < 0) {
			throw new IllegalArgumentException("Factor weight must be non-negative.");
		}
		factorWeight_ = factorWeight;
	}

	/**
	 * Sets the asset set used to calculate the variance.
	 * 
	 * @param assets
	 *            AssetSet of assets to compute variance from
	 */
	public void setGroup(AssetSet assets) {
		// Only the Group overload rejects text-unit groups; an AssetSet goes straight through.
		setAssetGroup(assets);
	}

	/**
	 * Sets the group used to calculate the variance.
	 * 
	 * @param assets
	 *            group of assets to compute variance from
	 * @throws IllegalStateException
	 *             if the group is a text unit group
	 */
	public void setGroup(Group assets) {
		if (Group.isTextUnitGroup(assets)) {
			throw new IllegalStateException(ErrorMessageHandler.getAssetCannotBeTextGroupError(assets));
		}
		setAssetGroup(assets);
	}

	/**
	 * Sets the riskmodel used to compute the objective value.
	 * 
	 * @param riskmodel
	 *            risk model
	 */
	public void setRiskModel(RiskModel riskmodel) {
		referenceCheck();
		if (null != riskmodel) {
			validityCheck(riskmodel);
			super.addReference(riskmodel);
		}

		if (null != riskmodel_) {
			super.removeReference(riskmodel_);
		}
		riskmodel_ = riskmodel;
	}

	@Override
	public void setSelectedFactors(List<String> selectedFactors) {
		// The caller's list itself is kept. Later changes to it show up here.
		selectedFactors_ = selectedFactors;	
	}

	@Override
	public List<String> getSelectedFactors() {
		return selectedFactors_;
	}

	/**
	 * Sets the risk uncertainty model to use with this objective term.
	 * 
	 * @param riskUncertaintyModel
	 *            the risk uncertainty model to use
	 */
	public void setRiskUncertaintyModel(RiskUncertaintyModel riskUncertaintyModel) {
		referenceCheck();
		if (null != riskUncertaintyModel) {
			validityCheck(riskUncertaintyModel);
			super.addReference(riskUncertaintyModel);
		}

		if (null != riskUncertaintyModel_) {
			super.removeReference(riskUncertaintyModel_);
		}
		riskUncertaintyModel_ = riskUncertaintyModel;
	}

	/**
	 * This value is used to weight specific risk.
	 * 
	 * @param specificWeight
	 *            specific risk weight
	 */
	public void setSpecificWeight(double specificWeight) {
		// Zero is allowed. NaN also passes, because any comparison with NaN is false.
		if (specificWeight < 0) {
			throw new IllegalArgumentException("Specific weight must be non-negative.");
		}
		specificWeight_ = specificWeight;
	}
	
	/**
	 * Get Properties supported in Efficient Frontier canvases inherently 
	 * for this objective term type.
	 */
	public static List<String> getFrontierSupportedProperties() {
		return Collections.unmodifiableList(frontierSupportedProperties_);
	}

	@Override
	public LinkedHashSet<ReferencedElement> getReferencedElements() {
		return CollectionUtils.sanitizedLinkedHashSetOf(assetGroup_, benchmark_, riskmodel_, riskUncertaintyModel_);
	}
}
