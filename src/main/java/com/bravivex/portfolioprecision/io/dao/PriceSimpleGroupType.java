package com.bravivex.portfolioprecision.io.dao;

import com.bravivex.portfolioprecision.io.dao.types.Identity;

/**
 * Represents a price group
 *
 */
class PriceSimpleGroupType extends Identity {
}
