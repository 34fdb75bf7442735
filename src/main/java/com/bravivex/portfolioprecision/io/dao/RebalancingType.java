/*
 * Identity subtype with no members of its own; SolvedRebalancingType extends it, and DefaultTypes
 * holds it as REBALANCING.
 */
package com.bravivex.portfolioprecision.io.dao;

import com.bravivex.portfolioprecision.io.dao.types.Identity;

class RebalancingType extends Identity {
}
