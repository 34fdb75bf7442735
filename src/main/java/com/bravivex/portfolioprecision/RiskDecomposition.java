package com.bravivex.portfolioprecision;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

/**
 * Class to encapsulate all things related to a risk decomposition. On
 * construction the total, specific and factor risk, the risk of every node of
 * the root metagroup tree and the variance contributions are computed and
 * stored.
 */
public class RiskDecomposition {
	
	/**
	 * Factor type of the market factor.
	 */
	public static final String FACTOR_TYPE_MARKET = "Market";
	/**
	 * Factor type of the industry factors.
	 */
	public static final String FACTOR_TYPE_INDUSTRY = "Industry";
	/**
	 * Factor type of the country factors.
	 */
	public static final String FACTOR_TYPE_COUNTRY = "Country";

	private static final boolean DEBUG = false;

	private FactorRiskModel factorRiskModel;
	private FactorRiskModel workingRiskModel;
	private UserFactorRiskModel userRiskModel;
	private Holdings holdings;
	private Metagroup rootMetaGroup;
	private Analytics analyzer;
	private boolean isCustomDecomposition = false;

	private Map<WorkspaceElement,Metagroup> parentMap = new LinkedHashMap<WorkspaceElement, Metagroup>();
	private Map<WorkspaceElement,Double> riskValues = new LinkedHashMap<WorkspaceElement,Double>();
	private Map<Metagroup,Double> varianceChildSumValues = new LinkedHashMap<Metagroup, Double>();
	private Map<Metagroup,Double> varianceContributionChildSumValues = new LinkedHashMap<Metagroup, Double>();
	private Map<String,Double> varianceContribution = new LinkedHashMap<String,Double>();
	private Double totalRisk = 0.0;
	private Double factorRisk = 0.0;
	private Double specificRisk = 0.0;
	private static Logger logger;

	private String focus;
	private Map<RiskfactorGroup,RiskfactorGroup> focusFactorMapping = null;
	private RiskfactorGroup market;

	/**
	 * Creates a new RiskDecomposition of the passed holdings against the risk
	 * model. No specific Metagroup or focus is specified. Instead, the default
	 * factor grouping is used.
	 * 
	 * @param anl The Analytics instance used to perform risk calculations
	 * @param h The holdings to be decomposed
	 * @param model The FactorRiskModel used to decompose the holdings against
	 */
	public RiskDecomposition(Analytics anl, Holdings h, FactorRiskModel model) {
		this(anl, h, model, (Metagroup) null, (String) null);
	}

	/**
	 * Creates a new RiskDecomposition of the passed holdings against the risk
	 * model. Specifies a FACTOR_TYPE_* string representing the focus of the
	 * decomposition. The default factor grouping is used.
	 * 
	 * @param anl The Analytics instance used to perform risk calculations
	 * @param h The holdings to be decomposed
	 * @param model The FactorRiskModel used to decompose the holdings against
	 * @param focus A FACTOR_TYPE_* string representing the focus. (FACTOR_TYPE_COUNTRY,
	 *            FACTOR_TYPE_INDUSTRY, or FACTOR_TYPE_MARKET)
	 */
	public RiskDecomposition(Analytics anl, Holdings h, FactorRiskModel model,
			String focus) {
		this(anl, h, model, (Metagroup) null, focus);
	}

	/**
	 * Creates a new RiskDecomposition of the passed holdings against the risk
	 * model. Specifies a Metagroup to define a custom decomposition of the
	 * factors. No specific focus is specified.
	 * 
	 * @param anl The Analytics instance used to perform risk calculations
	 * @param h The holdings to be decomposed
	 * @param model The FactorRiskModel used to decompose the holdings against
	 * @param rmg A Metagroup whose nodes represent a custom tree structure to
	 *            determine the factor grouping
	 */
	public RiskDecomposition(Analytics anl, Holdings h, FactorRiskModel model,
			Metagroup rmg) {
		this(anl, h, model, rmg, (String) null);
	}

	/*
	 * Creates a new RiskDecomposition of the passed holdings against the risk
	 * model, using an optional Metagroup representing a tree structure of the
	 * factors (null for the model's common factors metagroup) and an optional
	 * FACTOR_TYPE_* focus string (FACTOR_TYPE_COUNTRY, FACTOR_TYPE_INDUSTRY,
	 * or FACTOR_TYPE_MARKET).
	 * 
	 * Throws IllegalArgumentException if analytics, holdings or model is null,
	 * or if the focus is invalid.
	 */
	private RiskDecomposition(Analytics anl, Holdings h, FactorRiskModel model,
			Metagroup rmg, String focus) {
		RiskDecomposition.logger = Logger.getLogger(this.getClass());
		if (anl == null) {
			throw new IllegalArgumentException("Analytics can't be null");
		} else {
			this.analyzer = anl;
		}

		if (h == null) {
			throw new IllegalArgumentException("Holdings can't be null");
		} else {
			this.holdings = h;
		}

		if (model == null) {
			throw new IllegalArgumentException("Risk model can't be null");
		} else {
			this.factorRiskModel = model;
		}
		this.rootMetaGroup = rmg;
		this.focus = focus;
		initialize();
	}

	private void initialize() {
		// workingRiskModel must point at the passed model before computeGeneralRiskCharacteristics
		// reads it. Total, specific and factor risk therefore always come from the base model,
		// never from the custom or focus-shifted model chosen below.
		this.workingRiskModel = this.factorRiskModel;
		computeGeneralRiskCharacteristics();
		if (rootMetaGroup == null) {
			String mgId = factorRiskModel.getIdentity() + "."
					+ "Common Factors";
			rootMetaGroup = factorRiskModel.getWorkspace().getMetagroup(mgId);
			// Without a root metagroup the node maps and variance contributions stay empty, so
			// every node lookup returns 0.
			if (rootMetaGroup == null) return;// no default root metagroup
		}

		// hasAllRiskFactors removes each matched factor from this copy. Anything left afterwards
		// is a model factor the tree does not cover.
		Set<RiskfactorGroup> riskFactors = new HashSet<RiskfactorGroup>(
				factorRiskModel.getRiskfactors()
				);
		boolean hasAllRiskFactors = hasAllRiskFactors(rootMetaGroup, riskFactors);
		// The tree counts as custom when it has a leaf that is not a factor, a factor outside the
		// model, a repeated factor, or misses any model factor.
		this.isCustomDecomposition = (!hasAllRiskFactors || riskFactors.size()!=0);

		// the only type of focus is Country, Industry, or Market, and it is
		// not applicable to a custom decomposition.
		if (isCustomDecomposition) {
			if (this.focus != null) { // specified focus on decomposition which is incompatible with custom Metagroup
				throw new IllegalArgumentException("Focus not applicable for custom decomposition: " + this.focus);
			}
			userRiskModel = new UserFactorRiskModel(factorRiskModel.getWorkspace(),factorRiskModel, rootMetaGroup);
			this.workingRiskModel = userRiskModel;
		} else {
			if (this.focus==null) {
				this.workingRiskModel = factorRiskModel;
			} else {
				// Focus is compared ignoring case. Market passes this check but is not a
				// non-default focus, so it keeps the base model.
				if (!this.focus.equalsIgnoreCase(FACTOR_TYPE_MARKET)
						&& !this.focus.equalsIgnoreCase(FACTOR_TYPE_INDUSTRY)
						&& !this.focus.equalsIgnoreCase(FACTOR_TYPE_COUNTRY)) {
					throw new IllegalArgumentException("Invalid focus: " + this.focus);
				}
				if (hasNonDefaultFocus()) {
					// The earlier set was emptied by hasAllRiskFactors, so a fresh copy is needed
					// here.
					riskFactors = new HashSet<RiskfactorGroup>(factorRiskModel.getRiskfactors());
					// find the factors matching the focus
					List<RiskfactorGroup> targetFactors = validateFocusAndGetTargetFactorList(riskFactors);
					// validateFocusAndGetTargetFactorList also stores market, which
					// shiftFactorRisk needs. A focus with no matching factors is rejected.
					if (targetFactors != null && targetFactors.size() > 0) {
						// shift the market factor risk onto the target factors
						this.workingRiskModel = factorRiskModel.shiftFactorRisk(market,targetFactors);
						// The mapping starts empty and is filled while the node map is built
						// below. It must exist before createRiskFactorGroupMap runs.
						this.focusFactorMapping = new HashMap<RiskfactorGroup, RiskfactorGroup>();
					} else {
						throw new IllegalArgumentException("Invalid focus: " + this.focus);
					}
				} else {
					workingRiskModel = factorRiskModel;	
				}
			}
		}

		// Contributions are keyed by factor identity strings; getVarianceContribution builds the
		// matching key for each kind of decomposition.
		varianceContribution = analyzer.computeFactorVarianceDecomposition(workingRiskModel,holdings);

		Map<RiskfactorGroup[], WorkspaceElement> riskFactorRelationToRootMetagroup = createRiskFactorGroupMap(rootMetaGroup);

		Set<RiskfactorGroup[]> keys = riskFactorRelationToRootMetagroup.keySet();

		// Array keys hash by identity, so the lookups below work only with these same instances.
		// Results are matched to arrays by index, in the map's insertion order.
		RiskfactorGroup[][] decompFactorArrays = keys.toArray(new RiskfactorGroup[0][0]);

		double[] decompFactorArrayValues = analyzer.computeFactorsRisk(workingRiskModel,holdings,decompFactorArrays);

		// Insertion order puts every child before its parent. A metagroup's child sums are
		// therefore complete before it is read here and passed on to its own parent.
		for (int i = 0; i < decompFactorArrayValues.length; i++) {
			WorkspaceElement we = riskFactorRelationToRootMetagroup.get(decompFactorArrays[i]);
			// The root and the null space metagroup have no parent, so their values are not summed
			// into any node.
			Metagroup parent = this.parentMap.get(we);
			double nodeRiskValue = decompFactorArrayValues[i];

			this.riskValues.put(we, nodeRiskValue);

			// for covariance and variance decomposition values
			double variance = Math.pow(nodeRiskValue, 2);

			// Example: children with risks 3 and 4 add 9 + 16 = 25 to their parent's child
			// variance sum.
			if (parent != null) {
				addValueToMetagroupMap(this.varianceChildSumValues, parent, variance);
				addValueToMetagroupMap(this.varianceContributionChildSumValues, parent, this.getVarianceContribution(we));
			}
		}
	}

	private void computeGeneralRiskCharacteristics() {
		this.totalRisk = analyzer.computeTotalRisk(workingRiskModel,holdings);
		this.specificRisk = analyzer.computeSpecificRisk(workingRiskModel,holdings);
		this.factorRisk = analyzer.computeFactorRisk(workingRiskModel,holdings);
	}

	/*
	 * Utility method to add a metagroup and double value to a map. It will add
	 * the value onto the previously stored double value, if any, otherwise it
	 * is the initial value.
	 */
	private void addValueToMetagroupMap(
			Map<Metagroup, Double> map,
			Metagroup mg,
			Double value) {
		// A null map, metagroup or value is ignored; the first value for a metagroup is stored as
		// is.
		if (map != null && mg != null && value != null) {
			Double d = map.get(mg);
			if (d == null) {
				map.put(mg, value);
			} else {
				map.put(mg, value + d);
			}
		}
	}

	/*
	 * Finds in riskFactors the market factor, of which exactly one must exist,
	 * and stores it. Returns the list of factors whose type matches the focus
	 * (Industry or Country).
	 */
	private List<RiskfactorGroup> validateFocusAndGetTargetFactorList(
			Set<RiskfactorGroup> riskFactors) {
		List<RiskfactorGroup> targetFactors = new ArrayList<RiskfactorGroup>();

		// find market factor, exactly one must exist
		int marketFactorCount = 0;
		// focus is non-null here, as this runs only with a Country or Industry focus. The last
		// market factor seen is stored; none or more than one throws below.
		Iterator<RiskfactorGroup> riter = riskFactors.iterator();
		while (riter.hasNext()) {
			RiskfactorGroup rfg = riter.next();
			if (rfg.getFactorType().equalsIgnoreCase(RiskDecomposition.FACTOR_TYPE_MARKET)) {
				++marketFactorCount;
				market = rfg;
			} else { // collect all that match focus
				if (rfg.getFactorType().equalsIgnoreCase(RiskDecomposition.FACTOR_TYPE_INDUSTRY)
						&& focus.equalsIgnoreCase(RiskDecomposition.FACTOR_TYPE_INDUSTRY)) {
					targetFactors.add(rfg);
				} else if (rfg.getFactorType().equalsIgnoreCase(RiskDecomposition.FACTOR_TYPE_COUNTRY)
						&& focus.equalsIgnoreCase(RiskDecomposition.FACTOR_TYPE_COUNTRY)) {
					targetFactors.add(rfg);
				}
			}
		}
		if (marketFactorCount != 1) {
			throw new IllegalArgumentException("Risk model does not support focus: " + this.focus);
		}

		return targetFactors; 
	}

	/**
	 * Returns true if every leaf group of the given Metagroup (metaGroup) is a
	 * RiskfactorGroup contained in the given set, each used only once. Matched
	 * factors are removed from the set.
	 */
	private boolean hasAllRiskFactors(Metagroup metaGroup,
			Set<RiskfactorGroup> factors) {
		// An empty metagroup yields true. The check stops at the first failure, so on false the
		// set may be only partly emptied. The set is modified, so callers pass a copy.
		boolean allLeafsAreRiskFactors = true;
		for (Group g : metaGroup.getGroups()) {
			if (g instanceof RiskfactorGroup) {
				if (factors.contains(g)) {
					// remove succeeds because contains just did. A second occurrence of the same
					// factor fails contains and ends the check.
					allLeafsAreRiskFactors = factors.remove(g);
				} else {
					allLeafsAreRiskFactors = false;
				}
			} else {
				allLeafsAreRiskFactors = false;
			}
			if (!allLeafsAreRiskFactors) {
				break;
			}
		}
		if (allLeafsAreRiskFactors) {
			for (Metagroup mg : metaGroup.getMetagroups()) {
				allLeafsAreRiskFactors = hasAllRiskFactors(mg, factors);
				if (!allLeafsAreRiskFactors) {
					break;
				}
			}
		}
		return allLeafsAreRiskFactors;
	}

	/*
	 * Returns a map whose keys are the arrays of risk factor groups making up
	 * each node of the metagroup tree, mapped to that node. For a custom
	 * decomposition the null space projection metagroup is added as well.
	 * 
	 * All node risks can then be computed in a single call.
	 */
	private Map<RiskfactorGroup[],WorkspaceElement> createRiskFactorGroupMap(Metagroup mg) {
		Map<RiskfactorGroup[],WorkspaceElement> factorsMap = new LinkedHashMap<RiskfactorGroup[],WorkspaceElement>();

		this.appendMetagroupGroupMembersToRiskFactorNodeMap(factorsMap,mg,parentMap);

		if (isCustomDecomposition) {
			// add null space projection metagroup
			// to the factorsMap to get risk contribution of the unexplained risk
			Metagroup nullSpaceMg = userRiskModel.getNullSpaceProjectionFactor();
			// Every group of the null space metagroup is cast to RiskfactorGroup. It is added
			// after the tree so its risk comes from the same analyzer call, and it gets no entry
			// in parentMap.
			RiskfactorGroup[] nullSpaceFactorList = new RiskfactorGroup[nullSpaceMg.getGroupCount()];

			int i=0;
			for (Group g : nullSpaceMg.getGroups()) {
				nullSpaceFactorList[i] = (RiskfactorGroup)g;
				++i;
			}
			factorsMap.put(nullSpaceFactorList,nullSpaceMg);
		}
		return factorsMap;
	}

	/*
	 * Adds to the map passed as the first argument the risk factor groups of
	 * every group and metagroup of the given metagroup tree, recursively, and
	 * records each child's parent in pMap. Returns all risk factor groups
	 * processed below the given metagroup.
	 */
	private List<RiskfactorGroup> appendMetagroupGroupMembersToRiskFactorNodeMap(
			Map<RiskfactorGroup[],WorkspaceElement> riskfactorsNodeMap,
			Metagroup mg, Map<WorkspaceElement,Metagroup> pMap) {
		List<RiskfactorGroup> allProcessedRiskfactors = new ArrayList<RiskfactorGroup>();// list of currently processed factor groups
		RiskfactorGroup rfg;
		int groupCount = mg.getGroupCount();
		int metaCount = mg.getMetagroupCount();

		if (metaCount > 0) {
			// Child metagroups are processed first and this metagroup's own entry is added last,
			// which keeps every child ahead of its parent in the map.
			for (Metagroup _mg : mg.getMetagroups()) {
				pMap.put(_mg, mg);//map child to parent Metagroup
				allProcessedRiskfactors.addAll(this.appendMetagroupGroupMembersToRiskFactorNodeMap(
						riskfactorsNodeMap,
						_mg,
						pMap));
			}
		}
		if (groupCount > 0) {
			for (Group g : mg.getGroups()) {
				rfg = null;
				// The lookup uses the group identity with the base model identity prefix removed.
				if (isCustomDecomposition) {
					// look up the factor group of the custom risk model
					rfg = workingRiskModel.getRiskfactorGroup(translateFactorNameBack(g.getIdentity()));
				} else {
					if (this.hasNonDefaultFocus()) {
						// look up focused factor by name
						// in our focused risk model
						String name = getFactorName(g.getIdentity());
						rfg = workingRiskModel.getRiskfactorGroup(name);
						// Records which focused factor stands for each original group;
						// getVarianceContribution reads contributions through this mapping.
						focusFactorMapping.put((RiskfactorGroup)g, rfg);
					} else {
						rfg = (RiskfactorGroup)g;
					}
				}
				riskfactorsNodeMap.put(new RiskfactorGroup[] { rfg }, g);
				pMap.put(g, mg);//map group to parent Metagroup
				allProcessedRiskfactors.add(rfg);
			}
		}
		if (groupCount == 0 && metaCount == 0) {
			// empty metagroup gets an empty factor array
			riskfactorsNodeMap.put(new RiskfactorGroup[]{}, mg);
		} else {
			// A metagroup's array holds every factor below it, so its risk is the joint risk of
			// that whole subtree.
			riskfactorsNodeMap.put(allProcessedRiskfactors.toArray(new RiskfactorGroup[allProcessedRiskfactors.size()]), mg);
		}
		return allProcessedRiskfactors;
	}

	/*
	 * Removes the risk model identity prefix from a factor identity
	 */
	private String translateFactorNameBack(String name) {
		// Example: with model identity M, "M.Oil" becomes "Oil".
		return name.replaceFirst(factorRiskModel.getIdentity() + ".", "");
	}

	/**
	 * Returns true if the root metagroup does not map exactly onto the risk
	 * factors of the model, so that a custom risk model is used.
	 * 
	 * @return boolean equivalent of our isCustomDecomposition attribute
	 */
	public boolean isCustomDecomposition() {
		return isCustomDecomposition;
	}

	/**
	 * This risk model is set as part of RiskDecomposition construction and will
	 * not be modified later.
	 *
	 * @return FactorRisk Model
	 */
	public FactorRiskModel getFactorRiskModel() {
		return this.factorRiskModel;
	}

	/**
	 * Returns the direct parent Metagroup of the Group passed.
	 * 
	 * @return Metagroup parent, or null.
	 */
	public Metagroup getParent(Group g) {
		return g==null?null:parentMap.get(g);
	}

	/**
	 * 
	 * Returns the direct parent Metagroup of the Metagroup passed.
	 *
	 * @return Metagroup parent, or null.
	 */
	public Metagroup getParent(Metagroup mg) {
		return mg==null?null:parentMap.get(mg);
	}

	/**
	 * Returns the Total Risk of the holdings against the risk model passed
	 * during construction.
	 *
	 * @return Total Risk
	 */
	public double getTotalRisk() {
		return totalRisk;
	}

	/**
	 * Returns the Factor Risk of the holdings against the risk model passed
	 * during construction.
	 * 
	 * @return Factor Risk
	 */
	public double getFactorRisk() {
		return factorRisk;
	}

	/**
	 * Gives access to a model's specific risk.
	 *
	 * @return Specific Risk
	 */
	public double getSpecificRisk() {
		return specificRisk;
	}

	/**
	 * The risk of this node calculated independent of any other nodes.
	 *
	 * @param we WorkspaceElement to get risk for
	 * 
	 * @return Risk of the WorkspaceElement, 0 if unknown
	 */
	public double getRisk(WorkspaceElement we) {
		Double d = null;
		if (we != null) {
			d = this.riskValues.get(we);
		}
		return d == null?0.0:d;
	}

	/**
	 * Fetches the variance contribution of this node to the factor variance.
	 * For a Metagroup it is the sum of the contributions of its children.
	 * 
	 * @param we factor/metagroup whose variance contribution to total
	 * factor variance this method will determine
	 * 
	 * @return variance contribution of specified element, 0 if unknown
	 */
	public double getVarianceContribution(WorkspaceElement we) {
		Double d = null;
		if (we != null) {
			if (we instanceof Group) {
				Group g = (Group)we;
				if (this.isCustomDecomposition) {
					// Custom contributions are keyed by the user model identity, a '.', and the
					// group identity.
					d = varianceContribution.get(userRiskModel.getIdentity()
							+ "." + g.getIdentity());
				} else {
					if (hasNonDefaultFocus()) {
						// look up target factor for given factor from our
						// store of focused factor relations.
						RiskfactorGroup rfg = this.focusFactorMapping.get(g);
						if (rfg != null) {
							d = varianceContribution.get(rfg.getIdentity());
						}
					} else {
						d = varianceContribution.get(g.getIdentity());
					}
				}
			} else if (we instanceof Metagroup) {
				Metagroup mg = (Metagroup)we;
				// Holds the sum of its children's contributions, filled during construction.
				d = this.varianceContributionChildSumValues.get(mg);
			}
		}
		return d == null?0.0:d;
	}

	/**
	 * Returns the risk of the null space projection factor of a custom
	 * decomposition, i.e. the risk not explained by the given hierarchy.
	 * Returns 0 if this is not a custom decomposition.
	 *
	 * @return Unexplained Risk
	 */
	public double getUnexplainedRisk() {
		// The null space metagroup is stored in riskValues only for a custom decomposition.
		return isCustomDecomposition?riskValues.get(userRiskModel.getNullSpaceProjectionFactor()):0.0;
	}

	/**
	 * Returns the risk model focus that was set during construction, if any.
	 *
	 * @return Current factor risk focus of the object.
	 */
	public String getFocus() {
		return focus;
	}

	/**
	 * Returns whether the focus is Country or Industry.
	 * 
	 * @return true if focus is Country or Industry
	 */
	public boolean hasNonDefaultFocus() {
		// Market focus is valid but returns false, so it leaves the risk model unshifted.
		return focus != null
				&& (focus.equalsIgnoreCase(FACTOR_TYPE_COUNTRY) || focus
						.equalsIgnoreCase(FACTOR_TYPE_INDUSTRY));
	}

	/**
	 * Returns the Metagroup passed during construction, or, if none was
	 * passed, the risk model's common factors Metagroup.
	 *
	 * @return Root Metagroup being used or null if no common factors metagroup
	 * exists.
	 */
	public Metagroup getRootMetagroup() {
		return this.rootMetaGroup;
	}

	/**
	 * Returns the covariance for the specified node.
	 *
	 * @param node Metagroup to get Covariance of
	 * 
	 * @return covariance
	 */
	public double getCovariance(Metagroup node) {
		double covariance = 0;
		// Leaves and unknown nodes have no child sum and return 0. Example: node risk 6 with child
		// risks 3 and 4 gives 36 - 25 = 11.
		Double varianceNode = this.varianceChildSumValues.get(node);
		Double risk = this.riskValues.get(node);
		// Covariance(node) = risk(node)**2 - sum of children variances
		if (varianceNode != null && risk != null) {
			covariance = Math.pow(risk, 2)
					- varianceNode;
		}
		return covariance;
	}

	/**
	 * For a custom decomposition, returns the factor variance minus the
	 * variance of the root metagroup and the unexplained variance. Returns 0
	 * otherwise.
	 * 
	 * @return Unknown Covariance.
	 */
	public double getUnknownCovariance() {
		// Example: factor risk 10, root risk 8 and unexplained risk 3 give 100 - 64 - 9 = 27.
		return isCustomDecomposition?(Math.pow(factorRisk, 2)-Math.pow(this.getRisk(rootMetaGroup),2)-Math.pow(this.getUnexplainedRisk(),2)):0;
	}

	/**
	 * Returns the part of the passed name after its first '.' (at a position
	 * greater than 0), or the name itself if there is none.
	 * 
	 * @param modelFactor - name of factor.
	 * 
	 * @return factor name.
	 */
	public static String getFactorName(String modelFactor) {
		String name = "";

		// Walks back through the dots to the first one after position 0. Example: "A.B.C" gives
		// "B.C" and "A.B" gives "B"; ".X" and "X" come back unchanged.
		int i = modelFactor.lastIndexOf('.');
		String temp = modelFactor;
		while (i > 0) {
			int li = temp.lastIndexOf('.');
			if (li > 0) {
				i = li;
				temp = temp.substring(0, i);
			} else {
				break;
			}
		}

		if (i > 0) {
			name = modelFactor.substring((i + 1), modelFactor.length());
		} else {
			name = modelFactor;
		}

		return name;
	}

	/**
	 * Gets the Holdings object passed during construction
	 * 
	 * @return Holdings
	 */
	public Holdings getHoldings() {
		return this.holdings;
	}

	/**
	 * Gets the RiskModel object passed during construction.
	 *
	 * @return RiskModel
	 */
	public FactorRiskModel getRiskModel() {
		return this.factorRiskModel;
	}

}
