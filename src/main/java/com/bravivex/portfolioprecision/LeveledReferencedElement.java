package com.bravivex.portfolioprecision;

/**
 * Provides a common interface to objects which should have an associated
 * level to be used in constructing covariance matrices.
 */
public interface LeveledReferencedElement 
{
	/**
	 * Returns the name to be used for the level associated with this element.
	 * @return String
	 */
	String getLevelName();

	/**
	 * Sets the level name associated with this element.
	 * @param levelName
	 */
	void setLevelName( String levelName );
}
