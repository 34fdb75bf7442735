/* Stand-in for the optimization engine's binding (com.bravivex.portfolioprecision2): native library loading. The
 * stand-in is pure Java and loads no native library. */
package com.bravivex.portfolioprecision2;

/**
 * Native library loading; the stand-in has none to load.
 */
public final class LibraryLoader {

    private LibraryLoader() {
    }

    /**
     * No library is loaded either way.
     * @param automatic whether the library would be loaded automatically
     */
    public static void setAutomaticLoad(boolean automatic) {
    }
}
