/* Stand-in for the JDK 8 doclet API (com.sun.javadoc), which JDK 17 lacks: only what the project's LaTeX taglets use. */
package com.sun.javadoc;

/** The root of a javadoc run; holder of overview-level tags. */
public interface RootDoc extends Doc {
}
