/*
 * Reads SLOPE elements inside a buy-cost or sell-cost section into a CostStructure, and writes
 * slopes back out. The handler is given the name of its enclosing element, which both picks buy or
 * sell slopes and marks where the handler ends. setCostStructure must be called before any SLOPE
 * element arrives. writeSlopes emits one empty SLOPE element per map entry, in the map's iteration
 * order.
 */
package com.bravivex.portfolioprecision.io.xml;

import com.bravivex.portfolioprecision.CostStructure;

import java.io.IOException;
import java.util.Map;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * handler for XML import of slope objects.
 *
 */
class SlopeHandler extends WorkspaceElementHandler {

	private CostStructure cs;
	/**
	 * Name of the enclosing element, such as BUY_COST or SELL_COST; its closing tag resets the
	 * handler.
	 */
	private String endElement;

	SlopeHandler(BaseHandler bh,String end) {
		super(bh);
		endElement = end;
	}

	void setCostStructure(CostStructure c) {
		cs = c;
	}

        /** override destroy(): delegates to the parent handler. */
        @Override
        void destroy(){
                getParentHandler().destroy();
        }
	
	@Override
	public void startElement(
		    String namespaceURI, String localName,
		    String qName, Attributes atts)
	throws SAXException {
		if (qName.equals("SLOPE")) {
			String starts = atts.getValue("starts");
			String value = atts.getValue("value");
			try {
				// Both attributes must parse as doubles; on failure handleError reports which
				// section's slope could not be created.
				double s = Double.parseDouble(starts);
				double v = Double.parseDouble(value);
				if (endElement == "BUY_COST")  cs.addBuySlope(s,v);
				else if (endElement == "SELL_COST") cs.addSellSlope(s,v);
			} catch (NumberFormatException e) {
				handleError("can't create " + endElement + " slope: " + e.getMessage());
			} catch (IllegalArgumentException e) {
				handleError("can't create " + endElement + " slope: " + e.getMessage());
			}
		}
	}
	
	@Override
	public void endElement(String namespaceURI, String localName,String qName)
	{
		if (qName.equals(endElement)) {
			super.resetHandler();
		}
	}

	static void writeSlopes(Map<Double,Double> slopes, IndentedWriter iw)
	throws IOException {
		for (Map.Entry<Double,Double> entry : slopes.entrySet()) {
			iw.writeIndents();
			iw.write("<"); iw.write("SLOPE");
			// The map key is written as the starts attribute and the map value as the value
			// attribute.
			WorkspaceWriter.writeAttribute("starts",entry.getKey(),iw);
			WorkspaceWriter.writeAttribute("value",entry.getValue(),iw);
			iw.write("/>"); iw.write(WorkspaceWriter.NEWLINE);
		}
	}
}
