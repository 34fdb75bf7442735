/* Stand-in for the JDK 8 doclet API (com.sun.javadoc), which JDK 17 lacks: only what the project's LaTeX taglets use. */
package com.sun.javadoc;

/** A field; its toString() is its qualified name. */
public interface FieldDoc extends ProgramElementDoc {
}
