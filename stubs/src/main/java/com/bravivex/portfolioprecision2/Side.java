/* Stand-in for the optimization engine's binding (com.bravivex.portfolioprecision2): side filter of a term or constraint. */
package com.bravivex.portfolioprecision2;

/**
 * Side filter: all, trade side or holding sign.
 */
public enum Side {
    All, Buy, Sell, Long, Short, Positive, Negative
}
