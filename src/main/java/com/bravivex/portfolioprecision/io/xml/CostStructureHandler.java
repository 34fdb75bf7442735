/*
 * Fills a cost structure from a COST_STRUCTURE element and writes one back out. The three child
 * handlers are built once in the constructor and reused. SET goes to a selection-set handler given
 * the structure, its id and the asset map, and BUY_COST and SELL_COST go to slope handlers given
 * the structure. setCostStructure must be called before parsing or destroy, since all of them
 * dereference cs.
 */
package com.bravivex.portfolioprecision.io.xml;

import com.bravivex.portfolioprecision.ActionSet;
import com.bravivex.portfolioprecision.CostStructure;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

class CostStructureHandler extends WorkspaceElementHandler {
	/**
	 * Structure currently being filled; it is replaced via setCostStructure, so one handler can
	 * serve several COST_STRUCTURE elements in turn.
	 */
	private CostStructure cs;
	private SelectionSetHandler ssh;
	private SlopeHandler sellSlopes;
	private SlopeHandler buySlopes;
	
	CostStructureHandler(BaseHandler bh) {
		super(bh);
		// Each child handler receives the name of the element it handles.
		ssh = new SelectionSetHandler(this, "SET");
		sellSlopes = new SlopeHandler(this, "SELL_COST");
		buySlopes = new SlopeHandler(this, "BUY_COST");
	}
	
	void setCostStructure(CostStructure c) {
		cs = c;
	}
	
	@Override
	void destroy() {

		// Destroy removes the structure by identity, then destroys the structure itself, then
		// resets this handler.
		this.destroyElement(cs.getIdentity());
		cs.destroy();
		super.resetHandler();
	}
	
	@Override
	public void startElement(String namespaceURI, String localName,
			String qName, Attributes atts) throws SAXException {
		if (qName.equals("SET")) {
			ssh.setErrorBehavior(atts);
			ssh.setSelectionSet(cs, cs.getIdentity());
			// The asset map is passed on each SET so the selection handler resolves asset
			// references against the current map.
			ssh.setAssetMap(getAssetMap());
			this.setContentHandler(ssh);
		} else if (qName.equals("BUY_COST")) {
			buySlopes.setErrorBehavior(atts);
			buySlopes.setCostStructure(cs);
			this.setContentHandler(buySlopes);
		} else if (qName.equals("SELL_COST")) {
			sellSlopes.setErrorBehavior(atts);
			sellSlopes.setCostStructure(cs);
			this.setContentHandler(sellSlopes);
		}
	}
	
	@Override
	public void endElement(String namespaceURI, String localName, String qName)
			throws SAXException {
		if (qName.equals("COST_STRUCTURE")) {
			// The error is raised at the closing tag, after all SET children have been read; e.g.
			// a COST_STRUCTURE with only slope elements has zero action entries and is reported.
			if (cs.getActionEntries().size() == 0) {
				this.handleError("empty set of asset not allowed cost structure");
			}
			super.resetHandler();
		}
	}

    static void writeCostStructure(CostStructure cs, IndentedWriter iw) throws IOException {
    	
    	iw.writeIndents();
    	iw.write("<");
    	iw.write("COST_STRUCTURE");
    	WorkspaceWriter.writeAttribute("coststructure-id", cs.getIdentity(), iw);
        WorkspaceWriter.writeAttribute("desc", cs.getDescription(), iw);
    	iw.write(">");
    	iw.write(WorkspaceWriter.NEWLINE);
    	iw.addIndent();
    	writeSet(cs.getActionEntries(), iw);
    	// Buy slopes are written before sell slopes, and a side with no slopes is left out
    	// entirely.
    	writeSlopes(cs, true, iw);
    	writeSlopes(cs, false, iw);
    	iw.removeIndent();
    	iw.writeIndents();
    	iw.write("</");
    	iw.write("COST_STRUCTURE");
    	iw.write(">");
    	iw.write(WorkspaceWriter.NEWLINE);
    }
    static void writeSlopes(CostStructure cs, boolean buy, IndentedWriter iw) throws IOException {
    	// Slopes are a map of Double to Double, written out by SlopeHandler.writeSlopes.
    	Map<Double, Double> slopes = buy ? cs.getBuySlopes() : cs.getSellSlopes();
    	if (slopes.size() > 0) {
	    	iw.writeIndents();
	    	iw.write("<");
	    	iw.write(buy ? "BUY_COST": "SELL_COST");
	    	iw.write(">");
	    	iw.write(WorkspaceWriter.NEWLINE);
	    	iw.addIndent();
	    	SlopeHandler.writeSlopes(slopes, iw);
	    	iw.removeIndent();
	    	iw.writeIndents();
	    	iw.write("</");
	    	iw.write(buy ? "BUY_COST": "SELL_COST");
	    	iw.write(">");
	    	iw.write(WorkspaceWriter.NEWLINE);
    	}
    }
	/**
	 * The SET element is always written, even for an empty entry list, because writeCostStructure
	 * calls this unconditionally.
	 */
	static void writeSet(List<ActionSet.Entry> entries, IndentedWriter iw) throws IOException {
    	iw.writeIndents();

    	iw.write("<");
    	iw.write("SET");
    	iw.write(">");

    	iw.write(WorkspaceWriter.NEWLINE);
    	iw.addIndent();
    	SelectionSetHandler.writeEntries(entries, iw);
    	iw.removeIndent();
    	iw.writeIndents();
    	iw.write("</");
    	iw.write("SET");
    	iw.write(">");
    	iw.write(WorkspaceWriter.NEWLINE);
    }
}
