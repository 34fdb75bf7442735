/*
 * Plain DAOPropertyType that accepts any value and defaults to an empty string; DefaultTypes holds
 * it as WS_PWD.
 */
package com.bravivex.portfolioprecision.io.dao;

class WSPwd extends DAOPropertyType {
}
