/*
 * Reads a CONSTRAINT_HIERARCHY element into a strategy's constraint hierarchy and writes it back
 * out. Construction resets the hierarchy and sets its enabled flag, so priorities read afterwards
 * replace any held before. Each CONSTRAINT_REF name is resolved first as a strategy constraint,
 * then as a compliance constraint id whose format the hierarchy checks, and a resolved name gets
 * an integer priority. The writer emits strategy constraints and then compliance ids, each with
 * its priority.
 */
package com.bravivex.portfolioprecision.io.xml;

import com.bravivex.portfolioprecision.optimization.Constraint;
import com.bravivex.portfolioprecision.optimization.ConstraintHierarchy;
import com.bravivex.portfolioprecision.optimization.Strategy;

import java.io.IOException;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

class ConstraintHierarchyHandler extends WorkspaceElementHandler {
	
	/**
	 * Element names used both when reading and when writing, so the two directions use the same
	 * tags.
	 */
	static final class Element {
		static final String CONSTRAINT_HIERARCHY = "CONSTRAINT_HIERARCHY";
		static final String CONSTRAINT_REF = "CONSTRAINT_REF";
		
		private Element() {}
	}
	/**
	 * Attribute names for CONSTRAINT_REF, shared by the reader and the writer.
	 */
	static final class Attribute {
		static final String PRIORITY = "priority";
		static final String NAME = "name";
		
		private Attribute() {}
	}
	
	private ConstraintHierarchy constraintHierarchy_;
	private Strategy strategy_;
	
	/**
	 * The reset runs before any CONSTRAINT_REF is read, so only refs from the current element end
	 * up with priorities.
	 */
	ConstraintHierarchyHandler(BaseHandler bh, Strategy st,boolean enabled) {
		super(bh);
		constraintHierarchy_ = st.getConstraintHierarchy();
		constraintHierarchy_.reset();
		constraintHierarchy_.setEnabled(enabled);
		strategy_ = st;
	}
	
	/* (non-Javadoc)
	 * @see org.xml.sax.helpers.DefaultHandler#endElement(java.lang.String, java.lang.String, java.lang.String)
	 */
	@Override
	public void endElement(String namespaceURI, String localName, String qName) {
		if (qName.equals(Element.CONSTRAINT_HIERARCHY)) {
			super.resetHandler();
		}
	}

	/**
	 * Destroy cascades: after resetting itself this handler destroys its parent handler too.
	 */
	void destroy() {
		super.resetHandler();
		getParentHandler().destroy();
	}
	/* (non-Javadoc)
	 * @see org.xml.sax.helpers.DefaultHandler#startElement(java.lang.String, java.lang.String, java.lang.String, org.xml.sax.Attributes)
	 */
	@Override
	public void startElement(String namespaceURI, String localName,
			String qName, Attributes atts) throws SAXException {
		if (qName.equals(Element.CONSTRAINT_REF)) {
			
			String name = atts.getValue(Attribute.NAME);
			Constraint con = strategy_.getConstraint(name);
			boolean properComplianceFormat = false;
			if(con == null) {
				// The compliance id check runs only when the name is not a strategy constraint; a
				// name failing both is reported as an invalid reference and gets no priority.
				properComplianceFormat = constraintHierarchy_.checkComplianceConstraintId(name);
				
				if (!properComplianceFormat)
				{
					handleInvalidReference(Attribute.NAME, name);
				}
			}
			if (con != null || properComplianceFormat) {
				try {
					// A missing or non-numeric priority makes parseInt throw
					// NumberFormatException, a subclass of IllegalArgumentException, so it is
					// reported through handleError below with the other setPriority failures.
					int pr = Integer.parseInt(atts.getValue(Attribute.PRIORITY));
					// A strategy constraint is keyed by the object, a compliance constraint by its
					// name string.
					if (con != null)
					{
						constraintHierarchy_.setPriority(con, pr);
					}
					else
					{
						constraintHierarchy_.setPriority(name, pr);
					}
				} catch (IllegalArgumentException e) {
					handleError("error setting priority : " + 
							name + " " + e.getMessage());
				}
			}
		}
	}
	
	
	static void writeConstraintHierarchy(Strategy str, IndentedWriter iw) 
	throws IOException {
		ConstraintHierarchy hierarchy = str.getConstraintHierarchy();
		// The element is skipped only when all three hold; e.g. an enabled hierarchy with no
		// constraints still writes an empty element with enabled set to true, so the flag is
		// restored on reading.
		if (hierarchy.getConstraints().isEmpty() && hierarchy.getComplianceConstraints().isEmpty() && !hierarchy.isEnabled()) {
			return;
		}
		iw.writeIndents();
		iw.write("<");
		iw.write(Element.CONSTRAINT_HIERARCHY);
		WorkspaceWriter.writeAttribute("enabled", hierarchy.isEnabled(), iw);
		iw.write(">");
		iw.write(WorkspaceWriter.NEWLINE);
		iw.addIndent();
		for (Constraint con : hierarchy.getConstraints()) {
			iw.writeIndents();
			iw.write("<");
			iw.write(Element.CONSTRAINT_REF);
			WorkspaceWriter.writeAttribute(Attribute.NAME, con.getIdentity(), iw);
			WorkspaceWriter.writeAttribute(Attribute.PRIORITY, 
					hierarchy.getPriority(con), iw);
			iw.write("/>");
			iw.write(WorkspaceWriter.NEWLINE);
		}

		// Compliance ids are written as CONSTRAINT_REF names too, and on reading they fall through
		// to the compliance format check because the strategy has no constraint by that name.
		for (String complianceConstraintId : hierarchy.getComplianceConstraints()) {
			iw.writeIndents();
			iw.write("<");
			iw.write(Element.CONSTRAINT_REF);
			WorkspaceWriter.writeAttribute(Attribute.NAME, complianceConstraintId, iw);
			WorkspaceWriter.writeAttribute(Attribute.PRIORITY, 
					hierarchy.getPriority(complianceConstraintId), iw);
			iw.write("/>");
			iw.write(WorkspaceWriter.NEWLINE);
		}
		iw.removeIndent();
		iw.writeIndents();
		iw.write("</");
		iw.write(Element.CONSTRAINT_HIERARCHY);
		iw.write(">");
		iw.write(WorkspaceWriter.NEWLINE);
	}
}
