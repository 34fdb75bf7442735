package com.bravivex.portfolioprecision;

/**
 * Declares no members; it serves only as a type marker for the Internal classes.
 */
public interface InternalRef
{
}	//	interface InternalRef.
