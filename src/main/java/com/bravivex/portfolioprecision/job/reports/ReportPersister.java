/*
 * Contract for writing report data to a file and exposing that file.
 */
package com.bravivex.portfolioprecision.job.reports;

import java.io.File;
import java.io.IOException;

public interface ReportPersister {

  public File getFileName();

  public void persist() throws IOException;

}
