/*
 * Restricts a StringEnumeration to the names of CompositeAsset's SCALE_BY and SUM_TO adjustment
 * types, passing SCALE_BY's name again as the second argument.
 */
package com.bravivex.portfolioprecision.io.dao;

import com.bravivex.portfolioprecision.CompositeAsset;
import com.bravivex.portfolioprecision.io.dao.types.StringEnumeration;

class CompositeAdjustmentType extends StringEnumeration {
  CompositeAdjustmentType() {
    super(new String[] {
      CompositeAsset.AdjustmentType.SCALE_BY.toString(),
      CompositeAsset.AdjustmentType.SUM_TO.toString()
    },
    CompositeAsset.AdjustmentType.SCALE_BY.toString());
  }

}
