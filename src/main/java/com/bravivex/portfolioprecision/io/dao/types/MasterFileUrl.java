/*
 * URL property type that inherits all validation and its null default from AnyUrl.
 */
package com.bravivex.portfolioprecision.io.dao.types;

public class MasterFileUrl extends AnyUrl {

}
