/*
 * Turns an identity string into the name to display for it.
 */
package com.bravivex.portfolioprecision.utils.name;

public interface IDisplayNameResolver {

	public String resolveIdentity(String identity);

}
