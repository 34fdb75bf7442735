package com.bravivex.portfolioprecision.job.reports.reportcontentcreators.filters;

import com.bravivex.portfolioprecision.job.reports.reportcontentcreators.ReportContentCreator;

/**
 * This filter includes all of the the reports that have something to report
 * based on if the creator returns true for shouldCreateContent
 *
 */
public class IncludeAllIfPossibleReportFilter implements ReportFilter{

  /**
   * Includes every report and leaves the decision to the creator's own shouldCreateContent.
   */
  @Override
  public boolean shouldCreateReport(ReportContentCreator creator) {
    return creator.shouldCreateContent();
  }

}
