/*
 * Reads and writes the DECOMPOSITION element of a solution. While parsing, a DECOMPOSITION_GROUPS
 * start tag hands SAX events to a new SolutionDecompositionGroupsHandler built with the same
 * RebalancingBase, and the closing DECOMPOSITION tag calls resetHandler. writeDecomposition writes
 * the enclosing tags and calls SolutionDecompositionGroupsHandler.writeDecompositionGroups for the
 * body, one indent level deeper.
 */
package com.bravivex.portfolioprecision.io.xml;

import com.bravivex.portfolioprecision.optimization.RebalancingBase;
import com.bravivex.portfolioprecision.optimization.RebalancingSolution;

import java.io.IOException;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * Parses and writes the DECOMPOSITION element.
 */
class SolutionDecompositionHandler extends WorkspaceElementHandler {
	static final class Attribute {
		private Attribute(){};
	}
	
	static final class Element {
		private Element(){};
		static final String	DECOMPOSITION_GROUPS = "DECOMPOSITION_GROUPS";
	}
	
	/**
	 * Not read by this class itself; it is passed to each groups handler that startElement
	 * creates.
	 */
	private RebalancingBase rb_;

	SolutionDecompositionHandler(BaseHandler bh, RebalancingBase rb) {
		super(bh);
		rb_ = rb;
	}
	
	@Override
	public void endElement(String namespaceURI, String localName, String qName) {
		if ( qName.equals("DECOMPOSITION") )
			super.resetHandler();			
	}

	@Override
	void destroy() {
		// Destroy requests go straight to the parent handler, so this handler does no cleanup of
		// its own.
		getParentHandler().destroy();
	}

	@Override
	public void startElement(String namespaceURI, String localName,
			String qName, Attributes atts) throws SAXException {
		if ( qName.equals("DECOMPOSITION_GROUPS") ) {
			SolutionDecompositionGroupsHandler dgroupsHandler=new SolutionDecompositionGroupsHandler(this,rb_);
			setContentHandler(dgroupsHandler);
		}
	}
	
	public static void writeDecomposition(RebalancingSolution rbs, IndentedWriter iw) throws IOException {
		iw.writeIndents();
		iw.write("<");
		iw.write("DECOMPOSITION");
		iw.write(">");
		// The indent is raised before the newline and writeIndents, so the groups body starts on
		// its own line already indented one level deeper; writeDecompositionGroups does not write
		// those leading indents itself.
		iw.addIndent();
		iw.write(WorkspaceWriter.NEWLINE);
		iw.writeIndents();
		
		SolutionDecompositionGroupsHandler.writeDecompositionGroups(rbs,iw);
		
		// The indent is lowered before the newline so that the closing tag lines up with the
		// opening tag.
		iw.removeIndent();
		iw.write(WorkspaceWriter.NEWLINE);
		iw.writeIndents();
		iw.write("</DECOMPOSITION>");
		iw.write(WorkspaceWriter.NEWLINE);
	}
}
