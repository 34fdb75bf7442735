/*
 * Declares a package-private Identity subtype that adds no members of its own.
 */
package com.bravivex.portfolioprecision.io.dao;

import com.bravivex.portfolioprecision.io.dao.types.Identity;

class AccountType extends Identity {
}
