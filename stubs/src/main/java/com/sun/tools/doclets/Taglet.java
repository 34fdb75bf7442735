/* Stand-in for the JDK 8 doclet API (com.sun.tools.doclets), which JDK 17 lacks: only what the project's LaTeX taglets use. */
package com.sun.tools.doclets;

import com.sun.javadoc.Tag;

/** A custom tag of the JDK 8 standard doclet. */
public interface Taglet {

    /** @return true if the tag may be used in field comments */
    boolean inField();

    /** @return true if the tag may be used in constructor comments */
    boolean inConstructor();

    /** @return true if the tag may be used in method comments */
    boolean inMethod();

    /** @return true if the tag may be used in the overview comment */
    boolean inOverview();

    /** @return true if the tag may be used in package comments */
    boolean inPackage();

    /** @return true if the tag may be used in type comments */
    boolean inType();

    /** @return true if the tag is inline ({&#64;name ...}) */
    boolean isInlineTag();

    /** @return the tag's name */
    String getName();

    /**
     * @param tag one occurrence of the tag
     * @return its HTML
     */
    String toString(Tag tag);

    /**
     * @param tags all occurrences of the tag in one comment
     * @return their HTML
     */
    String toString(Tag[] tags);
}
