/*
 * Orders rows by name, ignoring case, by lowercasing both names in the default locale before
 * comparing; it is used to sort factor-group rows under a metagroup.
 */
package com.bravivex.portfolioprecision.job.reports.contentcalculator;

import java.io.Serializable;
import java.util.Comparator;

public class RiskDecompositionRowComparatorByName implements Comparator<RiskDecompositionRow>, Serializable
{
private static final long serialVersionUID = 1L;
		
	@Override
	public int compare(RiskDecompositionRow o1, RiskDecompositionRow o2)
	{
		return o1.getRowName().toLowerCase().compareTo(o2.getRowName().toLowerCase());
	}
}
