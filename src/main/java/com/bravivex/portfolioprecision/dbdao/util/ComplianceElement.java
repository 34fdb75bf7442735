/*
 * Wraps a SubElement as an identifiable object whose identity is the element's identity prefixed
 * with "ACCOUNT.", and keeps the element's description.
 */
package com.bravivex.portfolioprecision.dbdao.util;

import com.bravivex.portfolioprecision.IdentifiableObject;
import com.bravivex.portfolioprecision.SubElement;
import com.bravivex.portfolioprecision.optimization.Constraint;
import com.bravivex.portfolioprecision.optimization.constraints.ConstraintProperties;

class ComplianceElement extends IdentifiableObject
{
	private SubElement element;
	
	public ComplianceElement(SubElement subElement)
	{
		super("ACCOUNT." + subElement.getIdentity(), subElement.getDescription());
		element = subElement;
	}

	public SubElement getElement()
	{
		return element;
	}

	public ConstraintProperties getProperties() {
		// Requires the wrapped element to be a Constraint; any other SubElement makes this cast
		// throw.
		return ((Constraint)element).getProperties();
	}
	
	/**
	 * Equality and hashing both delegate to the wrapped element.
	 */
	public boolean equals(Object obj)
	{
		return element.equals(obj);
	}
	
	public int hashCode()
	{
		return element.hashCode();
	}
}
