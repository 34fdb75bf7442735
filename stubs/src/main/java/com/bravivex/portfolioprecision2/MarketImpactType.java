/* Stand-in for the optimization engine's binding (com.bravivex.portfolioprecision2): market impact cost shape. */
package com.bravivex.portfolioprecision2;

/**
 * Shape of the market impact cost: power of the trade size.
 */
public enum MarketImpactType {
    ThreeHalvesPower, FiveThirdsPower, Quadratic
}
