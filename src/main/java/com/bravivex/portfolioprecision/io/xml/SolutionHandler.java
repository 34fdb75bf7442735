/*
 * Parses a SOLUTION element into a Holdings object and writes one back out. The taxable flag,
 * which the caller sets before parsing, decides which child elements are accepted: HOLDINGS only
 * when non-taxable, and HOLDING_LOTS and TRANSACTION_LOTS only when taxable. Each accepted child
 * gets a new sub-handler that takes over SAX events until that child closes, and DECOMPOSITION
 * goes to a SolutionDecompositionHandler. When SOLUTION closes, endElement builds the holdings
 * from whichever sub-handlers were created and then resets. writeSolution writes solved solutions
 * only, choosing the holdings format by the runtime type of the final holdings.
 */
package com.bravivex.portfolioprecision.io.xml;

import com.bravivex.portfolioprecision.Holdings;
import com.bravivex.portfolioprecision.NontaxableHoldings;
import com.bravivex.portfolioprecision.TaxableHoldings;
import com.bravivex.portfolioprecision.optimization.RebalancingBase;
import com.bravivex.portfolioprecision.optimization.RebalancingSolution;

import java.io.IOException;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * Parses and writes the SOLUTION element.
 *
 */
class SolutionHandler extends WorkspaceElementHandler {

	/**
	 * Must be set through setTaxable before the SOLUTION children are parsed, because both
	 * startElement and endElement branch on it.
	 */
	private boolean taxable = false;
	/**
	 * Each sub-handler field stays null until its element appears, and endElement uses null to
	 * tell that the element was absent.
	 */
	private HoldingsHandler holdingsHandler = null;
	private HoldingLotsHandler hlotsHandler = null;
	private TransactionLotsHandler tlotsHandler = null;
	private SolutionDecompositionHandler decompHandler = null;
	/**
	 * Null until the closing SOLUTION tag is processed, so getHoldings is only meaningful after
	 * that.
	 */
	private Holdings holdings;
	/**
	 * Only passed on to the decomposition handler. If setRebalancingBase was not called before
	 * DECOMPOSITION, that handler receives null.
	 */
	private RebalancingBase rb_;
	
	static final class Element {
		private Element(){};
		static final String	HOLDINGS = "HOLDINGS";
		static final String HOLDING_LOTS = "HOLDING_LOTS";
		static final String	SOLUTION = "SOLUTION";
		static final String TRANSACTION_LOTS = "TRANSACTION_LOTS";
		static final String DECOMPOSITION = "DECOMPOSITION";
	}
	
	/**
	 * These names are used only by writeSolution; startElement reads no attributes of SOLUTION.
	 */
	static final class Attribute {
		static final String BEST_OBJECTIVE_BOUND = "best-objective-bound";
		static final String BEST_OBJECTIVE_VALUE_WITH_PENALTY = "best-objective-value-with-penalty";
		static final String ACCOUNT_REF = "account-ref";
		static final String ACCOUNT_GROUP_REF = "account-group-ref";		
	}
	
	SolutionHandler(BaseHandler wh) {
		super(wh);
	}
	
	void setTaxable(boolean b) {
		taxable = b;
	}
	
	void setRebalancingBase(RebalancingBase rb) {
		rb_ = rb;
	}
	
	Holdings getHoldings() {
		return this.holdings;
	}
	
	@Override
	public void destroy() {
		this.getParentHandler().destroy();
	}

	@Override
	public void endElement(String namespaceURI, String localName, String qName) {
		if ( qName.equals("SOLUTION") ) {
			if ( this.taxable ) {
				// Parsed lots are used only when both lot elements appeared. If only HOLDING_LOTS
				// was present, for example, its lots are dropped and the no-argument
				// TaxableHoldings is built instead.
				if ( this.hlotsHandler != null && this.tlotsHandler != null ) {
					this.holdings = new TaxableHoldings(this.hlotsHandler.getHoldingLots(),this.tlotsHandler.getTransactionLots()); 
				} else {
					this.holdings = new TaxableHoldings();
				}
			} else {
				if ( this.holdingsHandler != null) {
					this.holdings = this.holdingsHandler.getHoldings();
				} else {
					this.holdings = new NontaxableHoldings();
				}
			}
			// Holdings are assigned before the reset, so the parent can read getHoldings as soon
			// as control returns to it.
			this.resetHandler();
		}			
	}

	@Override
	public void startElement(String namespaceURI, String localName,
			String qName, Attributes atts) throws SAXException {
		if ( qName.equals(Element.HOLDINGS) ) {
			if ( this.taxable ) {
				// A wrong-kind child is reported and no handler is installed, so its nested events
				// stay with this handler and match none of the branches.
				this.handleError("HOLDINGS is not valid for taxable account");
			} else {
				// Each sub-handler shares this handler's asset map, moves on to the next entry on
				// error and raises an error on an invalid reference.
				this.holdingsHandler = new HoldingsHandler(this,false,null);
				this.holdingsHandler.setOnErrorAction(OnErrorAction.NEXT);
				this.holdingsHandler.setOnInvalidReference(OnInvalidReference.ERROR);
				this.holdingsHandler.setAssetMap(this.getAssetMap());
				this.setContentHandler(this.holdingsHandler);
			}
		} 
		else 
		if ( qName.equals(Element.HOLDING_LOTS) ) {
			if ( !this.taxable ) {
				this.handleError("HOLDING_LOTS is not valid for non-taxable account");
			} else {
				this.hlotsHandler = new HoldingLotsHandler(this,false,null);
				this.hlotsHandler.setOnErrorAction(OnErrorAction.NEXT);
				this.hlotsHandler.setOnInvalidReference(OnInvalidReference.ERROR);
				this.hlotsHandler.setAssetMap(this.getAssetMap());
				this.setContentHandler(this.hlotsHandler);
			}
		} 
		else 
		if ( qName.equals(Element.TRANSACTION_LOTS) ) {
			if ( !this.taxable ) {
				this.handleError("TRANSACTION_LOTS is not valid for non-taxable account");
			} else {
				this.tlotsHandler = new TransactionLotsHandler(this,false,null);
				this.tlotsHandler.setOnErrorAction(OnErrorAction.NEXT);
				this.tlotsHandler.setOnInvalidReference(OnInvalidReference.ERROR);
				this.tlotsHandler.setAssetMap(this.getAssetMap());
				this.setContentHandler(this.tlotsHandler);
			}
		}
		else if( qName.equals(Element.DECOMPOSITION) ) {
			// A new handler is created for every DECOMPOSITION element, so a repeated element
			// replaces the earlier one.
			this.decompHandler=new SolutionDecompositionHandler(this,rb_);
			this.setContentHandler(this.decompHandler);
		}
	}

	/**
	 * A TaxableHoldings instance is written as two lists, holding lots and then transaction lots.
	 * Any other Holdings goes through HoldingsHandler.
	 */
	protected static void writeHoldings(Holdings h, IndentedWriter iw) throws IOException {
		if (h instanceof TaxableHoldings) {
			HoldingLotsHandler.writeHoldingLots(h, iw);
			TransactionLotsHandler.writeTransactionLots(h, iw);
		} else {
			HoldingsHandler.writeHoldings(h, iw);
		}
	}
	static void writeSolution(RebalancingSolution rbs, IndentedWriter iw) throws IOException {
		// An unsolved solution writes nothing at all, not even an empty SOLUTION element.
		if (rbs.isSolved()) {
			iw.writeIndents();		
			iw.write("<");
			iw.write(Element.SOLUTION);
			WorkspaceWriter.writeAttribute(Attribute.BEST_OBJECTIVE_BOUND,rbs.getBestObjectiveBound(), iw);		
			WorkspaceWriter.writeAttribute(Attribute.BEST_OBJECTIVE_VALUE_WITH_PENALTY,rbs.getFinalObjectiveValueIncludingPenalty(), iw);
			iw.write(">");
			iw.write(WorkspaceWriter.NEWLINE);
			iw.addIndent();
			writeHoldings(rbs.getFinalHoldings(),iw);
			// The decomposition is written if any one of the four collections is non-empty. For
			// example, with only a non-empty holdings residual the element is still written.
			if(rbs.getAlphaDecomposition().size()!=0 || rbs.getHoldingsDecomposition().size()!=0 || rbs.getAlphaResidual().size()!=0 || rbs.getHoldingsResidual().size()!=0)
			{
				SolutionDecompositionHandler.writeDecomposition(rbs,iw);
			}
			iw.removeIndent();
			iw.writeIndents();	
			iw.write("</");
			iw.write(Element.SOLUTION);
			iw.write(">");
			iw.write(WorkspaceWriter.NEWLINE);
		}
	}
}
