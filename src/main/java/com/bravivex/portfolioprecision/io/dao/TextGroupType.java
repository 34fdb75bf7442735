package com.bravivex.portfolioprecision.io.dao;

import com.bravivex.portfolioprecision.io.dao.types.Identity;

/**
 * Represents a text group identifier property value.
 */
class TextGroupType extends Identity {
}
