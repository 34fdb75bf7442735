package com.bravivex.portfolioprecision;

import com.bravivex.portfolioprecision2.Environment;

/**
 * This class handles setting up the API for usage.
 */
public final class AxiomaPortfolioAPI {


  /**
   * Set up the API for use
   */
  public static synchronized void setUp() {
    Environment.setUpAPI();
  }

  /**
   * Tear down the API when not needed.
   */
  public static synchronized void tearDown() {
    // Destroys every workspace before the API itself is torn down. setUp and tearDown share one
    // lock, so they never interleave.
    for (String id : Workspace.getInstanceIdentifiers()) {
      Workspace.getInstance(id).destroy();
    }
    Environment.tearDownAPI();
  }
}
