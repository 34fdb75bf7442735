/*
 * Identity subtype with no members of its own; DefaultTypes holds it as REB_DEF_LOT_SIZES_GROUP.
 */
package com.bravivex.portfolioprecision.io.dao;

import com.bravivex.portfolioprecision.io.dao.types.Identity;

class RebDefLotSizesGroupType extends Identity {
}
