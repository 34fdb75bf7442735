package com.bravivex.portfolioprecision.io.dao;

import com.bravivex.portfolioprecision.io.dao.types.Identity;

/**
 * Represents a beta group id
 *
 */
class RebDefBetaGroupType extends Identity {
}
