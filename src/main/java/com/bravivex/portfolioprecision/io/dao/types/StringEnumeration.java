/*
 * Property type restricted to a fixed set of strings, built from a Set or from an array.
 * isValidPropertyValue is a membership test, getEnumeration lists the members, and a default, if
 * given, must be a member. Subclasses such as AnyUnit pass their allowed values through the array
 * constructor.
 */
package com.bravivex.portfolioprecision.io.dao.types;

import com.bravivex.portfolioprecision.io.dao.DAOPropertyType;

import java.util.LinkedHashSet;
import java.util.Set;

public class StringEnumeration extends DAOPropertyType {

	private Set<String> enumerationContents_;
	
	/**
	 * Null means no default was given; getDefaultPropertyValue then returns the empty string.
	 */
	private String defaultString=null;

	public StringEnumeration(Set<String> s,String ds) {
		if (s == null || s.size() == 0) {
			throw new IllegalArgumentException("invalid null or empty set");
		}
		// The caller's set is kept as given, not copied, so later changes to it change which
		// values are valid.
		enumerationContents_ = s;
		if (ds != null) {
			if (!s.contains(ds)) {
				throw new IllegalArgumentException("invalid default: " + ds);
			}
			defaultString=ds;
		}
	}

	public StringEnumeration(String[] strings,String ds) {
		int i;

		if (strings.length == 0) {
			throw new IllegalArgumentException("invalid null or empty set");
		}
		// A LinkedHashSet keeps the array order for getEnumeration and drops duplicates, so
		// {"A","B","A"} yields ["A","B"].
		enumerationContents_ = new LinkedHashSet<String>();
		for (i = 0; i < strings.length; i++) {
			enumerationContents_.add(strings[i]);
		}
		if (ds != null) {
			if (!enumerationContents_.contains(ds)) {
				throw new IllegalArgumentException("invalid default: " + ds);
			}
			defaultString=ds;
		}
	}

	@Override
	public boolean isValidPropertyValue(String o) {
		return enumerationContents_.contains(o);
	}

	@Override
	public boolean isEnumeration() {
		return true;
	}

	@Override
	public String[] getEnumeration() {
		return enumerationContents_.toArray(new String[enumerationContents_.size()]);
	}

	@Override
	public String getDefaultPropertyValue() {
		return (defaultString==null)?"":defaultString;
	}

	protected Set<String> getEnumerationContents() {
		return enumerationContents_;
	}


	/**
	 * The stored default is not checked against the new set.
	 */
	protected void setEnumerationContents(Set<String> enumerationContents_) {
		this.enumerationContents_ = enumerationContents_;
	}

	
	
}
