/*
 * Turns a workspace optimization constraint back into the stored strategy Constraint form.
 * convertConstraint writes the supported properties as strings, adds an "enabled" entry, and for a
 * selection constraint with selections adds selected factors, fill-from-file properties when
 * saving with reference, and one ConstraintSelection per element from writeSelections.
 * writeSelections walks asset, set, group and metagroup selections in that order and numbers the
 * ones it writes with a single running position; createConstraintSelection maps each property name
 * back to a typed field. The class keeps no state between calls.
 */
package com.bravivex.portfolioprecision.dbdao;

import com.axioma.model.strategy.Constraint;
import com.axioma.model.strategy.ConstraintSelection;
import com.axioma.model.strategy.ConstraintType;
import com.axioma.model.strategy.ElementType;
import com.bravivex.portfolioprecision.Asset;
import com.bravivex.portfolioprecision.AssetSet;
import com.bravivex.portfolioprecision.Group;
import com.bravivex.portfolioprecision.Metagroup;
import com.bravivex.portfolioprecision.modelutils.strategy.ConvertFromConstraint;
import com.bravivex.portfolioprecision.optimization.SelectedFactors;
import com.bravivex.portfolioprecision.optimization.constraints.ConstraintProperties;
import com.bravivex.portfolioprecision.optimization.constraints.ConstraintProperties.Property;
import com.bravivex.portfolioprecision.optimization.constraints.SelectionConstraint;
import com.bravivex.portfolioprecision.optimization.constraints.SelectionConstraint.SelectionType;
import com.google.common.collect.Multimap;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

class ConstraintsToDatabase {

	/**
	 * Position and priority are not computed here; they are passed straight into the stored
	 * Constraint.
	 */
	protected Constraint convertConstraint(com.bravivex.portfolioprecision.optimization.Constraint con,
			boolean isSaveStrategyWithReference, int position, Integer priority) {
		boolean isSelection = con instanceof SelectionConstraint;
		ConstraintType conType = ConstraintType
				.getConstraintType(ConvertFromConstraint.getConstraintType(con).toString());
		Set<ConstraintProperties.Property> props = com.bravivex.portfolioprecision.optimization.Constraint
				.getSupportedProperties(con);
		ConstraintProperties propValues = con.getProperties();

		// Decides whether min/max values are written in integer form, and the same test is reused
		// for every selection in writeSelections.
		boolean useIntegers = com.bravivex.portfolioprecision.optimization.Constraint.requiresIntegerMinMax(con);
		Multimap<String, String> properties = ConvertFromConstraint.writeConstraintProperties(props, propValues,
				useIntegers);

		String conId = con.getIdentity();
		// Stored as the text "true" or "false", which convertConstraintFrom7x reads back with
		// Boolean.parseBoolean.
		String isEnabled = Boolean.toString(con.isEnabled());

		// add enabled flag to properties
		properties.put("enabled", isEnabled);

		// Set selection
		Set<ConstraintSelection> selections = new LinkedHashSet<>();

		// Non-selection constraints, and selection constraints without selections, are saved with
		// an empty selection set.
		if (isSelection) {
			SelectionConstraint sc = (SelectionConstraint) con;
			if (sc.hasSelection()) {
				// set selected factors property if present
				if (con instanceof SelectedFactors) {
					List<String> selectedFactors = null;
					if (sc instanceof SelectedFactors) {
						selectedFactors = ((SelectedFactors) sc).getSelectedFactors();
					}
					if (selectedFactors != null) {
						properties.putAll(ConvertFromConstraint.writeSelectedFactors(sc, selectedFactors));
					}
				}
				// Fill-from-file properties are written only when saving with reference, and then
				// only if the file reference holds at least one key.
				if (isSaveStrategyWithReference) {
					// set fill-from-file properties if they are needed

					ConstraintProperties fileref = sc.getFileRefSelection();
					if (fileref.getPropertyKeys().size() > 0) {
						Multimap<String, String> propsFillFromFile = ConvertFromConstraint.writeConstraintProperties(
								SelectionConstraint.getSupportedSelectionProperties(sc,
										SelectionConstraint.SelectionType.FILL_FROM_FILE),
								sc.getFileRefSelection(), false);
						properties.putAll(propsFillFromFile);
					}
				}

				// Selections are added last; the set keeps their insertion order, which matches
				// the positions writeSelections assigns.
				selections.addAll(writeSelections(sc, isSaveStrategyWithReference));

			}

		}

		Constraint con7x = new Constraint(conId, conType, position, priority, properties, selections);
		return con7x;
	}

	/**
	 * Every field starts as null and is set only from a property that has a value and whose name
	 * and formatted value are both non-blank. For example, weight 2.0 and min-group-ref "G1" give
	 * multiplier 2.0, minElementType GROUP and minElementName "G1", with everything else null.
	 */
	private ConstraintSelection createConstraintSelection(Set<ConstraintProperties.Property> props,
			ConstraintProperties propValues,
			boolean useIntegers, ElementType elementType, String elementName, Integer position) {
		Double multiplier = null;
		Double minimum = null;
		Double maximum = null;

		ElementType minElementType = null;
		String minElementName = null;
		ElementType maxElementType = null;
		String maxElementName = null;

		Double penalty = null;
		Double maxViolation = null;

		for (Property prop : props) {
			Object obj = propValues.getProperty(prop);
			if (obj != null) {
				// The formatted string is used only for the blank check; the typed fields below
				// take the raw property object.
				String value = ConvertFromConstraint.getConstraintSelectionValue(useIntegers, prop, obj);
				String name = prop.toString();
				if (!StringUtils.isNoneBlank(name, value)) // skip blank names
															// or values
					continue;

				// Property names that match none of these strings are ignored.
				if (StringUtils.equals(name, "weight"))
					multiplier = (Double) obj;
				else if (StringUtils.equals(name, "min"))
					minimum = (Double) obj;
				else if (StringUtils.equals(name, "max"))
					maximum = (Double) obj;
				else if (StringUtils.equals(name, "min"))
					minimum = (Double) obj;
				else if (StringUtils.equals(name, "penalty"))
					penalty = (Double) obj;
				else if (StringUtils.equals(name, "max-violation"))
					maxViolation = (Double) obj;
				else if (StringUtils.equals(name, "min-group-ref")) {
					minElementType = ElementType.GROUP;
					minElementName = (String) obj;
				} else if (StringUtils.equals(name, "max-group-ref")) {
					maxElementType = ElementType.GROUP;
					maxElementName = (String) obj;
				} else if (StringUtils.equals(name, "min-metagroup-ref")) {
					minElementType = ElementType.METAGROUP;
					minElementName = (String) obj;
				} else if (StringUtils.equals(name, "max-metagroup-ref")) {
					maxElementType = ElementType.METAGROUP;
					maxElementName = (String) obj;
				}

			}
		}

		// The element name and type come from the caller, not from the properties.
		ConstraintSelection conSelection = new ConstraintSelection(elementName, elementType, multiplier, minimum,
				maximum, minElementName, minElementType, maxElementName, maxElementType, penalty,
				maxViolation, position);
		return conSelection;

	}

	/**
	 * Each per-kind flag list is read by the same index as the selection it describes.
	 */
	private Set<ConstraintSelection> writeSelections(SelectionConstraint sc, boolean isSaveStrategyWithReference) {
		Map<SelectionType, ArrayList<Boolean>> selectionsavebyref = sc.getSelectionsSavebyrefs();

		Set<ConstraintSelection> selections = new LinkedHashSet<>();
		int i = 0;
		// The position is shared by all four kinds and advances only for selections actually
		// written; with two assets, the second flagged as a reference, followed by one group, the
		// positions are 0 for the first asset and 1 for the group.
		int position = 0;
		int c = sc.getAssetSelectionCount();
		List<Boolean> sr = selectionsavebyref.get(SelectionType.ASSET);
		if (c > 0) {

			for (; i < c; ++i) {
				Asset a = sc.getAssetSelection(i);
				// if global reference and the option for save with reference is
				// true, skip it
				if ((sr.get(i) == true) && isSaveStrategyWithReference == true) {
					continue;
				}

				ConstraintSelection conSelection = createConstraintSelection(
						SelectionConstraint.getSupportedSelectionProperties(sc,
								SelectionConstraint.SelectionType.ASSET),
						sc.getAssetSelectionProperties(i),
						com.bravivex.portfolioprecision.optimization.Constraint.requiresIntegerMinMax(sc),
						ElementType.ASSET, a.getIdentity(), position);
				selections.add(conSelection);
				position++;
			}
		}
		// The index restarts for each kind, but the position does not.
		i = 0;
		c = sc.getAssetSetSelectionCount();
		sr = selectionsavebyref.get(SelectionType.SET);
		if (c > 0) {
			for (; i < c; ++i) {
				AssetSet as = sc.getAssetSetSelection(i);
				// if global reference and the option for save with reference is
				// true, skip it
				if ((sr.get(i) == true) && isSaveStrategyWithReference == true) {
					continue;
				}
				ConstraintSelection conSelection = createConstraintSelection(
						SelectionConstraint.getSupportedSelectionProperties(sc, SelectionConstraint.SelectionType.SET),
						sc.getAssetSetSelectionProperties(i),
						com.bravivex.portfolioprecision.optimization.Constraint.requiresIntegerMinMax(sc),
						ElementType.SET, as.getIdentity(), position);
				selections.add(conSelection);
				position++;
			}
		}
		i = 0;
		c = sc.getGroupSelectionCount();
		sr = selectionsavebyref.get(SelectionType.GROUP);
		if (c > 0) {
			for (; i < c; ++i) {
				Group g = sc.getGroupSelection(i);
				// if global reference and the option for save with reference is
				// true, skip it
				if ((sr.get(i) == true) && isSaveStrategyWithReference == true) {
					continue;
				}
				ConstraintSelection conSelection = createConstraintSelection(
						SelectionConstraint.getSupportedSelectionProperties(sc,
								SelectionConstraint.SelectionType.GROUP),
						sc.getGroupSelectionProperties(i),
						com.bravivex.portfolioprecision.optimization.Constraint.requiresIntegerMinMax(sc),
						ElementType.GROUP, g.getIdentity(), position);
				selections.add(conSelection);
				position++;
			}

		}
		i = 0;
		c = sc.getMetagroupSelectionCount();
		sr = selectionsavebyref.get(SelectionType.METAGROUP);
		if (c > 0) {
			for (; i < c; ++i) {
				Metagroup g = sc.getMetagroupSelection(i);
				// if global reference and the option for save with reference is
				// true, skip it
				if ((sr.get(i) == true) && isSaveStrategyWithReference == true) {
					continue;
				}
				ConstraintSelection conSelection = createConstraintSelection(
						SelectionConstraint.getSupportedSelectionProperties(sc,
								SelectionConstraint.SelectionType.METAGROUP),
						sc.getMetagroupSelectionProperties(i),
						com.bravivex.portfolioprecision.optimization.Constraint.requiresIntegerMinMax(sc),
						ElementType.METAGROUP, g.getIdentity(), position);
				selections.add(conSelection);
				position++;
			}

		}
		// The set holds the asset, set, group and metagroup selections in that order.
		return selections;
	}

}
