package com.bravivex.portfolioprecision.job.reports.contentcalculator;

import java.io.Serializable;
import java.util.Comparator;

/**
 * Orders risk decomposition rows by descending standard deviation.
 */
public class RiskDecompositionRowComparatorByStandardDeviation implements Comparator<RiskDecompositionRow>, Serializable
{
	private static final long serialVersionUID = 1L;

	/**
	 * Operands are swapped relative to natural order so larger values sort first; a null standard
	 * deviation on o2 throws NullPointerException.
	 */
	@Override
	public int compare(RiskDecompositionRow o1, RiskDecompositionRow o2)
	{
		return o2.getStandardDeviation().compareTo(o1.getStandardDeviation()); // return the riskier rows first
	}

}
