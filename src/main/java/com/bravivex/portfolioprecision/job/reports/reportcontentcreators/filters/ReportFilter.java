package com.bravivex.portfolioprecision.job.reports.reportcontentcreators.filters;

import com.bravivex.portfolioprecision.job.reports.reportcontentcreators.ReportContentCreator;

/**
 * This will allow the inclusion of reports through some logic provided by the invoker
 * This interface is desinged to prevent the reportCreator from deciding if a report must
 * be generated or not, based on the infrastructure it is running in.
 *
 */
public interface ReportFilter {
  /**
   * Returns true when the report for this creator should be generated. The invoker, not the
   * creator, supplies this rule.
   */
  public boolean shouldCreateReport(ReportContentCreator creator);
}
