package com.bravivex.portfolioprecision;

/**
 * Clients have to implement this interface in order to support callbacks from
 * Foundation.
 */
public interface MessageCallback {
  /**
   * Called once for each warning passed to MessageCallbackManager.showWarning.
   */
  public void showWarning(String message);
}
