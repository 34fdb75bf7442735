package com.bravivex.portfolioprecision.optimization;

/**
 * A marker type for holdings decomposition elements.
 */
public interface HoldingsDecompositionBase {

}
