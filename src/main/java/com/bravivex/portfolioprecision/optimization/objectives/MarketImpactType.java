package com.bravivex.portfolioprecision.optimization.objectives;

/**
 * object representing legal market impact types.
 */
public class MarketImpactType {

	/**
	 * MI Type for Quadratic
	 */
	public static final MarketImpactType QUADRATIC = new MarketImpactType("QUADRATIC");
	/**
	 * MI Type for Three Halves usual power law
	 */
	public static final MarketImpactType THREE_HALVES_POWER = new MarketImpactType("THREE_HALVES_POWER");
	/**
	 * MI Type for Five Thirds possible "power law"  exponent
	 */
	public static final MarketImpactType FIVE_THIRDS_POWER = new MarketImpactType("FIVE_THIRDS_POWER");
	
	
	private final String valString_;

	/**
	 * Only the three constants above ever exist, so instances can be compared by identity.
	 */
	private MarketImpactType(String val) {
		valString_ = val;
	}

	/**
	 * @return this Market Impact type as a simple FIDD string.
	 */
	@Override
	public String toString() {
		return valString_;
	}

	/**
	 * @return returns a Market Impact type from a FIDD string.
	 */
	public static MarketImpactType valueOf(String string) {
		// A null name returns null instead of throwing. Unknown names throw. Matching ignores
		// case, so "quadratic" gives QUADRATIC.
		MarketImpactType mit = null;
		if (string != null) {
			if (string.equalsIgnoreCase(QUADRATIC.toString())){
				mit = QUADRATIC;
			} else if (string.equalsIgnoreCase(THREE_HALVES_POWER.toString())) {
				mit = THREE_HALVES_POWER;
			} else if (string.equalsIgnoreCase(FIVE_THIRDS_POWER.toString())) {
				mit = FIVE_THIRDS_POWER;
			} else {
				throw new IllegalArgumentException("invalid Market Impact Type: " + string);
			}
		}
		return mit;
	}
}
