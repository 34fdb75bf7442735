/*
 * Turns a Rebalancing and its Strategy into a four-section Strategy Summary table: general
 * settings, objectives, constraints and constraint hierarchy. The constructor fills four ordered
 * maps from the domain objects, then createContent walks them in a fixed order and writes rows and
 * cells into a ReportTable. The same class-name-to-label rewrite is applied in several places,
 * using getReplaceStrings with TRANSFORM_NAMES_ONLY in StringUtils.replaceEach, and
 * TRANSFORM_OBJECTIVES describes each objective term. The two DecimalFormats are static and shared
 * by all instances, and only the four maps take part in equality and serialization.
 */
package com.bravivex.portfolioprecision.job.reports.reportcontentcreators;

import com.bravivex.portfolioprecision.IdentifiableObject;
import com.bravivex.portfolioprecision.ReferencedElement;
import com.bravivex.portfolioprecision.SubElement;
import com.bravivex.portfolioprecision.optimization.Constraint;
import com.bravivex.portfolioprecision.optimization.ConstraintHierarchy;
import com.bravivex.portfolioprecision.optimization.LocalUniverse;
import com.bravivex.portfolioprecision.optimization.Objective;
import com.bravivex.portfolioprecision.optimization.ObjectiveTerm;
import com.bravivex.portfolioprecision.optimization.Rebalancing;
import com.bravivex.portfolioprecision.optimization.Strategy;
import com.bravivex.portfolioprecision.optimization.constraints.ConstraintProperties;
import com.bravivex.portfolioprecision.optimization.constraints.SelectionConstraint;
import com.bravivex.portfolioprecision.optimization.objectives.CustomNetTaxGainsTerm;
import com.bravivex.portfolioprecision.optimization.objectives.ExpectedReturnTerm;
import com.bravivex.portfolioprecision.optimization.objectives.GenericMarketImpactTerm;
import com.bravivex.portfolioprecision.optimization.objectives.GoldmanSachsShortfallTerm;
import com.bravivex.portfolioprecision.optimization.objectives.LinearTransactionCostTerm;
import com.bravivex.portfolioprecision.optimization.objectives.MarketImpactTerm;
import com.bravivex.portfolioprecision.optimization.objectives.RiskTerm;
import com.bravivex.portfolioprecision.optimization.objectives.RobustTerm;
import com.bravivex.portfolioprecision.optimization.objectives.TaxGainsTerm;
import com.bravivex.portfolioprecision.optimization.objectives.TransactionCostTerm;
import com.bravivex.portfolioprecision.optimization.objectives.VarianceTerm;
import com.bravivex.utilities.reportformatting.DataTypes;
import com.bravivex.utilities.reportformatting.ReportCell;
import com.bravivex.utilities.reportformatting.ReportRow;
import com.bravivex.utilities.reportformatting.ReportTable;
import com.google.common.base.Function;
import com.google.common.base.Joiner;
import com.google.common.base.Objects;
import com.google.common.collect.Collections2;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;
import com.google.common.collect.LinkedListMultimap;
import com.google.common.collect.ListMultimap;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Ordering;
import com.google.common.primitives.Ints;
import com.google.gson.annotations.SerializedName;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.io.Serializable;
import java.lang.reflect.Method;
import java.text.DecimalFormat;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

/**
 * A ReportContentCreator for a Rebalancing and Strategy Summary.
 * 
 */
public class StrategySummaryContentCreator extends ReportInformationContentCreator implements ReportContentCreator
{
	/**
	 * A long fractional decimal format for Penalty
	 */
	private static DecimalFormat fourDecimalFormat_ = new DecimalFormat("#.####");

	/**
	 * A short fractional decimal format
	 */
	private static DecimalFormat twoDecimalFormat_ = new DecimalFormat("#.##");

	/**
	 * The Rebalancing for this Report.
	 */
	private transient Rebalancing rebalancing_;

	/**
	 * The Strategy for this Report.
	 */
	private transient Strategy strategy_;

	/**
	 * Rows of the hierarchy section keyed by consecutive ints from 0. Key 0 holds the three header
	 * labels, and each later key holds type, identity and priority text for one constraint, in
	 * ascending priority order.
	 */
	@SerializedName("constraintHierarchy")
	private ListMultimap<Integer, String> constraintHierarchy = LinkedListMultimap.create();

	/**
	 * Rows of the constraints section keyed by consecutive ints from 0. Each key holds exactly
	 * four strings (type, identity, active, property text), and all rows of one constraint are
	 * contiguous, which createContent relies on to blank repeated columns.
	 */
	@SerializedName("constraintSettings")
	private ListMultimap<Integer, String> constraintSettings = LinkedListMultimap.create();

	/**
	 * A Map representing the general setting for this Strategy.
	 */
	@SerializedName("generalSettings")
	private Map<String, String> generalSettings = Maps.newLinkedHashMap();

	/**
	 * A Map representing the objectives for this Strategy.
	 */
	@SerializedName("objectives")
	private Map<String, String> objectives = Maps.newLinkedHashMap();

	/**
	 * Fixed display and short name returned by getReportName for every instance.
	 */
	public static final ReportName REPORT_NAME = new ReportName("Strategy Summary Report", "StrategySummary");

	/**
	 * Create a Strategy Summary Report for the given Rebalancing and Strategy.
	 * 
	 * @param rebalancing
	 *            the Rebalancing whose Strategy is summarized
	 * @param strategy
	 *            the Strategy that is summarized
	 */
	public StrategySummaryContentCreator(Rebalancing rebalancing, Strategy strategy)
	{
		//Set the number of decimal digits for the DecimalFormats.
		fourDecimalFormat_.setMinimumFractionDigits(4);
		// These setters change the shared static formats, so the two-digit and four-digit minimums
		// hold for every instance once any instance has been constructed; for example 1.5 then
		// formats as "1.50" and 2.5 as "2.5000".
		twoDecimalFormat_.setMinimumFractionDigits(2);

		// Both fields must be set before the set* calls below, because each of them reads
		// rebalancing_ or strategy_.
		rebalancing_ = rebalancing;
		strategy_ = strategy;
		setConstraintHierarchyData();
		setConstraintsSettingsData();
		setGeneralSettingsData();
		setObjectiveSettingsData();

	}

	/**
	 * Consructs the constraint hierarchy details of Strategy.
	 */
	private void setConstraintHierarchyData()
	{
		// Key 0 is the header row; createContent bolds whichever key equals 0.
		int index = 0;
		constraintHierarchy.put(index, "Type");
		constraintHierarchy.put(index, "Name");
		constraintHierarchy.put(index, "Priority");

		// The search words and their display forms are parallel lists of equal length, as
		// replaceEach requires, so position i in one matches position i in the other.
		List<String> strings = getReplaceStrings();
		List<String> replaces = Lists.newLinkedList(Collections2.transform(strings, TRANSFORM_NAMES_ONLY));
		ConstraintHierarchy hierarchy = strategy_.getConstraintHierarchy();

		// Ordering.sortedCopy is a stable sort, so constraints with equal priority keep the order
		// the hierarchy returned them in.
		List<Constraint> constraintList = Ordering.from(new ConstraintHierarchyComparator(hierarchy)).sortedCopy(
				hierarchy.getConstraints());

		for (Constraint con : constraintList)
		{
			String conID = con.getIdentity();
			// replaceEach scans left to right, swapping each earliest-found search word for its
			// display form and matching inside words too; for example "LinearTransactionCostTerm"
			// becomes "Linear Transaction Cost " because Term maps to the empty string.
			String conType = StringUtils.replaceEach(con.getClass().getSimpleName(),
					Iterables.toArray(Collections.unmodifiableList(strings), String.class),
					Iterables.toArray(Collections.unmodifiableList(replaces), String.class));
			// Incrementing before the puts gives each constraint its own key, starting at 1, so
			// the keys stay consecutive.
			index++;
			constraintHierarchy.put(index, conType);
			constraintHierarchy.put(index, conID);
			// The priority is stored as text and parsed back with Integer.valueOf in
			// createContent, so it must stay a plain integer string.
			constraintHierarchy.put(index, hierarchy.getPriority(con) + "");

		}
	}

	/**
	 * Consructs all the constraint details for Strategy.
	 */
	private void setConstraintsSettingsData()
	{
		// Same key-0 header layout as the hierarchy, but with four columns; every later key must
		// also get exactly four values.
		int index = 0;
		constraintSettings.put(index, "Type");
		constraintSettings.put(index, "Name");
		constraintSettings.put(index, "Active");
		constraintSettings.put(index, "Properties");

		List<String> strings = getReplaceStrings();
		List<String> replaces = Lists.newLinkedList(Collections2.transform(strings, TRANSFORM_NAMES_ONLY));

		// Constraints are listed by identity, ignoring case, so this section's order differs from
		// the hierarchy section.
		List<Constraint> constraintList = Ordering.from(new SubElementtComparator()).sortedCopy(
				strategy_.getConstraints());

		for (Constraint con : constraintList)
		{
			String conID = con.getIdentity();
			String conType = StringUtils.replaceEach(con.getClass().getSimpleName(),
					Iterables.toArray(Collections.unmodifiableList(strings), String.class),
					Iterables.toArray(Collections.unmodifiableList(replaces), String.class));
			String isActive = con.isEnabled() ? "Yes" : "No";
			ConstraintProperties cp = con.getProperties();

			// Each non-selection property yields its own row of the form "KEY = value". Values
			// that are IdentifiableObjects show their identity instead of their toString.
			for (ConstraintProperties.Property p : cp.getPropertyKeys())
			{
				// The six selection properties are skipped here because getSelectionProperties
				// below formats them with fixed decimals. Printing them here as well would list
				// each one twice.
				if (isSelectionProperty(p))
				{
					continue;
				}
				// A null property value still produces a row, rendered as "KEY = null" by the
				// string concatenation.
				Object valObj = cp.getProperty(p);
				String property = p.toString() + " = ";

				if (valObj instanceof IdentifiableObject)
				{
					property += ((IdentifiableObject) valObj).getIdentity();
				}
				else
				{
					property += valObj + "";
				}
				index++;
				constraintSettings.put(index, conType);
				constraintSettings.put(index, conID);
				constraintSettings.put(index, isActive);
				constraintSettings.put(index, property);

			}
			// Constraint-level selection properties come next, one row each. A constraint with no
			// properties and no selections adds no rows at all, so it is missing from this
			// section.
			List<String> props = getSelectionProperties(cp);
			for (String prop : props)
			{
				index++;
				constraintSettings.put(index, conType);
				constraintSettings.put(index, conID);
				constraintSettings.put(index, isActive);
				constraintSettings.put(index, prop);
			}

			// For selection constraints, the per-selection rows follow in a fixed order: assets,
			// asset sets, attribute groups, then classifications.
			if (con instanceof SelectionConstraint)
			{
				SelectionConstraint scon = (SelectionConstraint) con;
				// With more than ten asset selections, the assets collapse into a single summary
				// row. For example, 25 assets give "selection = Custom Group of 25 Assets, ..."
				// when the ASSET selection supports WEIGHT, and "Custom Set" otherwise.
				if (scon.getAssetSelectionCount() > 10)
				{

					String property = "selection = ";
					if (scon.supportsSelectionProperty(SelectionConstraint.SelectionType.ASSET,
							ConstraintProperties.Property.WEIGHT))
					{
						property += "Custom Group of " + scon.getAssetSelectionCount() + " Assets";
					}
					else
					{
						property += "Custom Set of " + scon.getAssetSelectionCount() + " Assets";
					}
					String join = Joiner.on(", ").join(getSelectionProperties(ConstraintProperties.EMPTY_PROPERTIES));
					property += ", " + join;
					index++;
					constraintSettings.put(index, conType);
					constraintSettings.put(index, conID);
					constraintSettings.put(index, isActive);
					constraintSettings.put(index, property);
				}
				else
				{

					// With ten or fewer asset selections, each asset gets its own row with its own
					// selection properties.
					for (int i = 0; i < scon.getAssetSelectionCount(); i++)
					{
						String property = "asset selection = " + scon.getAssetSelection(i).getIdentity();
						cp = scon.getAssetSelectionProperties(i);
						// This join uses "," with no space, unlike the other selection rows. When
						// no properties are set, the row ends in a bare separator.
						String join = Joiner.on(",").join(getSelectionProperties(cp));
						property += "," + join;

						index++;
						constraintSettings.put(index, conType);
						constraintSettings.put(index, conID);
						constraintSettings.put(index, isActive);
						constraintSettings.put(index, property);

					}
				}
				// Asset-set selections always get one row each, whatever the asset count, with the
				// property text prefixed "asset-set selection = ".
				for (int i = 0; i < scon.getAssetSetSelectionCount(); i++)
				{
					String property = "asset-set selection = " + scon.getAssetSetSelection(i).getIdentity();
					cp = scon.getAssetSetSelectionProperties(i);
					String join = Joiner.on(", ").join(getSelectionProperties(cp));
					property += ", " + join;

					index++;
					constraintSettings.put(index, conType);
					constraintSettings.put(index, conID);
					constraintSettings.put(index, isActive);
					constraintSettings.put(index, property);

				}
				// Group selections are labelled "attribute selection".
				for (int i = 0; i < scon.getGroupSelectionCount(); i++)
				{
					String property = "attribute selection = " + scon.getGroupSelection(i).getIdentity();
					cp = scon.getGroupSelectionProperties(i);
					String join = Joiner.on(", ").join(getSelectionProperties(cp));
					property += ", " + join;

					index++;
					constraintSettings.put(index, conType);
					constraintSettings.put(index, conID);
					constraintSettings.put(index, isActive);
					constraintSettings.put(index, property);

				}
				// Metagroup selections are labelled "classification selection".
				for (int i = 0; i < scon.getMetagroupSelectionCount(); i++)
				{
					String property = "classification selection = " + scon.getMetagroupSelection(i).getIdentity();
					cp = scon.getMetagroupSelectionProperties(i);
					String join = Joiner.on(", ").join(getSelectionProperties(cp));
					property += ", " + join;

					index++;
					constraintSettings.put(index, conType);
					constraintSettings.put(index, conID);
					constraintSettings.put(index, isActive);
					constraintSettings.put(index, property);

				}
			}

		}

	}

	/**
	 * Constructs the general rebalancing details of strategy.
	 */
	private void setGeneralSettingsData()
	{
		// The first entry becomes the header row in createContent, which matches it by the key
		// "Name".
		generalSettings.put("Name", "Value");

		// A missing group or model is shown as an empty value rather than being left out, so all
		// nine setting rows always appear in this order.
		String value = rebalancing_.getPriceGroup() == null ? "" : rebalancing_.getPriceGroup().getIdentity();
		generalSettings.put("Prices", value);

		value = rebalancing_.getRoundLotGroup() == null ? "" : rebalancing_.getRoundLotGroup().getIdentity();
		generalSettings.put("RoundLots", value);

		value = rebalancing_.getTransactionCostModel() == null ? "" : rebalancing_.getTransactionCostModel()
				.getIdentity();
		generalSettings.put("Transaction Cost Model", value);

		value = rebalancing_.getAlphaGroup() == null ? "" : rebalancing_.getAlphaGroup().getIdentity();
		generalSettings.put("Alphas", value);

		// With exactly one action entry, the universe shows that element's identity. Any other
		// count, including zero, shows the asset count resolved against the rebalancing, e.g.
		// "Custom Set of 40 Assets".
		LocalUniverse lu = strategy_.getLocalUniverse();
		String universe;
		if (lu.getActionEntries().size() == 1)
		{
			universe = lu.getActionEntries().get(0).getElement().getIdentity();
		}
		else
		{
			universe = "Custom Set of " + lu.getAssetCount(rebalancing_) + " Assets";
		}

		generalSettings.put("Local Universe", universe);

		value = strategy_.isAllowGrandfathering() ? "Yes" : "No";
		generalSettings.put("Allow Grandfathering", value);

		value = strategy_.isAllowCrossover() ? "Yes" : "No";
		generalSettings.put("Allow Crossover", value);

		value = strategy_.isAllowShorting() ? "Yes" : "No";
		generalSettings.put("Allow Shorting", value);

		value = strategy_.isIgnoreCompliance() ? "Yes" : "No";
		generalSettings.put("Ignore Compliance", value);

		value = strategy_.isIgnoreRoundLots() ? "Yes" : "No";
		generalSettings.put("Ignore RoundLots", value);

	}

	/**
	 * Constructs the Objective declaration details for the Strategy.
	 */
	private void setObjectiveSettingsData()
	{
		// Key "Type" marks the header row for createContent. The keys "1", "2", ... used for terms
		// cannot collide with it or with "Objective Function".
		objectives.put("Type", "Value");
		Objective actObj = strategy_.getActiveObjective();
		// Renders as the target's text followed by the objective identity in parentheses.
		String actObject = actObj.getTarget().toString() + " (" + actObj.getIdentity() + ")";

		objectives.put("Objective Function", actObject);

		List<String> strings = getReplaceStrings();
		List<String> replaces = Lists.newLinkedList(Collections2.transform(strings, TRANSFORM_NAMES_ONLY));
		// Terms are listed by identity, ignoring case, and numbered from 1 in that order.
		List<ObjectiveTerm> objList = Ordering.from(new SubElementtComparator()).sortedCopy(
				actObj.getObjectiveTerms());

		int i = 1;
		for (ObjectiveTerm ot : objList)
		{
			String objectiveTermType = StringUtils.replaceEach(ot.getClass().getSimpleName(),
					Iterables.toArray(Collections.unmodifiableList(strings), String.class),
					Iterables.toArray(Collections.unmodifiableList(replaces), String.class));
			// Each value reads "weight * identity(Type [ details ])". For example, a VarianceTerm
			// "risk1" with weight w reads "w * risk1(Variance [ Riskmodel = ... ])", because only
			// "Term" is replaced, by nothing.
			objectives.put(i + "",
					actObj.getObjectiveTermWeight(ot) + " * " + ot.getIdentity() + "(" + objectiveTermType + " [ "
							+ TRANSFORM_OBJECTIVES.apply(ot) + " ])");
			i++;
		}
	}

	/**
	 * Returns the identity of referenced element.
	 * 
	 * @param ele
	 * @return
	 */
	private static String getIdentity(ReferencedElement ele, String info)
	{
		// A null element yields "" so its whole labelled fragment disappears. When the first of
		// several parts is null, the text can start with the " ," separator of the next part.
		String name = ele == null ? "" : info + ele.getIdentity();
		return name;
	}

	/**
	 * Transforms on ObjectiveTerms of Objective.
	 */
	private static final Function<ObjectiveTerm, String> TRANSFORM_OBJECTIVES = new Function<ObjectiveTerm, String>()
	{
		// The first matching instanceof branch wins, so a term that is an instance of several
		// listed types is described by the earliest matching branch.
		@SuppressFBWarnings
		public String apply(ObjectiveTerm ot)
		{

			// A missing alpha group is shown explicitly as "<default>" rather than omitted.
			if (ot instanceof ExpectedReturnTerm)
			{
				ExpectedReturnTerm term = (ExpectedReturnTerm) ot;
				String properties = "Alpha Group = ";
				properties += (term.getAlphaGroup() == null ? "<default>" : term.getAlphaGroup().getIdentity());
				return properties;
			}
			else if (ot instanceof LinearTransactionCostTerm)
			{
				LinearTransactionCostTerm term = (LinearTransactionCostTerm) ot;
				String properties = getIdentity(term.getBuyGroup(), "Buy Group = ");
				// Each later part carries its own " ," prefix, so absent parts drop out without
				// leaving stray separators.
				properties += getIdentity(term.getSellGroup(), " ,Sell Group = ");
				return properties;
			}
			else if (ot instanceof MarketImpactTerm)
			{
				MarketImpactTerm term = (MarketImpactTerm) ot;
				String properties = getIdentity(term.getBuyImpactGroup(), "Buy Impact Group = ");
				properties += getIdentity(term.getSellImpactGroup(), " ,Sell Impact Group = ");
				properties += " ,Market Impact Type = " + term.getType().toString();
				return properties;
			}
			else if (ot instanceof RiskTerm)
			{
				RiskTerm term = (RiskTerm) ot;
				String properties = getIdentity(term.getRiskModel(), "Riskmodel = ");
				properties += (getIdentity(term.getBenchmark(), " ,Benchmark = "));
				properties += (getIdentity(term.getGroup(), " ,Group = "));
				return properties;
			}
			else if (ot instanceof RobustTerm)
			{
				RobustTerm term = (RobustTerm) ot;
				String properties = getIdentity(term.getAlphaUncertaintyModel(), "Alpha Uncertainty Model = ");
				properties += " ,Alpha Group = " + (term.getAlphaGroup() == null ? "<default>" : term.getAlphaGroup()
						.getIdentity());
				properties += getIdentity(term.getBenchmark(), " ,Benchmark = ");
				properties += getIdentity(term.getBaseAssetSet(), " ,Base Set = ");
				// Kappa is omitted when null; otherwise it uses two decimals, e.g. 0.5 prints with
				// exactly two fraction digits.
				properties += (term.getKappa() == null ? "" : " ,Kappa = " + twoDecimalFormat_.format(term.getKappa()));
				return properties;
			}
			else if (ot instanceof TaxGainsTerm)
			{
				TaxGainsTerm term = (TaxGainsTerm) ot;
				// Reports only the weighted flag, with a trailing space inside the brackets.
				return "Weighted = " + term.isWeighted() + " ";
			}
			else if (ot instanceof CustomNetTaxGainsTerm)
			{
				CustomNetTaxGainsTerm term = (CustomNetTaxGainsTerm) ot;
				StringBuffer props = new StringBuffer();
				props.append("Long-term Gain Rate = ").append(term.getLongTermGainTaxRate()).append(" ,");
				props.append("Long-term Loss Rate = ").append(term.getLongTermLossTaxRate()).append(" ,");
				props.append("Short-term Gain Rate = ").append(term.getShortTermGainTaxRate()).append(" ,");
				props.append("Short-term Loss Rate = ").append(term.getShortTermLossTaxRate());
				return props.toString();
			}

			else if (ot instanceof TransactionCostTerm)
			{
				TransactionCostTerm term = (TransactionCostTerm) ot;
				String properties = "Transaction Cost Model = <default>";
				properties += getIdentity(term.getBaseAssetSet(), " ,Base Set = ");
				return properties;
			}

			else if (ot instanceof GoldmanSachsShortfallTerm)
			{
				GoldmanSachsShortfallTerm term = (GoldmanSachsShortfallTerm) ot;
				String properties = "Goldman Sachs Shortfall Model = " + term.getGoldmanSachsShortfallModel().getIdentity();
				properties += getIdentity(term.getBaseAssetSet(), " ,Base Set = ");
				return properties;
			}
			else if (ot instanceof VarianceTerm)
			{
				VarianceTerm term = (VarianceTerm) ot;
				String properties = getIdentity(term.getRiskModel(), "Riskmodel = ");
				properties += (getIdentity(term.getBenchmark(), " ,Benchmark = "));
				properties += (getIdentity(term.getGroup(), " ,Group = "));
				return properties;
			}
			else if (ot instanceof GenericMarketImpactTerm)
			{
				GenericMarketImpactTerm term = (GenericMarketImpactTerm) ot;
				String properties = "Market Impact Type = " + term.getType().toString();
				properties += getIdentity(term.getImpactGroup(), " ,Market Impact Group = ");
				properties += " ,LambdaBuy = " + twoDecimalFormat_.format(term.getLambdaBuy());
				properties += " ,Lambda Sell = " + twoDecimalFormat_.format(term.getLambdaSell());
				return properties;
			}
			else
			{
				// Other terms may expose a group through a getGroup() method.
				try
				{
					// Fallback for any other term type: a public no-argument getGroup is looked up
					// by reflection, and its result must be a ReferencedElement.
					Method m = ot.getClass().getMethod("getGroup");
					ReferencedElement grp = (ReferencedElement) m.invoke(ot);
					return getIdentity(grp, "Group = ");
				}
				catch (Exception e)
				{
					// A missing method, a cast failure or an exception from the call all end here.
					// A getGroup that returns null gives "" instead.
					return "Unknown";
				}
			}
		}
	};

	/**
	 * Returns list of selection properties.
	 * 
	 * @param cp
	 * @return
	 */
	private List<String> getSelectionProperties(ConstraintProperties cp)
	{
		// Output order is fixed: weight, minimum, maximum, max-violation, penalty, num-of-days.
		// Unset (null) properties are skipped, so an empty properties object gives an empty list.
		List<String> props = Lists.newLinkedList();

		Object max = cp.getProperty(ConstraintProperties.Property.MAX);
		Object min = cp.getProperty(ConstraintProperties.Property.MIN);
		Object maxv = cp.getProperty(ConstraintProperties.Property.MAX_VIOLATION);
		Object penalty = cp.getProperty(ConstraintProperties.Property.PENALTY);
		Object weight = cp.getProperty(ConstraintProperties.Property.WEIGHT);
		Object numofdays = cp.getProperty(ConstraintProperties.Property.NUM_OF_DAYS);
		// DecimalFormat.format(Object) accepts only Numbers, so these five properties must hold
		// numeric values.
		if (weight != null)
		{
			props.add("weight = " + twoDecimalFormat_.format(weight));
		}
		if (min != null)
		{
			props.add("minimum = " + twoDecimalFormat_.format(min));
		}
		if (max != null)
		{
			props.add("maximum = " + twoDecimalFormat_.format(max));
		}
		if (maxv != null)
		{
			props.add("max-violation = " + twoDecimalFormat_.format(maxv));
		}
		if (penalty != null)
		{
			// Penalty alone uses four decimals. The other numeric properties use two.
			props.add("penalty = " + fourDecimalFormat_.format(penalty));
		}
		if (numofdays != null)
		{
			props.add("num-of-days = " + numofdays);
		}

		return props;
	}

	/**
	 * Returns true if this is supported property for iterating in the
	 * ConstraintSelections.
	 * 
	 * @param p
	 * @return
	 */
	private boolean isSelectionProperty(ConstraintProperties.Property p)
	{
		// Must name the same six properties that getSelectionProperties formats; otherwise a
		// property would be printed twice or not at all.
		if (p == ConstraintProperties.Property.MAX || p == ConstraintProperties.Property.MIN
				|| p == ConstraintProperties.Property.MAX_VIOLATION || p == ConstraintProperties.Property.PENALTY
				|| p == ConstraintProperties.Property.WEIGHT || p == ConstraintProperties.Property.NUM_OF_DAYS)
		{
			return true;
		}
		return false;
	}

	/**
	 * Returns the immutable collection of names for replacement.
	 * 
	 * @return
	 */
	public static List<String> getReplaceStrings()
	{
		// @formatter:off
		  List<String> replaceStrings =
				  ImmutableList.of("Limit", "Long", "Short", "fall", "Absolute",
                          "Num", "Buy", "Sell", "Transaction", "Model", "Trades", "Almost",
                           new String[]{"Term", "Minimum", "Weighted", "Avg", "Cost",
                          "Tax", "Net", "Gross", "Total", "RelativeMarginalContributionTo",
                          "Logical", "Issuer","GS", "After", "Budget", "HoldingPeriod", "Threshold", "Constraint", "Term", "Linear", "Market", "GoldmanSachs", "FixedCharge", "Expected","Generic", "Custom"});
      // @formatter:on

		return replaceStrings;
	}

	// @formatter:off
   /**
    * Transforms on analyze and constraint names of rebalancing/strategy.
    */
	public static final transient Function<String, String> TRANSFORM_NAMES_ONLY = new Function<String, String>()
	{
		// Maps each search word to its display form with a trailing space, so adjacent words stay
		// separated once replaceEach has joined them.
		public String apply(String input)
		{
			if (StringUtils.equals(input, "RelativeMarginalContributionTo"))
			{
				return "Relative Marginal Contribution to ";
			}
			if (StringUtils.equals(input, "Avg"))
			{
				return "Average ";
			}
			if (StringUtils.equals(input, "GS") || StringUtils.equals(input, "GoldmanSachs"))
			{
				return "Goldman Sachs ";
			}
			else if (StringUtils.equals(input, "Num"))
			{
				return "Number ";
			}
			else if (StringUtils.equals(input, "HoldingPeriod"))
			{
				return "Holding Period ";
			}
			else if (StringUtils.equals(input, "Constraint") || StringUtils.equals(input, "Term"))
			{
				// These suffixes are dropped entirely, e.g. "SelectionConstraint" becomes
				// "Selection ".
				return "";
			}
			else if (StringUtils.equals(input, "FixedCharge"))
			{
				return "Fixed Charge ";
			}
			// Any word without a special form keeps its spelling plus a space, e.g. "Buy" becomes
			// "Buy ".
			return input + " ";
		}
	};
	// @formatter:on

	@Override
	public void createContent(ReportTable content)
	{
		// Sections are written in a fixed order: general settings, objectives, constraints, then
		// hierarchy, each separated by an empty two-cell row.
		content.setColFreeze(0);
		content.setRowFreeze(0);
		ReportRow row = null;
		ReportCell rCell = null;

		// Iterates in insertion order, so the header entry comes first.
		for (Map.Entry<String, String> entry : generalSettings.entrySet())
		{
			row = content.addRow();

			// The header row uses header cells, giving the value column width 30 and padding the
			// row with two empty header cells to four columns.
			if (StringUtils.equals(entry.getKey(), "Name"))
			{
				addCell(row, rCell, entry.getKey(), true, true, 0);
				addCell(row, rCell, entry.getValue(), true, true, 30);
				addCell(row, rCell, "", true, true, 0);
				addCell(row, rCell, "", true, true, 0);
			}
			else
			{
				addCell(row, rCell, entry.getKey(), false, false, -1);
				addCell(row, rCell, entry.getValue(), false, false, -1);
			}
		}
		// row and rCell are passed by value, so the helpers' reassignments do not change these
		// local variables.
		addEmptyRow(content, rCell, row);

		row = content.addRow();
		addCell(row, rCell, "Objectives", true, false, -1);
		// "Type" gives a bold label row, "Objective Function" keeps its own label, and every
		// numbered term key is shown as "Objective Term".
		for (Map.Entry<String, String> entry : objectives.entrySet())
		{
			row = content.addRow();

			if (StringUtils.equals(entry.getKey(), "Type"))
			{
				addCell(row, rCell, entry.getKey(), true, false, -1);
				addCell(row, rCell, entry.getValue(), true, false, -1);
			}
			else
			{
				// The numbered keys themselves are not shown; only the term text carries the
				// order.
				String name = StringUtils.equals("Objective Function", entry.getKey()) ? "Objective Function"
						: "Objective Term";
				addCell(row, rCell, name, false, false, -1);
				addCell(row, rCell, entry.getValue(), false, false, -1);
			}
		}

		addEmptyRow(content, rCell, row);

		row = content.addRow();
		addCell(row, rCell, "Constraints", true, false, -1);
		// LinkedListMultimap keeps keys in insertion order, so keys arrive as 0, 1, 2, ... and
		// each row's i - 1 entry exists.
		for (Integer i : constraintSettings.keySet())
		{
			row = content.addRow();
			List<String> values = constraintSettings.get(i);
			if (i == 0)
			{
				addCell(row, rCell, values.get(0), true, false, -1);
				addCell(row, rCell, values.get(1), true, false, -1);
				addCell(row, rCell, values.get(2), true, false, -1);
				addCell(row, rCell, values.get(3), true, false, -1);
			}
			else
			{
				// Rows are compared by identity (value 1), so a constraint's type, name and active
				// flag appear only on its first row. For example, rows 3 and 4 of the same
				// constraint leave the first three cells of row 4 blank.
				List<String> prvRowVals = constraintSettings.get(i - 1);
				boolean isSameConstraint = StringUtils.equals(values.get(1), prvRowVals.get(1));
				String typeCell = isSameConstraint ? "" : values.get(0);
				String nameCell = isSameConstraint ? "" : values.get(1);
				String activeCell = isSameConstraint ? "" : values.get(2);
				addCell(row, rCell, typeCell, false, false, -1);
				addCell(row, rCell, nameCell, false, false, -1);
				addCell(row, rCell, activeCell, false, false, -1);
				addCell(row, rCell, values.get(3), false, false, -1);
			}

		}

		addEmptyRow(content, rCell, row);

		row = content.addRow();
		addCell(row, rCell, "Constraint Hierarchy", true, false, -1);
		// Key 0 gives the bold header. The other keys write type and identity as text and the
		// priority as a numeric cell.
		for (Integer i : constraintHierarchy.keySet())
		{
			row = content.addRow();
			List<String> values = constraintHierarchy.get(i);
			if (i == 0)
			{
				addCell(row, rCell, values.get(0), true, false, -1);
				addCell(row, rCell, values.get(1), true, false, -1);
				addCell(row, rCell, values.get(2), true, false, -1);
			}
			else
			{
				addCell(row, rCell, values.get(0), false, false, -1);
				addCell(row, rCell, values.get(1), false, false, -1);
				// The priority text stored by setConstraintHierarchyData is parsed back so the
				// cell has INTEGER type; a non-numeric value would throw NumberFormatException.
				rCell = new ReportCell(Integer.valueOf(values.get(2)), DataTypes.INTEGER, false, false);
				row.addCell(rCell);
			}
		}
	}

	private void addCell(ReportRow row, ReportCell rCell, String val, boolean isBold, boolean isHeader, int width)
	{
		// Every cell written through this helper is TEXT. Header cells take the given width, and
		// ordinary cells ignore it.
		rCell = new ReportCell(val, DataTypes.TEXT, false, isBold);
		if (isHeader)
		{
			row.addHeaderCell(rCell, width);
		}
		else
		{
			row.addCell(rCell);
		}
	}

	private void addEmptyRow(ReportTable content, ReportCell rCell, ReportRow row)
	{
		// Appends a row of two empty text cells, used as a visual gap between sections.
		row = content.addRow();
		addCell(row, rCell, "", false, false, -1);
		addCell(row, rCell, "", false, false, -1);
	}

	@Override
	public ReportName getReportName()
	{
		// Same constant for every instance.
		return REPORT_NAME;
	}

	@Override
	public boolean shouldCreateContent()
	{
		// This summary is always produced, whatever the strategy holds.
		return true;
	}

	/**
	 * Compares the SubElement by Identity.
	 * 
	 */
	private static class SubElementtComparator implements Comparator<SubElement>, Serializable
	{
		private static final long serialVersionUID = 1L;

		public int compare(SubElement first, SubElement second)
		{
			// Orders by identity, ignoring case, so "alpha" and "Alpha" compare equal and keep
			// their input order under the stable sort.
			return first.getIdentity().compareToIgnoreCase(second.getIdentity());
		}
	}

	/**
	 * Compares the Constraints by their priority in the ConstraintHierarchy.
	 * 
	 */
	private static class ConstraintHierarchyComparator implements Comparator<Constraint>
	{

		ConstraintHierarchy hierarchy = null;

		public ConstraintHierarchyComparator(ConstraintHierarchy hierarchy)
		{
			this.hierarchy = hierarchy;
		}

		public int compare(Constraint first, Constraint second)
		{
			// Ascending priority. Ints.compare avoids the overflow that subtracting two ints could
			// cause.
			return Ints.compare(hierarchy.getPriority(first), hierarchy.getPriority(second));
		}
	}


	@Override
	public boolean equals(Object obj)
	{
		// Rejects null and any other runtime class, subclasses included.
		if (obj == null)
		{
			return false;
		}
		else if (getClass() != obj.getClass())
		{
			return false;
		}
		StrategySummaryContentCreator other = (StrategySummaryContentCreator) obj;
		// Only the four built maps are compared; the transient rebalancing and strategy are not,
		// so two creators that produce the same summary data are equal.
		return Objects.equal(generalSettings, other.generalSettings) && Objects.equal(objectives, other.objectives)
				&& Objects.equal(constraintSettings, other.constraintSettings)
				&& Objects.equal(constraintHierarchy, other.constraintHierarchy);
	}

	@Override
	public int hashCode()
	{
		// Uses the same four maps as equals, keeping the two consistent.
		return Objects.hashCode(generalSettings, objectives, constraintSettings, constraintHierarchy);
	}

}
