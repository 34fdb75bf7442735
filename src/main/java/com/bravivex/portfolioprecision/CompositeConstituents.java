package com.bravivex.portfolioprecision;

/**
 * Marker interface for composite group constituents.
 */
public interface CompositeConstituents {
}
