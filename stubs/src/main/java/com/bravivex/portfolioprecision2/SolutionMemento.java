/* Stand-in for the optimization engine's binding (com.bravivex.portfolioprecision2): a saved solution, used as the
   starting point of a later solve. */
package com.bravivex.portfolioprecision2;

/**
 * A saved solution (holdings values), the starting point of a later solve.
 */
public class SolutionMemento {

    final AssetGroup h_;

    SolutionMemento(AssetGroup h) {
        h_ = h;
    }

    /**
     * Frees the memento; may be called more than once.
     */
    public void release() {
    }
}
