/*
 * Handles a DECOMPOSITION_GROUPS section. Each DECOMPOSITION_GROUP or RESIDUALS start tag gets a
 * new SolutionDecompositionGroup_ResidualHandler, which becomes the content handler and stores its
 * values in the solution. The closing DECOMPOSITION_GROUPS tag returns control to the parent
 * handler. writeDecompositionGroups wraps the written groups and then the residuals in a single
 * DECOMPOSITION_GROUPS element.
 */
package com.bravivex.portfolioprecision.io.xml;

import com.bravivex.portfolioprecision.optimization.RebalancingBase;
import com.bravivex.portfolioprecision.optimization.RebalancingSolution;

import java.io.IOException;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * Parses the decomposition groups and residuals of a rebalancing solution from XML.
 *
 */
class SolutionDecompositionGroupsHandler extends WorkspaceElementHandler {

	private RebalancingBase rb_;
	/**
	 * Replaced for each group or residual element, so it refers only to the most recent one.
	 */
	public SolutionDecompositionGroup_ResidualHandler dgroupHandler_;

	SolutionDecompositionGroupsHandler(BaseHandler bh, RebalancingBase rb)
	{
		super(bh);
		rb_ = rb;
	}

	@Override
	public void endElement(String namespaceURI, String localName,String qName) {
		if (qName.equals("DECOMPOSITION_GROUPS")) {
			super.resetHandler();
		}


    }

	@Override
	void destroy(){
			getParentHandler().destroy();;
	}


	@Override
	public void startElement(String namespaceURI, String localName, String qName, Attributes atts) throws SAXException {
		 if (qName.equals(Element.DECOMPOSITION_GROUP)) {
			 dgroupHandler_= new SolutionDecompositionGroup_ResidualHandler(this,rb_);
			 setContentHandler(dgroupHandler_);
			 // The child resolves the group name, so a missing group is reported through the
			 // child's handleError, with its id in the warning.
			 dgroupHandler_.setDecompositionGroupAttribute(atts);
		 }
		 if (qName.equals(Element.RESIDUAL)) {
			 // Residuals carry no name attribute, so no group is looked up.
			 dgroupHandler_= new SolutionDecompositionGroup_ResidualHandler(this,rb_);
			 setContentHandler(dgroupHandler_);
		 }
	}

	static void writeDecompositionGroups(RebalancingSolution rbs,IndentedWriter iw) throws IOException {
			iw.write("<"); iw.write("DECOMPOSITION_GROUPS");
			iw.write(">");
			iw.addIndent();
			iw.writeIndents();
			// Groups are written before residuals; each child writer starts its own lines and
			// handles its own indents.
			SolutionDecompositionGroup_ResidualHandler.writeDecompositionGroup(rbs,iw);
			SolutionDecompositionGroup_ResidualHandler.writeResidual(rbs,iw);
			iw.write(WorkspaceWriter.NEWLINE);
			iw.removeIndent();
			iw.writeIndents();
			iw.write("</"); iw.write("DECOMPOSITION_GROUPS");
			iw.write(">");
	}

	static final class Attribute {
		private Attribute() {
		}
	}

	static final class Element {
		private Element() {
		}
		static final String DECOMPOSITION_GROUP ="DECOMPOSITION_GROUP";
		/**
		 * The element is named RESIDUALS even though the constant is RESIDUAL.
		 */
		static final String RESIDUAL ="RESIDUALS";
	}

}
