package com.bravivex.portfolioprecision.optimization.objectives;

import com.bravivex.portfolioprecision.AssetSet;
import com.bravivex.portfolioprecision.ReferencedElement;
import com.bravivex.portfolioprecision.TransactionCostModel;
import com.bravivex.portfolioprecision.optimization.ObjectiveTerm;
import com.bravivex.portfolioprecision.optimization.SanityCheckException;
import com.bravivex.portfolioprecision.optimization.Strategy;
import com.bravivex.portfolioprecision.utils.CollectionUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;

/**
 * Objective term for the transaction cost of an asset set, using the
 * workspace's rebalancing transaction cost model.
 * 
 * 
 */
public class TransactionCostTerm extends ObjectiveTerm {

	/**
	 * Base asset set. It stays null until setBaseAssetSet is called, and sanityCheck fails while
	 * it is null.
	 */
	private AssetSet assets_;

	/**
	 * Transaction cost model
	 */
	private TransactionCostModel costModel_;

	/**
	 * Properties inherently supported in Efficient Frontier canvases for this objective term type.
	 */
	private static ArrayList<String> frontierSupportedProperties_;
	static {
		frontierSupportedProperties_ = new ArrayList<String>();
		frontierSupportedProperties_.add("weight");
	}

	public TransactionCostTerm(Strategy s, String id, String desc) {
		super(s, id, desc);
		setDefaultWeight(1);
		// The cost model comes from the strategy's workspace and has no setter. A copy therefore
		// takes the model of its target strategy's workspace, not this term's model.
		costModel_ = s.getWorkspace().getRebalancingTransactionCostModel();
		// Referenced at once so that destroy can release it. The null guard in destroy covers the
		// case where the workspace returned none.
		super.addReference(costModel_);
	}

	@Override
	public void destroy() {
		referenceCheck();

		if (null != costModel_) {
			super.removeReference(costModel_);
		}

		if (null != assets_) {
			super.removeReference(assets_);
		}

		// now actually destroy this
		super.destroy();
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

	@Override
	public ObjectiveTerm makeCopy(Strategy strat, String identity) {
		TransactionCostTerm term = new TransactionCostTerm(strat, identity, getDescription());
		copySettingsTo(term);
		// The cost model is not set here; the constructor above already took it from the target
		// strategy.
		if (null != assets_) {
			term.setBaseAssetSet(assets_);
		}
		term.setAccountQual(qualification_);
		term.setPeriod(period_);
		return term;
	}

	@Override
	public void sanityCheck() throws SanityCheckException {
		validityCheck();

		boolean insane = (assets_ == null || !assets_.isValid());
		if (insane) {
			throw new SanityCheckException("base set invalid");
		}
	}

	/**
	 * Base asset set on which optimizer assets are based
	 * 
	 * @param assets
	 *            AssetSet object
	 */
	public void setBaseAssetSet(AssetSet assets) {
		referenceCheck();
		// There is no null branch here: the set is always validated and referenced.
		validityCheck(assets);

		super.addReference(assets);
		if (null != assets_) {
			super.removeReference(assets_);
		}
		assets_ = assets;
	}

	/**
	 * Get Properties supported in Efficient Frontier canvases inherently 
	 * for this objective term type.
	 */
	public static List<String> getFrontierSupportedProperties() {
		return Collections.unmodifiableList(frontierSupportedProperties_);
	}

	/**
	 * Gets the currently set TransactionCostModel
	 * 
	 * @return TransactionCostModel being used
	 */
	public TransactionCostModel getTransactionCostModel() {
		validityCheck();
		return costModel_;
	}

	@Override
	public LinkedHashSet<ReferencedElement> getReferencedElements() {
		// The elements are listed in the order asset set, cost model.
		return CollectionUtils.sanitizedLinkedHashSetOf(assets_, costModel_);
	}
}
