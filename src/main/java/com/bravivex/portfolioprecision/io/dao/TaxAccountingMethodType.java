package com.bravivex.portfolioprecision.io.dao;

import com.bravivex.portfolioprecision.io.dao.types.Identity;

/**
 *  Tax accounting method identifier property value
 *
 */
class TaxAccountingMethodType extends Identity {
}
