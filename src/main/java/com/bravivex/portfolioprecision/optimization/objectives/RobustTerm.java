package com.bravivex.portfolioprecision.optimization.objectives;

import com.bravivex.portfolioprecision.AlphaUncertaintyModel;
import com.bravivex.portfolioprecision.AssetSet;
import com.bravivex.portfolioprecision.Group;
import com.bravivex.portfolioprecision.License;
import com.bravivex.portfolioprecision.ReferencedElement;
import com.bravivex.portfolioprecision.Unit;
import com.bravivex.portfolioprecision.Workspace;
import com.bravivex.portfolioprecision.optimization.ObjectiveTerm;
import com.bravivex.portfolioprecision.optimization.SanityCheckException;
import com.bravivex.portfolioprecision.optimization.Strategy;
import com.bravivex.portfolioprecision.utils.CollectionUtils;
import com.bravivex.portfolioprecision.utils.ErrorMessageHandler;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;

/**
 * Represents a robust objective term.
 * 
 */
public class RobustTerm extends ObjectiveTerm {
	/**
	 * Group whose value is the alpha, or forecast returns.
	 */
	private Group alphaGroup_;

	/**
	 * All assets considered
	 */
	private AssetSet assets_;

	/**
	 * Model that estimates alpha return uncertainty
	 */
	private AlphaUncertaintyModel aumodel_;

	/**
	 * Weighting factor for robust term
	 */
	private double kappa_;

	/**
	 * Benchmark group
	 */
	private Group bm_;
	
	/**
	 * Properties inherently supported in Efficient Frontier canvases for this objective term type.
	 */
	private static ArrayList<String> frontierSupportedProperties_;
	static {
		frontierSupportedProperties_ = new ArrayList<String>();
		frontierSupportedProperties_.add("weight");
		frontierSupportedProperties_.add("kappa");
	}

	/**
	 * Throws IllegalArgumentException when the robust license check fails. In that case the partly
	 * built term is destroyed before the exception leaves the constructor.
	 */
	public RobustTerm(Strategy s, String id, String desc) {
		super(s, id, desc);
		checkLicense();
		setDefaultWeight(1);
	}

	@Override
	public void destroy() {
		// Releases each reference this term holds before the base class tears the term down.
		// Fields that are still null were never referenced, so they are skipped.
		referenceCheck();
		if (null != assets_) {
			removeReference(assets_);
		}

		if (null != alphaGroup_) {
			removeReference(alphaGroup_);
		}

		if (null != aumodel_) {
			removeReference(aumodel_);
		}
		
		if (null != bm_) {
			removeReference(bm_);
		}

		// now actually destroy this
		super.destroy();
	}

	/**
	 * The alpha (or forecast return) group. The value will be read from this
	 * group.
	 * 
	 * @return alpha group value
	 */
	public Group getAlphaGroup() {
		validityCheck();
		return alphaGroup_;
	}

	/**
	 * Model that estimates the uncertainty of alpha returns
	 * 
	 * @return AlphaUncertaintyModel object
	 */
	public AlphaUncertaintyModel getAlphaUncertaintyModel() {
		validityCheck();
		return aumodel_;
	}

	/**
	 * Base asset set on which optimizer assets are based
	 * 
	 * @return AssetSet object
	 */
	public AssetSet getBaseAssetSet() {
		validityCheck();
		return assets_;
	}

	/**
	 * Benchmark group
	 * 
	 * @return group object referenced as benchmark
	 */
	public Group getBenchmark() {
		validityCheck();
		return bm_;
	}
	/**
	 * Penalty factor for robust term
	 * 
	 * @return weighting value for robust term
	 */
	public Double getKappa() {
		validityCheck();
		return kappa_;
	}

	@Override
	public ObjectiveTerm makeCopy(Strategy strat, String identity) {
		// Each setter below adds the new term's own reference to the shared element. Because the
		// copy is built in the target strategy, it keeps no reference of the source term.
		RobustTerm term = new RobustTerm(strat, identity, getDescription());
		copySettingsTo(term);
		term.setAlphaGroup(alphaGroup_);
		term.setBaseAssetSet(assets_);
		term.setKappa(kappa_);
		term.setAlphaUncertaintyModel(aumodel_);
		term.setAccountQual(qualification_);
		term.setPeriod(period_);
		term.setBenchmark(bm_);
		return term;
	}

	@Override
	public void sanityCheck() throws SanityCheckException {
		validityCheck();

		// The asset set and uncertainty model are required. The alpha group and benchmark are
		// optional and are checked only when set. A kappa of zero passes.
		boolean sane = assets_ != null && assets_.isValid();
		if (!sane) {
			throw new SanityCheckException("asset set invalid");
		}

		sane = alphaGroup_ == null || alphaGroup_.isValid();
		if (!sane) {
			throw new SanityCheckException("alpha group invalid");
		}

		sane = aumodel_ != null && aumodel_.isValid();
		if (!sane) {
			throw new SanityCheckException("uncertainty model invalid");
		}

		sane = kappa_ >= 0;
		if (!sane) {
			throw new SanityCheckException("kappa must be >= 0");
		}

		if (bm_ != null && !bm_.canBeBenchmark()) {
			throw new SanityCheckException("benchmark is invalid");
		}
	}

	/**
	 * The alpha (or forecast return) group. The value will be read from this
	 * group.
	 * 
	 * @param g
	 *            alpha group
	 * @throws IllegalArgumentException
	 *             if the group does not use the correct unit
	 */
	public void setAlphaGroup(Group g) {
		// This check runs before referenceCheck. A null group passes every check and clears the
		// alpha group.
		if (Group.isTextUnitGroup(g)) {
			throw new IllegalStateException(ErrorMessageHandler.getAlphaCannotBeTextGroupError(g));
		}
		referenceCheck();
		if (g != null) {
			// The unit must be the very same object as the third workspace default unit, because
			// the comparison is by reference.
			Unit requiredUnit = Workspace.DEFAULT_GROUP_UNITS.get(Workspace.DEFAULT_GROUP_ALPHAS);
			if (g.getUnit() != requiredUnit) {
				throw new IllegalArgumentException("required unit is " + requiredUnit);
			}
			validityCheck(g);
			// The new reference is added before the old one is removed, so setting the current
			// group again keeps it referenced throughout.
			super.addReference(g);
		}

		if (null != alphaGroup_) {
			super.removeReference(alphaGroup_);
		}
		alphaGroup_ = g;
	}

	/**
	 * Model that estimates the uncertainty of alpha returns
	 * 
	 * @param aumodel
	 *            AlphaUncertaintyModel object
	 */
	public void setAlphaUncertaintyModel(AlphaUncertaintyModel aumodel) {
		// Null clears the model, and sanityCheck then fails until a model is set again.
		referenceCheck();
		if (null != aumodel) {
			validityCheck(aumodel);
			super.addReference(aumodel);
		}

		if (null != aumodel_) {
			super.removeReference(aumodel_);
		}
		aumodel_ = aumodel;
	}

	/**
	 * Base asset set on which optimizer assets are based. The set must be valid
	 * at the time of setting.
	 * 
	 * @param assets
	 *            AssetSet object
	 */
	public void setBaseAssetSet(AssetSet assets) {
		referenceCheck();
		// There is no null branch here: the asset set is always validated and referenced.
		validityCheck(assets);
		super.addReference(assets);

		if (null != assets_) {
			// drop the reference to the old one
			super.removeReference(assets_);
		}

		assets_ = assets;
	}

	/**
	 * Set the benchmark for ObjectiveTerm. Benchmarks may be set to null.
	 * 
	 * @param benchmark
	 *            group object to use as benchmark
	 */
	public void setBenchmark(Group benchmark) {
		referenceCheck();
		if (null != benchmark) {
			validityCheck(benchmark);
			super.addReference(benchmark);
		}

		if (null != bm_) {
			super.removeReference(bm_);
		}
		bm_ = benchmark;
	}

	/**
	 * Penalty factor for robust term
	 * 
	 * @param kappa
	 *            weighting value for robust term
	 */
	public void setKappa(double kappa) {
		// There is no range check here. A negative kappa is rejected only later, by sanityCheck.
		referenceCheck();
		kappa_ = kappa;
	}
	
	/**
	 * Get Properties supported in Efficient Frontier canvases inherently 
	 * for this objective term type.
	 */
	public static List<String> getFrontierSupportedProperties() {
		// Callers get a read-only view of the shared static list, so the listed properties cannot
		// be changed through it.
		return Collections.unmodifiableList(frontierSupportedProperties_);
	}

	private void checkLicense() {
		try {
			// On failure only the message of the original exception is carried into the new one.
			License.checkValidLicense("Axioma_Robust");
		} catch (IllegalArgumentException ex) {
			destroy();
			throw new IllegalArgumentException(ex.getMessage());
		}
	}

	@Override
	public LinkedHashSet<ReferencedElement> getReferencedElements() {
		// The elements are listed in the order alpha group, benchmark, uncertainty model, asset
		// set. Any of them may still be null when passed in.
		return CollectionUtils.sanitizedLinkedHashSetOf(alphaGroup_, bm_, aumodel_, assets_);
	}
}
