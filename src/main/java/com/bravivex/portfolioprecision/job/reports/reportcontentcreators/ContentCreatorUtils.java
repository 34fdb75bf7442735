/*
 * Static helpers for report creators: a zero check over a list, NaN-aware number text, and placing
 * a value under a named header column.
 */
package com.bravivex.portfolioprecision.job.reports.reportcontentcreators;

import com.bravivex.portfolioprecision.job.reports.contentcalculator.ContentCalculator;
import com.bravivex.utilities.reportformatting.ReportRow;

import java.util.Collection;
import java.util.List;

public class ContentCreatorUtils {

	/**
	 * Returns true for an empty list.
	 */
	public static boolean areAllZero(List<Number> numbers) {
		for (Number number : numbers) {
			if (!ContentCalculator.isZero(number.doubleValue())) {
				return false;
			}
		}
		return true;
	}

	/**
	 * NaN becomes empty text; a null value throws NullPointerException when it is unboxed for
	 * isNaN.
	 */
	public static String toString(Double value) {
		if (Double.isNaN(value)) {
			return "";
		} else {
			return Double.toString(value);
		}
	}

	public static String[] toStringArray(Collection<String> line) {
		return line.toArray(new String[line.size()]);
	}
	
	public static void  addValueInColumn(ReportRow headerRow,ReportRow valueRow,Object headerName,Object rowValue){
		// getIndex gives -1 for a missing header, and that case is turned into an exception
		// instead of a write.
		int index= headerRow.getIndex(headerName);
		if(index == -1){
			throw new ArrayIndexOutOfBoundsException("The columnName does not exist");
		}else{
			valueRow.setCellAt(index, rowValue);
		}
	}
}
