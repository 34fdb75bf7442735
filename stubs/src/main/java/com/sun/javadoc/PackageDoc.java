/* Stand-in for the JDK 8 doclet API (com.sun.javadoc), which JDK 17 lacks: only what the project's LaTeX taglets use. */
package com.sun.javadoc;

/** A package; holder of package-level tags. Its toString() is its name. */
public interface PackageDoc extends Doc {
}
