/*
 * Declares a public interface with no members in this package.
 */
package com.bravivex.portfolioprecision.dao;

public interface CompositeProvider {
}
