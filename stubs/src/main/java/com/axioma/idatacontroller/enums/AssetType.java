/* Stand-in for the data platform's library: kinds of stored assets (the dc_asset.kind column). */
package com.axioma.idatacontroller.enums;

public enum AssetType { SIMPLE, CASH, COMPOSITE, FUTURE }
