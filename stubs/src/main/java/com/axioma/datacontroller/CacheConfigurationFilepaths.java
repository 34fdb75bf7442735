/* Stand-in for the data platform's library: cache settings of a data controller (the stand-in keeps no cache). */
package com.axioma.datacontroller;

public class CacheConfigurationFilepaths {
    public static CacheConfigurationFilepaths getDefaults() {
        return new CacheConfigurationFilepaths();
    }
}
