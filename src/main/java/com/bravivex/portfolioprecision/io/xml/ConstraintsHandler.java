/*
 * Passes the contents of a CONSTRAINTS element to a ConstraintHandler bound to either a strategy
 * or a compliance account, whichever the constructor used received. The child handler is created
 * on the first CONSTRAINTS tag and reused after that. Its error behavior is set again from each
 * element's attributes before it takes over, and the closing CONSTRAINTS tag calls resetHandler.
 */
package com.bravivex.portfolioprecision.io.xml;

import com.bravivex.portfolioprecision.optimization.ComplianceAccount;
import com.bravivex.portfolioprecision.optimization.Strategy;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class ConstraintsHandler extends WorkspaceElementHandler
{
	static final class Element {
		static final String CONSTRAINTS = "CONSTRAINTS";
		private Element() {}
	}
	/**
	 * Created lazily in startElement; each constructor sets only one of the two fields below,
	 * which picks the kind of ConstraintHandler built.
	 */
	private ConstraintHandler ch;
	private Strategy strategy;
	private ComplianceAccount complAccount;
	
	ConstraintsHandler(BaseHandler bh, Strategy st) {
		super(bh);
		strategy = st;
	}
	
	ConstraintsHandler(BaseHandler bh, ComplianceAccount ca) {
		super(bh);
		complAccount = ca;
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
		if (qName.equals(Element.CONSTRAINTS)) {
			// The null check means the owner chosen on the first CONSTRAINTS tag is kept for every
			// later one.
			if (ch == null) {
				// Lazy creation of ConstraintHandler
				if(strategy != null)
				{
					ch = new ConstraintHandler(this, strategy);
				}
				// Checked after strategy, so if both fields were set the compliance-account
				// handler would be the one kept.
				if(complAccount != null)
				{
					ch = new ConstraintHandler(this, complAccount);
				}
			}
			ch.setErrorBehavior(atts);
			setContentHandler(ch);
		}
	}
	
	/* (non-Javadoc)
	 * @see org.xml.sax.helpers.DefaultHandler#endElement(java.lang.String, java.lang.String, java.lang.String)
	 */
	@Override
	public void endElement(String namespaceURI, String localName,
			String qName) {
		if (qName.equals(Element.CONSTRAINTS)) {
			super.resetHandler();
		}
	}
}
