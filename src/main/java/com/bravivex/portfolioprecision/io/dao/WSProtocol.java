/*
 * WSProperty subtype with no members of its own; DefaultTypes holds it as WS_PROTOCOL.
 */
package com.bravivex.portfolioprecision.io.dao;

class WSProtocol extends WSProperty {
}
