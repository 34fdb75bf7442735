/*
 * Includes a report only when its name's getName() is in a set fixed at construction and the
 * creator itself says it has content. Names outside the set are rejected without asking the
 * creator.
 */
package com.bravivex.portfolioprecision.job.reports.reportcontentcreators.filters;

import com.bravivex.portfolioprecision.job.reports.reportcontentcreators.ReportContentCreator;

import java.util.HashSet;
import java.util.Set;

public class IncludeAllReportsInListIfPossibleReportFilter implements ReportFilter {

  Set<String> reportIdsToInclude_= new HashSet<String>();
  
  public IncludeAllReportsInListIfPossibleReportFilter(Set<String> reportIdsToInclude) {
    // The set is copied, so later changes to the caller's set do not change which reports pass.
    reportIdsToInclude_ = new HashSet<String>(reportIdsToInclude);
  }
  
  @Override
  public boolean shouldCreateReport(ReportContentCreator creator) {
    if (reportIdsToInclude_.contains(creator.getReportName().getName())) {
      return creator.shouldCreateContent();
    }
    return false;
  }
}
