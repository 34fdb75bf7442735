/*
 * Pairs a workspace element id with its element type, and serves as a key that hashes and compares
 * on both.
 */
package com.bravivex.portfolioprecision.io.dao;

import com.bravivex.portfolioprecision.Workspace;

/**
 * This class is used to store the identification information for
 * workspace elements.
 * 
 */
public class WorkspaceElementInfo {
	
	private String id;
	private Workspace.ElementType type;
	
	public WorkspaceElementInfo(final String id, final Workspace.ElementType type) {
		this.id = id;
		this.type = type;
	}

	public String getId() {
		return id;
	}

	public Workspace.ElementType getType() {
		return type;
	}
	
	@Override
	public int hashCode() {
		// The id is lowercased only for hashing, so "Abc" and "abc" hash alike yet are told apart
		// by equals.
		final String lowerId = id.toLowerCase();
		return 31 * type.hashCode() + 37 * lowerId.hashCode();
	}
	
	@Override
	public boolean equals(Object o) {
		boolean equal = false;
		if(o instanceof WorkspaceElementInfo) {
			final WorkspaceElementInfo wei = (WorkspaceElementInfo) o;
			// The id comparison is case-sensitive, and both the type and the id must match.
			equal = wei.type.equals(type) && wei.id.equals(id);		
		}
		return equal;
	}
	
	@Override
	public String toString() {
		// Renders the element as type, then a colon, then the id.
		return type.toString() + ":" + id;
	}
}
