package com.bravivex.portfolioprecision;

/** Groups can be scaled if they are volume based
 */
public interface ScalableGroup {
}
