/*
 * An objective term that measures risk over an asset group, given as either an AssetSet or a
 * Group, with an optional benchmark. It needs a risk model and may also have a risk uncertainty
 * model, non-negative factor and specific weights, and a selected-factor list. Each of the four
 * referenced elements is set through a setter that registers it with the base term and releases
 * the element it replaces. destroy releases all four before the base destroy. sanityCheck tests
 * them in a fixed order and throws on the first failure, and makeCopy rebuilds the term through
 * the same setters so the copy owns its references.
 */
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
 * RiskTerm objective.
 */
public class RiskTerm extends ObjectiveTerm implements HoldingsDecompositionBase, SelectedFactors {
	
	
	/**
	 * Declared as ReferencedElement so that both setGroup overloads can store into it through
	 * setAssetGroup.
	 */
	private ReferencedElement assetGroup_;
	private Group benchmark_;
	/**
	 * Defaults to 1.0; setFactorWeight rejects negatives, while zero is accepted.
	 */
	private double factorWeight_ = 1.0;
	private RiskModel riskmodel_;
	private RiskUncertaintyModel riskUncertaintyModel_ = null;
	/**
	 * Defaults to 1.0; setSpecificWeight rejects negatives, while zero is accepted.
	 */
	private double specificWeight_ = 1.0;
	/**
	 * Null until set; not a referenced element, so it is neither validated nor released by
	 * destroy.
	 */
	private List<String> selectedFactors_;

	/**
	 * Four names are exposed to the efficient frontier: the term weight, both component weights
	 * and the alpha factor volatility.
	 */
	private static ArrayList<String> frontierSupportedProperties_ = new ArrayList<>();
	static {
		frontierSupportedProperties_.add("weight");
        frontierSupportedProperties_.add("factor weight");
        frontierSupportedProperties_.add("specific weight");
        frontierSupportedProperties_.add("alpha factor volatility");
	}

	public RiskTerm(Strategy s, String id, String desc) {
		super(s, id, desc);
		this.setDefaultWeight(1.0);
	}
	
	@Override
	public void destroy() {
		// Checked before any of the four references is released, matching the setters that added
		// them.
		referenceCheck();

		if (assetGroup_ != null) {
			super.removeReference(assetGroup_);
		}
		if (benchmark_ != null) {
			super.removeReference(benchmark_);
		}
		if (riskmodel_ != null) {
			super.removeReference(riskmodel_);
		}
		if (riskUncertaintyModel_ != null) {
			super.removeReference(riskUncertaintyModel_);
		}
		super.destroy();
	}
	
	public Group getBenchmark() {
		validityCheck();
		return benchmark_;
	}

	public double getFactorWeight() {
		// Plain value getter with no validityCheck, unlike the getters for referenced elements.
		return factorWeight_;
	}

	public RiskModel getRiskModel() {
		validityCheck();
		return riskmodel_;
	}

	public RiskUncertaintyModel getRiskUncertaintyModel() {
		validityCheck();
		return riskUncertaintyModel_;
	}

	public double getSpecificWeight() {
		return specificWeight_;
	}

	public ReferencedElement getGroup() {
		validityCheck();
		return assetGroup_;
	}

	@Override
	public ObjectiveTerm makeCopy(Strategy strat, String identity) {
		
		// References are copied through the setters so the copy registers them itself, while the
		// two weights are plain doubles assigned directly.
		RiskTerm term = new RiskTerm(strat, identity, getDescription());
		copySettingsTo(term);
		term.setBenchmark(benchmark_);
		term.setAssetGroup(assetGroup_);
		term.setRiskModel(riskmodel_);
		term.setAccountQual(qualification_);
		term.setPeriod(period_);
		term.setRiskUncertaintyModel(riskUncertaintyModel_);
		term.factorWeight_ = factorWeight_; 
		term.specificWeight_ = specificWeight_;
		// The copy gets its own factor list object.
		term.setSelectedFactors(getSelectedFactors() == null ? null : new ArrayList<String>(getSelectedFactors()));

		return term;
	}

	@Override
	public void sanityCheck() throws SanityCheckException {
		validityCheck();

		// The asset group and risk model are required, but the benchmark and uncertainty model may
		// be null. Example: a valid group, a null benchmark, a valid model and no uncertainty
		// model pass all four tests.
		boolean sane = (assetGroup_ != null) && assetGroup_.isValid();
		if (!sane) {
			throw new SanityCheckException("asset group invalid");
		}

		// Each earlier failure has already thrown, so sane is true on entry and this &= acts as a
		// plain test of the new condition.
		sane &= (benchmark_ == null || benchmark_.isValid());
		if (!sane) {
			throw new SanityCheckException("benchmark group invalid");
		}

		sane &= (riskmodel_ != null) && riskmodel_.isValid();
		if (!sane) {
			throw new SanityCheckException("riskmodel invalid");
		}

		sane &= (riskUncertaintyModel_ == null || riskUncertaintyModel_.isValid());
		if (!sane) {
			throw new SanityCheckException("risk uncertainty model invalid");
		}
	}

	private void setAssetGroup(ReferencedElement assets) {
		// Unlike the public setters, this has no null branch: validityCheck and addReference run
		// on whatever is passed.
		referenceCheck();

		validityCheck(assets);
		super.addReference(assets);

		if (assetGroup_ != null) {
			super.removeReference(assetGroup_);
		}
		assetGroup_ = assets;
	}

	public void setBenchmark(Group benchmark) {
		// Text-unit benchmarks are rejected before referenceCheck, leaving the term unchanged.
		if (Group.isTextUnitGroup(benchmark)) {
			throw new IllegalStateException(ErrorMessageHandler.getBenchmarkCannotBeTextGroupError(benchmark));
		}
		referenceCheck();

		// A null benchmark clears it: no reference is added and the old one is released.
		if (benchmark != null) {
			validityCheck(benchmark);
			super.addReference(benchmark);
		}
		if (benchmark_ != null) {
			super.removeReference(benchmark_);
		}
		benchmark_ = benchmark;
	}

	public void setRiskModel(RiskModel riskmodel) {
		referenceCheck();

		// Null clears the model here, but sanityCheck will then fail with "riskmodel invalid".
		if (riskmodel != null) {
			validityCheck(riskmodel);
			super.addReference(riskmodel);
		}
		if (riskmodel_ != null) {
			super.removeReference(riskmodel_);
		}
		riskmodel_ = riskmodel;
	}
	
	@Override
	public void setSelectedFactors(List<String> selectedFactors) {
		// Stores the caller's list itself with no referenceCheck; makeCopy is the place that makes
		// a separate list.
		selectedFactors_ = selectedFactors;
	}
	
	@Override
	public List<String> getSelectedFactors() {
		return selectedFactors_;
	}

	public void setRiskUncertaintyModel(RiskUncertaintyModel riskUncertaintyModel) {
		referenceCheck();

		// Same add-then-release order as the other reference setters; null removes the uncertainty
		// model.
		if (riskUncertaintyModel != null) {
			validityCheck(riskUncertaintyModel);
			super.addReference(riskUncertaintyModel);
		}
		if (riskUncertaintyModel_ != null) {
			super.removeReference(riskUncertaintyModel_);
		}
		riskUncertaintyModel_ = riskUncertaintyModel;
	}

	public void setFactorWeight(double factorWeight) {
		// Example: -0.5 throws and leaves the weight unchanged, while 0.0 is stored.
		if (factorWeight < 0.0) {
			throw new IllegalArgumentException("Factor weight must be non-negative.");
		}
		factorWeight_ = factorWeight;
	}

	/**
	 * The AssetSet overload skips the text-unit test that the Group overload applies.
	 */
	public void setGroup(AssetSet assets) {
		setAssetGroup(assets);
	}
	
	public void setGroup(Group assets) {
		if (Group.isTextUnitGroup(assets)) {
			throw new IllegalStateException(ErrorMessageHandler.getAssetCannotBeTextGroupError(assets));
		}
		setAssetGroup(assets);
	}
	
	public void setSpecificWeight(double specificWeight) {
		// Same rule as the factor weight: only negative values are rejected.
		if (specificWeight < 0.0) {
			throw new IllegalArgumentException("Specific weight must be non-negative.");
		}
		specificWeight_ = specificWeight;
	}
	
    /**
     * returns a list of the properties of this class that are supported by the efficient frontier.
     * @return list of supported property strings
     */
    public static List<String> getFrontierSupportedProperties() {
        // Returns a read-only view of the shared static list.
        return Collections.unmodifiableList(frontierSupportedProperties_);
    }
	
	/**
	 * @return a set of the non-null ReferencedElements that participate in
	 *         this relationship
	 */
	@Override
	public LinkedHashSet<ReferencedElement> getReferencedElements() {
	    // Null entries are dropped, and the order is asset group, benchmark, risk model, then
	    // uncertainty model.
	    return CollectionUtils.sanitizedLinkedHashSetOf(new ReferencedElement[]{assetGroup_, benchmark_, riskmodel_,
	            riskUncertaintyModel_});
	}
}
