/* Stand-in for the JDK 8 doclet API (com.sun.javadoc), which JDK 17 lacks: only what the project's LaTeX taglets use. */
package com.sun.javadoc;

/** A javadoc tag. */
public interface Tag {

    /** @return the text of the tag */
    String text();

    /** @return the element whose comment holds the tag */
    Doc holder();
}
