/*
 * Reads and writes the REBALANCINGS section of a workspace XML file. While parsing, a REBALANCING,
 * MULTI_REBALANCING or MULTIPERIOD_REBALANCING start tag configures one of three child handlers
 * with that tag's attributes and error behavior, then makes that child the content handler. The
 * closing REBALANCINGS tag hands control back through resetHandler. When writing, the wrapper
 * element is emitted and each kind of rebalancing is passed to the matching child handler's static
 * writer. The rbOk flag lets destroy make the next start tag be skipped.
 */
package com.bravivex.portfolioprecision.io.xml;

import com.bravivex.portfolioprecision.Workspace;
import com.bravivex.portfolioprecision.optimization.MultiPeriodRebalancing;
import com.bravivex.portfolioprecision.optimization.MultiRebalancing;
import com.bravivex.portfolioprecision.optimization.Rebalancing;

import java.io.IOException;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

class RebalancingsHandler extends WorkspaceElementHandler {

	private RebalancingHandler rebalancingHandler;

	private MultiRebalancingHandler multiRebalancingHandler;

	private MultiPeriodRebalancingHandler multiPeriodRebalancingHandler;

	static final class Element {

		private Element() {
		}

		// main tag
		static final String REBALANCINGS = "REBALANCINGS";

		// rebalancing elements
		static final String REBALANCING = "REBALANCING";

		// single and multi period rebalancing common elements
		static final String MULTI_REBALANCING = "MULTI_REBALANCING";
		static final String ACCOUNT_GROUP_REF = "ACCOUNT_GROUP_REF";

		// multi period rebalancing elements
		static final String MULTIPERIOD_REBALANCING = "MULTIPERIOD_REBALANCING";
		static final String PERIOD_REF = "PERIOD_REF";
	}

	/**
	 * Cleared by destroy; while false, the next startElement dispatches nothing and only sets the
	 * flag back to true, so exactly one start tag is ignored.
	 */
	private boolean rbOk = true;

	RebalancingsHandler(BaseHandler bh) {
		super(bh);
		// The child handlers are built once and reused for every matching element, so each
		// element's data reaches them through setErrorBehavior and setAttributes before the
		// switch.
		rebalancingHandler = new RebalancingHandler(this);
		multiRebalancingHandler = new MultiRebalancingHandler(this);
		multiPeriodRebalancingHandler = new MultiPeriodRebalancingHandler(this);
	}

	@Override
	public void destroy() {
		rbOk = false;
	}

	@Override
	public void endElement(String namespaceURI, String localName, String qName) {

		if (qName.equals(Element.REBALANCINGS)) {
			super.resetHandler();
		}
	}

	@Override
	public void startElement(String namespaceURI, String localName, String qName, Attributes atts) throws SAXException {

		if (rbOk) {
			if (qName.equals(Element.REBALANCING)) {
				rebalancingHandler.setErrorBehavior(atts);
				rebalancingHandler.setAttributes(atts);
				setContentHandler(rebalancingHandler);
			}
			if (qName.equals(Element.MULTI_REBALANCING)) {
				multiRebalancingHandler.setErrorBehavior(atts);
				multiRebalancingHandler.setAttributes(atts);
				setContentHandler(multiRebalancingHandler);
			}
			if (qName.equals(Element.MULTIPERIOD_REBALANCING)) {
				multiPeriodRebalancingHandler.setErrorBehavior(atts);
				multiPeriodRebalancingHandler.setAttributes(atts);
				setContentHandler(multiPeriodRebalancingHandler);
			}
		} else {
			// The skipped start tag is not inspected, so a rebalancing element arriving at that
			// moment gets no child handler.
			rbOk = true;
		}
	}

	static void writeRebalancings(Workspace ws, IndentedWriter iw) throws IOException {

		iw.writeIndents();
		iw.write("<");
		iw.write(Element.REBALANCINGS);
		iw.write(">");
		iw.write(WorkspaceWriter.NEWLINE);
		iw.addIndent();

		// Output order is fixed: single, then multi, then multi-period rebalancings. A workspace
		// with none of them still gets an open and close tag with nothing between.
		for (Rebalancing reb : ws.getRebalancings()) {
			RebalancingHandler.writeRebalancing(reb, iw);
		}
		for (MultiRebalancing mreb : ws.getMultiRebalancings()) {
			MultiRebalancingHandler.writeMultiRebalancing(mreb, iw);
		}
		for (MultiPeriodRebalancing mreb : ws.getMultiPeriodRebalancings()) {
			MultiPeriodRebalancingHandler.writeMultiPeriodRebalancing(mreb, iw);
		}

		// The indent is removed before writeIndents so the closing tag lines up with the opening
		// one.
		iw.removeIndent();
		iw.writeIndents();
		iw.write("</");
		iw.write(Element.REBALANCINGS);
		iw.write(">");
		iw.write(WorkspaceWriter.NEWLINE);
	}

	/**
	 * Writes one rebalancing without the REBALANCINGS wrapper.
	 */
	static void writeRebalancing(Rebalancing rb, IndentedWriter iw) throws IOException {
		RebalancingHandler.writeRebalancing(rb, iw);
	}

}
