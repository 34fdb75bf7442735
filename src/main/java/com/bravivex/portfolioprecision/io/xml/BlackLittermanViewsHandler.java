/*
 * Reads the BLMVIEWS element of a workspace file into a Black-Litterman model and writes that
 * model's views back out. On each BLMVIEW start tag it rejects a view id the model already holds.
 * Otherwise it creates an empty group to hold the view's composition and passes the id, rhs,
 * confidence and group to one reused BlackLittermanViewHandler, which then takes over parsing. The
 * closing BLMVIEWS tag calls resetHandler.
 */
package com.bravivex.portfolioprecision.io.xml;

import com.bravivex.portfolioprecision.BlackLittermanModel;
import com.bravivex.portfolioprecision.BlackLittermanView;
import com.bravivex.portfolioprecision.Group;
import com.bravivex.portfolioprecision.SimpleGroup;
import com.bravivex.portfolioprecision.Unit;
import com.bravivex.portfolioprecision.Workspace;

import java.io.IOException;
import java.util.Map;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

class BlackLittermanViewsHandler extends WorkspaceElementHandler {

	private BlackLittermanViewHandler blvh_;
	/**
	 * Model that receives the parsed views; its view map is also what startElement checks for
	 * duplicate ids.
	 */
	private BlackLittermanModel parentBLM_;

	BlackLittermanViewsHandler(BaseHandler wh, BlackLittermanModel parentBLM) {
		super(wh);
		// Rejected here because startElement dereferences the model on every BLMVIEW tag.
		if (parentBLM == null) {
			String msg = "View's parent BlackLittermanModel cannot be null!";
			throw new IllegalArgumentException(msg);
		}
		parentBLM_ = parentBLM;
	}

	/* (non-Javadoc)
	 * @see com.bravivex.portfolioprecision.io.xml.WorkspaceElementHandler#destroy()
	 */
	@Override
	public void destroy() {
	}

	/* (non-Javadoc)
	 * @see org.xml.sax.helpers.DefaultHandler#startElement(java.lang.String, java.lang.String, java.lang.String, org.xml.sax.Attributes)
	 */
	@Override
	public void startElement(String namespaceURI, String localName,
			String qName, Attributes atts) throws SAXException {
		if (qName.equals("BLMVIEW")) {
			if (blvh_ == null) {
				// Lazy creation of BlackLittermanViewHandler
				blvh_ = new BlackLittermanViewHandler(this, parentBLM_);
			}
			blvh_.setErrorBehavior(atts);
			String viewID = atts.getValue("view-id");
			// A missing or non-numeric rhs or confidence attribute makes parseDouble throw, which
			// propagates out of startElement.
			double rhs = Double.parseDouble(atts.getValue("rhs"));
			double confidence = Double.parseDouble(atts.getValue("confidence"));
			Group viewComp = null;
			// For a duplicate id the content handler is not switched, so the view's child elements
			// reach this handler, which ignores everything except BLMVIEW.
			if (parentBLM_.getViews().containsKey(viewID)) {
				handleNonUniqueIdentifier("view-id",viewID);
			} else {
				// The composition group is named from the view id, e.g. view-id "v1" gives group
				// id "v1.composition".
				String compID = viewID + ".composition";
				Workspace ws = getWorkspace();
				// If that group id is taken, viewComp stays null but the view's properties are
				// still passed on below.
				if (ws.getGroup(compID) != null) {
					handleNonUniqueIdentifier("group-id", compID);
				} else {
					try {
						viewComp = new SimpleGroup(ws, compID, null, 
								ws.getDate(), Unit.NUMBER);
						addCreatedObject(viewComp);
					} catch (IllegalArgumentException ex) {
						// A rejected SimpleGroup construction is reported through handleError, and
						// the view is still passed on with a null composition.
						handleError("Could not create BlackLitterman View's "
								+ "Composition: " + ex.getMessage());
					}
				}
			
				// parse all other fields
				blvh_.setViewProperties(viewID, rhs, confidence, viewComp);
				// Properties are set before the switch so the child handler has them when the
				// view's nested elements arrive.
				setContentHandler(blvh_);
			} 
		}
	}

	/* (non-Javadoc)
	 * @see org.xml.sax.helpers.DefaultHandler#endElement(java.lang.String, java.lang.String, java.lang.String)
	 */
	@Override
	public void endElement(String namespaceURI, String localName, String qName) {
		if (qName.equals("BLMVIEWS")) {
			super.resetHandler();
		}
	}

	static void writeBlackLittermanViews(BlackLittermanModel blm, 
			IndentedWriter iw, boolean ns) throws IOException {
		Map<String, BlackLittermanView> allViews = blm.getViews();
		// A model with views gets an open and close tag with each view indented inside; an empty
		// model falls to the self-closing branch.
		if (!allViews.isEmpty()) {
			iw.writeIndents();
			iw.write("<");
			iw.write("BLMVIEWS");
			iw.write(">");
			iw.write(WorkspaceWriter.NEWLINE);
			iw.addIndent();
			for (BlackLittermanView view : allViews.values()) {
				BlackLittermanViewHandler.writeBlackLittermanView(view, iw, ns);
			}
			iw.removeIndent();
			iw.writeIndents();
			iw.write("</");
			iw.write("BLMVIEWS");
			iw.write(">");
			iw.write(WorkspaceWriter.NEWLINE);
		} else {
			iw.writeIndents();
			iw.write("<");
			iw.write("BLMVIEWS");
			iw.write("/>");		
			iw.write(WorkspaceWriter.NEWLINE);		
		}
	}
}
