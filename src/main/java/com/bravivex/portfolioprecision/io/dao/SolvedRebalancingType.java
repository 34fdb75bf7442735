/*
 * RebalancingType subtype with no members of its own; DefaultTypes holds it as REBALANCING_SOLVED.
 */
package com.bravivex.portfolioprecision.io.dao;

class SolvedRebalancingType extends RebalancingType {

}
