/* Stand-in for the optimization engine's binding (com.bravivex.portfolioprecision2): order in which tax lots are sold. */
package com.bravivex.portfolioprecision2;

/**
 * Order in which sells are assigned to tax lots.
 */
public enum LotSelection {
    FIFOLot, LIFOLot, HIFOLot, OptimalLot
}
