package com.bravivex.portfolioprecision;

import java.util.regex.Pattern;

/**
 * The base class for all objects stored in this {@link Workspace}, all elements
 * extend this base representation. We have a fairly restrictive definition of
 * what is a legal identifier is: "(?:[\p{Graph}])|(?:[\p{Graph}][\p{Graph}|
 * ]*[\p{Graph}])".
 * 
 */
public abstract class IdentifiableObject implements IIdentifiableObject {

    /**
     * The pattern for character we will permit in a valid element identity. We
     * existentially allow [\p{Graph}] to start and end with the interior
     * allowing this and space.
     */
    static final String ID_PATTERN = "(?:[\\p{Graph}])|" + "(?:[\\p{Graph}][\\p{Graph}| ]*[\\p{Graph}])";

    /**
     * For efficiency we compile a pattern to use when checking identities.
     */
    private static final Pattern idPattern = Pattern.compile(ID_PATTERN);

    /**
     * The unique identifier for this {@link IdentifiableObject}.
     */
    private String identity;

    /**
     * An optional description.
     */
    private String description;

    /**
     * Constructor.
     * 
     * @param identity
     *            the unique string identifier (must not be null)
     * @param description
     *            an optional description
     */
    public IdentifiableObject(final String identity, final String description) {

        // Blank input is rejected here first, so it gets the "null or empty" message rather than
        // the "invalid" one.
        if (identity == null || identity.trim().equals("")) {
            throw new IllegalArgumentException("IdentifiableObject can't have null or empty identity");
        }
    // Accepted are one graphic character, or graphic characters at both ends with graphic
    // characters or spaces between. "a" and "a b" pass; " a", "a " and any tab fail.
    if (!isValidIdentifier(identity)) {
        throw new IllegalArgumentException("Invalid identity \"" + identity
                + "\"");
    }

        // save ivars
        this.identity = identity;
        // The description may be null.
        this.description = description;

    }

    /**
     * Used to validate string identifiers before they are used.
     */
    public static boolean isValidIdentifier(String assetId) {
        // matches() must cover the whole string. A null argument throws NullPointerException.
        return idPattern.matcher(assetId).matches();
    }

    /**
     * @return the description
     */
    @Override
    public String getDescription() {
        return description;
    }

    /**
     * @return the identity
     */
    @Override
    public String getIdentity() {
        return identity;
    }

    @Override
    public void setDescription(String description) {

        this.description = description;
    }

    /**
     * Allows the user to correct a mistake in naming, by keeping the same
     * fundamental composition of an object while changing the identifier.
     * 
     * @param identity
     *            must not be null
     * @throws NullPointerException
     *             if identity is null or empty
     * @throws IllegalArgumentException
     *             if identity is invalid
     */
    @Override
    public void setIdentity(String identity) {

        // check it
        if (identity != null && !identity.trim().equals("")) {
            if (!isValidIdentifier(identity)) {
                throw new IllegalArgumentException("Invalid identity \"" + identity
                        + "\"");
            }
        } else {
            // Null or blank input raises NullPointerException here, while the constructor raises
            // IllegalArgumentException for the same input.
            throw new NullPointerException("IdentifiableObject can't have null or empty identity");
        }

        // all is good, sure, do it
        this.identity = identity;
    }

    /**
     * The identity is the only meaningful string representation for a Asset.
     */
    @Override
    public String toString() {

        return identity;
    }
    
    /**
     * Comparison is based solely upon the identity.
     */
    @Override
    public int compareTo(IIdentifiableObject o) {
        // Ordering uses the identity alone, in case-sensitive String order. Objects of different
        // types with the same identity compare as 0.
        return this.identity.compareTo(o.getIdentity());
    }
}
