package com.bravivex.portfolioprecision;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Used to look at risk characteristics of subgroup assets which are part of the
 * main group and metagroup. This allows you to group securities using any set
 * of criteria or create a model of holdings in a benchmark.
 * This metagroup risk characteristics calculator handles
 * the complex linking and error processing of a metagroup holdings against a
 * sub group of holdings.
 * For instance
 * 1) use metagroup to group holdings based on some your own set of criterion
 * (e.g. fund family, etc.).
 * 2) if you wish to determine how the members of the main (portfolio) group
 * measure up on some desired characteristic.
 * Or,
 * 1) if you wish to construct a model portfolio to hedge a benchmark by downsizing a set
 * of securities (large holding) to a new smaller set of securities (small
 * holdings)
 */
public class MetagroupRiskCharacteristicsCalculator extends RiskCharacteristicsCalculator {

	private String metagroupId_;
	private String groupId_;

	public MetagroupRiskCharacteristicsCalculator(String metagroupId, String groupId) {
		this.metagroupId_ = metagroupId;
		this.groupId_ = groupId;
	}

	public MetagroupRiskCharacteristicsCalculator(FactorRiskModel factorRiskModel, String metagroupId,
			String groupId) {
		super(factorRiskModel);
		this.metagroupId_ = metagroupId;
		this.groupId_ = groupId;
	}

	/**
	 * The constructors only store ids. Lookup happens on each use, so a metagroup that is missing
	 * or has been removed fails here with IllegalStateException.
	 */
	private Metagroup getMetagroup() {
		Metagroup metagroup = getWorkspace().getMetagroup(this.metagroupId_);

		if (metagroup == null) {
			throw new IllegalStateException("The metagroup \"" + this.metagroupId_ + "\" does not exist.");
		}

		return metagroup;
	}
	
	/**
	 * Returns id of metagroup. 
	 * @return metagroup id
	 */
	public String getMetagroupId() {
		return metagroupId_;
	}

	private Group getGroup() {
		Group group = getWorkspace().getGroup(this.groupId_);

		if (group == null) {
			throw new IllegalStateException("The group \"" + this.groupId_ + "\" does not exist.");
		}

		return group;
	}
	
	
	/**
	 * Returns id of group. 
	 * @return group id
	 */
	public String getGroupId() {
		return groupId_;
	}
	
	/**
	 * Returns the residual risk, holdings in main group which belong to
	 * metagroup
	 * 
	 * <pre>
	 * Metagroup mg = ws.createMetagroup(&quot;MG1&quot;, &quot;&quot;, CategorizationCriteria.customCategorization);
	 * 
	 * FactorRiskModel frm = ws.createFactorRiskModel(&quot;MyModel&quot;);
	 * frm.setUniverse(ws.getDefaultUniverse());
	 * 
	 * AutoCompleter result = ws.autoCompleteAssignments(ws.getDefaultUniverse(), mg,
	 * 		new Date(System.currentTimeMillis()));
	 * mg = result.getGroup();
	 * 
	 * RiskCharacteristicsCalculator rcc = mg.createRiskCharacteristicsCalculator(frm);
	 * double residualRisk = rcc.computeSpecificRisk();
	 * </pre>
	 * 
	 * <p>
	 * Notes:
	 * <ol>
	 * <li>You must first <kbd>{@linkplain com.bravivex.portfolioprecision.FactorRiskModel#computeCovarianceMatrix(String...) build
	 * covariance matrix} </kdb > before calling this method.</li>
	 * </ol>
	 * 
	 * 
	 * <p>
	 * See also: {@link AutoCompleter},
	 * {@link Workspace#autoCompleteAssignments(Universe, Metagroup, java.util.Date)}
	 * 
	 * @return residual risk scaled to a holdings of <kbd>1 in the group</kbd>
	 */
	@Override
	public double computeSpecificRisk() {
		Group price = getFactorRiskModel().getWorkspace().getDefaultPriceGroup();
		// The group's holdings are cut down to the metagroup's assets and then rescaled to a total
		// value of 1.0. The specific risk is therefore per unit of currency, and the group's
		// absolute size has no effect on it.
		NontaxableHoldings nonTaxableHoldings = transformIntersectionAsHoldings(getMetagroup(), getGroup());
		nonTaxableHoldings.scaleCurrencyValueTo(1.0, price);
		Analytics analytics = new Analytics(price);

		double specificRisk = 0.0;

		// destroy() sits in finally, so the Analytics instance is released even when the risk
		// computation throws.
		try {
			specificRisk = analytics.computeSpecificRiskFromHoldings(getFactorRiskModel()
					.getOriginalFactorRiskModel(), nonTaxableHoldings);
		} finally {
			analytics.destroy();
		}

		return specificRisk;
	}

	/**
	 * Returns the factor exposures, holdings in main group which belong to
	 * metagroup
	 * 
	 * <pre>
	 * Metagroup mg = ws.createMetagroup(&quot;MG1&quot;, &quot;&quot;, CategorizationCriteria.customCategorization);
	 * 
	 * FactorRiskModel frm = ws.createFactorRiskModel(&quot;MyModel&quot;);
	 * frm.setUniverse(ws.getDefaultUniverse());
	 * 
	 * AutoCompleter result = ws.autoCompleteAssignments(ws.getDefaultUniverse(), mg,
	 * 		new Date(System.currentTimeMillis()));
	 * mg = result.getGroup();
	 * 
	 * RiskCharacteristicsCalculator rcc = mg.createRiskCharacteristicsCalculator(frm);
	 * LinkedHashMap factorExposures = rcc.computeFactorExposures();
	 * </pre>
	 * 
	 * Notes:
	 * <ol>
	 * <li>You must first <kbd>{@linkplain FactorRiskModel#computeCovarianceMatrix(String...) build
	 * covariance matrix} </kdb > before calling this method.</li>
	 * </ol>
	 * 
	 * <p>
	 * See also: {@link AutoCompleter},
	 * {@link Workspace#autoCompleteAssignments(Universe, Metagroup, java.util.Date)}
	 * 
	 * @return factor exposures by factor name, computed for holdings scaled to
	 *         <kbd>1 in the group</kbd>
	 */
	@Override
	public LinkedHashMap<String, Double> computeFactorExposures() {
		Group price = getFactorRiskModel().getWorkspace().getDefaultPriceGroup();
		// Same preparation as computeSpecificRisk: intersect the holdings and scale them to a
		// total value of 1.0, so each exposure is per unit of currency.
		NontaxableHoldings nonTaxableHoldings = transformIntersectionAsHoldings(getMetagroup(), getGroup());
		nonTaxableHoldings.scaleCurrencyValueTo(1.0, price);
		Analytics analytics = new Analytics(price);

		LinkedHashMap<String, Double> factorExposures = new LinkedHashMap<String, Double>();
		double[] values = null;

		try {
			values = analytics.computeFactorExposures(getFactorRiskModel().getOriginalFactorRiskModel(),
					nonTaxableHoldings);
			String[] factorNames = getFactorRiskModel().getFactorNames();

			// Exposures are returned as an array with no names attached. Each one is matched to a
			// factor name by position, so the two lengths must be equal before pairing.
			if (factorNames.length != values.length) {
				throw new IllegalStateException(
						"The number of factors does not equal the number of values returned");
			}

			// The LinkedHashMap keeps exposures in the model's factor-name order.
			for (int i = 0; i < values.length; i++) {
				factorExposures.put(factorNames[i], values[i]);
			}
		} finally {
			analytics.destroy();
		}

		return factorExposures;
	}

	/**
	 * Returns a set of holdings that are the intersection of all of the assets
	 * in metagroup with the assets in the group.
	 * 
	 * @param metagroup
	 *            the metagroup whose assets are intersected
	 * @param group
	 *            the group whose holdings are kept
	 * @return holdings of the group restricted to the assets of the metagroup
	 */
	private NontaxableHoldings transformIntersectionAsHoldings(Metagroup metagroup, Group group) {
		// The 1.0 passed here does not set the final size, because the callers rescale afterwards
		// with scaleCurrencyValueTo. Only the relative weights in the group matter.
		Set<AssetValue> groupAssetValues = group.getAsHoldings(1.0).getHoldings();
		Set<AssetValue> intersection = this.getIntersection(groupAssetValues, metagroup.getAssets());

		NontaxableHoldings intersectedHoldings = new NontaxableHoldings(intersection);

		return intersectedHoldings;
	}

	/**
	 * Entries come from the first collection, in its order. The second collection only decides
	 * whether an entry is kept. If the two share no assets, the result is empty.
	 */
	private Set<AssetValue> getIntersection(Collection<AssetValue> assetValues1, Collection<Asset> assetList2) {
		Set<AssetValue> intersection = new LinkedHashSet<AssetValue>();

		for (AssetValue asset1 : assetValues1) {
			if (assetList2.contains(asset1.getAsset())) {
				intersection.add(asset1);
			}
		}

		return intersection;
	}

	/**
	 * Link the model as dependent to the appropriate group and metagroup.
	 */
	@Override
	public void linkFactorRiskModelAsDependent() {
		// Both computations read the metagroup and the group, so the model is registered as a
		// dependent of each.
		getMetagroup().addDependent(getFactorRiskModel());
		getGroup().addDependent(getFactorRiskModel());
	}

}
