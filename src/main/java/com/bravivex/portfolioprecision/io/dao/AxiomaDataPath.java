/*
 * Declares a package-private AnyString subtype that adds no members of its own.
 */
package com.bravivex.portfolioprecision.io.dao;

import com.bravivex.portfolioprecision.io.dao.types.AnyString;

class AxiomaDataPath extends AnyString {

}
