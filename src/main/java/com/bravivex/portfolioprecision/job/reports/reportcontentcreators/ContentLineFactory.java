package com.bravivex.portfolioprecision.job.reports.reportcontentcreators;

import java.util.LinkedHashSet;

/**
 * Factory with simplified way to build a content line.
 */
public class ContentLineFactory extends LinkedHashSet<String> {

	private static final long serialVersionUID = 1L;

	/**
	 * Create a new content line with these column names,
	 * and add values to it afterwards.
	 */
	public ContentLine createContenLine() {
		// The set is passed itself, so insertion order becomes column order and a repeated name
		// appears once.
		return new ContentLine(this);
	}
}
