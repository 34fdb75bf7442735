/* Stand-in for the optimization engine's binding (com.bravivex.portfolioprecision2): progress callback of a solve. */
package com.bravivex.portfolioprecision2;

/**
 * Called by the optimizer between solver runs; calling abort() from execute() stops the solve without a solution.
 */
public abstract class CallBack {

    boolean aborted_;

    /**
     * Called between solver runs.
     */
    public abstract void execute();

    /**
     * Stops the solve; it then ends without a solution.
     */
    public void abort() {
        aborted_ = true;
    }
}
