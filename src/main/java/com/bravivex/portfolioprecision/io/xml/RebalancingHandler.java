/*
 * Parses and writes a single REBALANCING element on top of the shared rebalancing handler.
 * setAttributes takes the rebalancing id and creates the SolutionHandler before the base class
 * reads the common attributes. ACCOUNT_REF then builds a Rebalancing, and a SOLUTION child records
 * the objective values and hands parsing to the solution handler. On the closing REBALANCING tag,
 * the holdings gathered by that handler become the solution's final holdings. writeRebalancing
 * emits the same structure.
 */
package com.bravivex.portfolioprecision.io.xml;

import com.bravivex.portfolioprecision.Account;
import com.bravivex.portfolioprecision.Holdings;
import com.bravivex.portfolioprecision.optimization.Rebalancing;
import com.bravivex.portfolioprecision.optimization.RebalancingSolution;

import java.io.IOException;
import java.util.Date;

import org.apache.log4j.Logger;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * Provides XML parsing of rebalancing elements.
 */
class RebalancingHandler extends RebalancingBaseHandler {
  static final class Attribute {
    static final String NAME = "name";
    static final String REBALANCING_ID = "rebalancing-id";
    static final String BEST_OBJECTIVE_BOUND = "best-objective-bound";
    static final String BEST_OBJECTIVE_VALUE_WITH_PENALTY = "best-objective-value-with-penalty";
    private Attribute() {}
  }

  /**
   * Created anew in setAttributes for each REBALANCING element, so it is null before that call.
   */
  private SolutionHandler solutionHandler;
  /**
   * Constructor.
   *
   * @param  bh  base handler to inherit error handler
   */
  RebalancingHandler(BaseHandler bh) {
    super(bh);
  }

  @Override
  public void endElement(String namespaceURI, String localName, String qName)
          throws SAXException {
    if (qName.equals("REBALANCING")) {

      // check if final holdings are there for this rebalancing
      Holdings fHoldings = solutionHandler.getHoldings();
      // When the solution handler collected no holdings, the solution is left untouched; a
      // rejection by setFinalHoldings is reported through handleError instead of being thrown.
      if (fHoldings != null) {
        // The cast holds because buildRebalancing in this class only creates a Rebalancing.
        Rebalancing reb = (Rebalancing) rebalancing_;
        RebalancingSolution rbs = reb.getSolution();
        try {
          rbs.setFinalHoldings(fHoldings);
        } catch (IllegalArgumentException e) {
          handleError(e.getMessage());
        } catch (UnsupportedOperationException e) {
          handleError(e.getMessage());
        }
      }
      super.resetHandler();
    }
  }

  @Override
  public void startElement(String namespaceURI, String localName, String qName,
                           Attributes atts) throws SAXException {
    if (qName.equals("SOLUTION")) {
      // use account type to set taxable status
      solutionHandler.setTaxable(rebalancing_.getAccount().isTaxable());

      solutionHandler.setRebalancingBase(rebalancing_);
      try {
        RebalancingSolution rbs = ((Rebalancing)rebalancing_).getSolution();

        // the value with penalty falls back to the bound when it is absent
        String bestObjBound = atts.getValue(Attribute.BEST_OBJECTIVE_BOUND);
        rbs.setBestObjectiveBound(Double.parseDouble(bestObjBound));

        String objValueWithPenalty = atts.getValue(Attribute.BEST_OBJECTIVE_VALUE_WITH_PENALTY);
        Double finalObjValWithPenalty = (objValueWithPenalty != null) ? Double.parseDouble(objValueWithPenalty)
                                        : Double.parseDouble(bestObjBound);
        rbs.setFinalObjectiveValueWithPenalty(finalObjValWithPenalty);
      } catch (Exception e) {
        Logger.getLogger(getClass()).error(e);
      }
      setContentHandler(solutionHandler);
    }else {
    	super.startElement(namespaceURI, localName, qName, atts);
    }
  }

  @Override
  protected void buildRebalancing(Account a, String id, String desc, Date date)
      throws SAXException {
    rebalancing_ = new Rebalancing(super.getWorkspace(),a,id,desc,date);
    addCreatedObject(rebalancing_);

    super.buildBasicRebalancing();
  }


  @Override
  void setAttributes(Attributes atts) throws SAXException  {
    // id_ is read later, when ACCOUNT_REF triggers buildRebalancing, which passes it to the
    // Rebalancing constructor.
    id_ = atts.getValue(Attribute.REBALANCING_ID);
    solutionHandler = new SolutionHandler(this);
    super.setAttributes(atts);
  }

  static void writeRebalancing(Rebalancing rb, IndentedWriter iw)
          throws IOException {
    iw.writeIndents();
    iw.write("<");
    iw.write("REBALANCING");
    WorkspaceWriter.writeIdentityAttributes(Attribute.REBALANCING_ID, rb, iw);
    writeBasicRebalancing(rb, iw);
    SolutionHandler.writeSolution(rb.getSolution(), iw);
    // Removes the indent level that writeBasicRebalancing leaves open after the start tag.
    iw.removeIndent();
    iw.writeIndents();
    iw.write("</");
    iw.write("REBALANCING");
    iw.write(">");
    iw.write(WorkspaceWriter.NEWLINE);
  }
}
