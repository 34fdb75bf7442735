/*
 * Shared SAX parsing and writing for rebalancing elements. setAttributes must run first: it
 * records the description, date and optional budget, reference and benchmark sizes, and creates a
 * fresh SettingsHandler. startElement then does three things: it routes SETTINGS to that handler,
 * builds the rebalancing through the subclass's buildRebalancing when ACCOUNT_REF appears, and
 * attaches a strategy for STRATEGY_REF. buildBasicRebalancing copies the stored sizes and parsed
 * settings onto rebalancing_. writeBasicRebalancing writes the same data back in reading order:
 * sizes as attributes, then settings, ACCOUNT_REF and an optional STRATEGY_REF.
 */
package com.bravivex.portfolioprecision.io.xml;

import com.bravivex.portfolioprecision.Account;
import com.bravivex.portfolioprecision.Unit;
import com.bravivex.portfolioprecision.optimization.RebalancingBase;
import com.bravivex.portfolioprecision.optimization.Strategy;
import com.bravivex.utilities.xml.Encode;

import java.io.IOException;
import java.util.Date;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * Base handler for XML parsing of rebalancing elements.
 */
abstract class RebalancingBaseHandler extends WorkspaceElementHandler {
  static final class Element {
    static final String STRATEGY = "STRATEGY";
    static final String SETTINGS = "SETTINGS";
    static final String ACCOUNT_REF = "ACCOUNT_REF";
    static final String PERIOD = "PERIOD";
    static final String STRATEGY_REF = "STRATEGY_REF";
    private Element() {}
  }
  static final class Attribute {
    static final String ON_ERROR = "on-error";
    static final String DATE = "date";
    static final String NAME = "name";
    static final String DESCRIPTION = "desc";
    static final String BUDGET_VALUE = "budget-value";
    static final String REFERENCE_VALUE =  "reference-value";
    static final String BENCHMARK_VALUE =  "benchmark-value";
    private Attribute() {}
  }

  /**
   * Set by the subclass in buildRebalancing; null until an ACCOUNT_REF element has been read.
   */
  protected RebalancingBase rebalancing_;
  protected String id_;

  protected String desc_;
  protected Date date_;
  /**
   * Each flag records whether the matching size was present and parsed, so an absent size is left
   * unset instead of being set to zero.
   */
  private boolean hasRefValue;
  private boolean hasBudgetValue;
  private boolean hasBenchmarkValue;
  private double refValue;
  private double benchmarkValue;
  private double budgetValue;
  protected SettingsHandler settingsHandler;

  /**
   * Constructor.
   *
   * @param  bh  base handler to inherit error handler
   */
  RebalancingBaseHandler(BaseHandler bh) {
    super(bh);
  }

  void destroy() {
    resetHandler();
  }

  void setAttributes(Attributes atts) throws SAXException {
    desc_ = atts.getValue(Attribute.DESCRIPTION);
    date_ = Encode.getXmlDate(atts.getValue(Attribute.DATE));
    String refValueStr =  atts.getValue(Attribute.REFERENCE_VALUE);
    String budgetValueStr =  atts.getValue(Attribute.BUDGET_VALUE);
    String bnechmarkValueStr =  atts.getValue(Attribute.BENCHMARK_VALUE);
    // Reset on every call so sizes from a previous element never carry over to this one.
    hasRefValue = false;
    hasBudgetValue = false;
    hasBenchmarkValue = false;
		if (refValueStr != null ) {
			try {
				refValue = Double.parseDouble(refValueStr);
				hasRefValue = true;
			} catch (NumberFormatException nfe) {
				handleError(nfe.getMessage());
			}
		}
		if (budgetValueStr != null ) {
			try {
				// A malformed number, such as budget-value="abc", is reported through handleError
				// and leaves its flag false, so buildBasicRebalancing skips that size.
				budgetValue = Double.parseDouble(budgetValueStr);
				hasBudgetValue = true;
			} catch (NumberFormatException nfe) {
				handleError(nfe.getMessage());
			}
		}
		if (bnechmarkValueStr != null ) {
			try {
				benchmarkValue = Double.parseDouble(bnechmarkValueStr);
				hasBenchmarkValue = true;
			} catch (NumberFormatException nfe) {
				handleError(nfe.getMessage());
			}
		}


    // A new settings handler per element keeps one rebalancing's settings out of the next; the
    // SETTINGS child is parsed into it later.
    settingsHandler = new SettingsHandler(this);
  }

  protected RebalancingBase getBasicRebalancing() {
    return rebalancing_;
  }

  @Override
  public void startElement(String namespaceURI, String localName, String qName,
                           Attributes atts) throws SAXException {
    if (qName.equals(Element.SETTINGS)) {
      setContentHandler(settingsHandler);
    } else if (qName.equals(Element.ACCOUNT_REF)) {
      String name = atts.getValue(Attribute.NAME);
      Account a = super.getWorkspace().getAccount(name);
      // An unknown account is reported as a non-fatal invalid reference, while an unknown strategy
      // below goes through the fatal variant.
      if (a == null) handleInvalidReference(Element.ACCOUNT_REF, name);
      buildRebalancing(a, id_, desc_, date_);
    } else if (qName.equals(Element.STRATEGY_REF)) {
      String name = atts.getValue(Attribute.NAME);
      Strategy s = super.getWorkspace().getStrategy(name);
      if (s == null) {
        handleFatalInvalidReference(Element.STRATEGY_REF, name);
      } else {
        // rebalancing_ exists only once ACCOUNT_REF has been handled, so STRATEGY_REF must come
        // after it; writeBasicRebalancing writes them in that order.
        rebalancing_.setStrategy(s);
      }
    }
  }

  protected abstract void buildRebalancing(Account a, String id, String desc, Date date) throws SAXException;


  /**
   * Reads settingsHandler when called, so SETTINGS must already be parsed by then; the writer
   * places SETTINGS before ACCOUNT_REF. Numeric settings apply only when positive, so zero or a
   * negative value keeps the rebalancing's existing value.
   */
  protected void buildBasicRebalancing() throws SAXException {
    try {
    	if(hasBudgetValue){
    		rebalancing_.setBudgetSize(budgetValue);
    	}
    	if(hasRefValue){
    		rebalancing_.setReferenceSize(refValue);
    	}
    	if(hasBenchmarkValue){
    		rebalancing_.setBenchmarkSize(benchmarkValue);
    	}


      RebalancingBase.RiskApproximation ram;
      ram = settingsHandler.getRiskApproximationMethod();
      if (ram != null) {
        rebalancing_.setRiskApproximation(ram);
      }

      double maxRt;
      maxRt = settingsHandler.getMaxRunTime();
      if (maxRt > 0) rebalancing_.setRunTimeMax(maxRt);

      double minRt;
      minRt = settingsHandler.getMinRunTime();
      if (minRt > 0) rebalancing_.setRunTimeMin(minRt);


      double ncv = settingsHandler.getNameCountValue();
      Unit ncu = settingsHandler.getNameCountUnit();
      // The name-count criterion needs both a positive value and a unit; if either is missing, it
      // stays unset.
      if (ncv > 0 && ncu != null)
        rebalancing_.setNameCountCriterion(ncv,ncu);

      double sf = settingsHandler.getScaleFactor();
      if (sf > 0) rebalancing_.setScaleFactor(sf);

      double rhst = settingsHandler.getRightHandSideTolerance();
      if (rhst > 0) rebalancing_.setRightHandSideTolerance(rhst);

      rebalancing_.setUseMemento(settingsHandler.isUseMemento());

      // set defaults
      if (settingsHandler.getAlphas() != null)
        rebalancing_.setAlphaGroup(settingsHandler.getAlphas());
      if (settingsHandler.getBetas() != null)
        rebalancing_.setBetaGroup(settingsHandler.getBetas());
      if (settingsHandler.getBenchmark() != null)
        rebalancing_.setBenchmark(settingsHandler.getBenchmark());
      if (settingsHandler.getRoundLots() != null)
        rebalancing_.setRoundLotGroup(settingsHandler.getRoundLots());
      if (settingsHandler.getRoundLotSize() != null)
        rebalancing_.setRoundLotSize(settingsHandler.getRoundLotSize());

      if (settingsHandler.getPrices() != null) {
        // Set as the workspace's default price group, so it affects the whole workspace, not only
        // this rebalancing.
        rebalancing_.getWorkspace().setDefaultPriceGroup(settingsHandler.getPrices());
      }
      if (settingsHandler.getCostModel() != null)
        rebalancing_.setTransactionCostModel(settingsHandler.getCostModel());
      if (settingsHandler.getRiskModel() != null)
        rebalancing_.setRiskModel(settingsHandler.getRiskModel());

      if (settingsHandler.getCardinalityBranch() != null)
        rebalancing_.setCardinalityBranch(settingsHandler.getCardinalityBranch());

      rebalancing_.setUseCashForRoundLot(settingsHandler.getAddRoundLotCash());

    } catch (IllegalArgumentException e) {
      // An IllegalArgumentException from any setter is reported and skips every setting after it
      // in this block, so call order decides which settings still get applied.
      handleError(e.getMessage());
    }
  }

  /**
   * Expects the caller to have written "<", the element name and its identity attributes. This
   * method closes the start tag, writes the body, and leaves one extra indent level that the
   * caller must remove before the closing tag.
   */
  static void writeBasicRebalancing(RebalancingBase rb, IndentedWriter iw) throws IOException {

  	// Only explicitly set sizes are written, matching the has-flags used when reading.
  	if(rb.hasSpecificBudgetSize()){
    WorkspaceWriter.writeAttribute(Attribute.BUDGET_VALUE, rb.getBudgetSize(), iw);
    }
  	if(rb.hasSpecificReferenceSize()){
  		WorkspaceWriter.writeAttribute(Attribute.REFERENCE_VALUE, rb.getReferenceSize(), iw);
  	}
  	if(rb.hasSpecificBenchmarkSize()){
  		WorkspaceWriter.writeAttribute(Attribute.BENCHMARK_VALUE, rb.getBenchmarkSize(),iw);
  	}

  	iw.write(">");
    iw.write(WorkspaceWriter.NEWLINE);
    iw.addIndent();
    SettingsHandler.writeSettings(rb,iw);

    iw.writeIndents();
    iw.write("<");
    iw.write(Element.ACCOUNT_REF);
    WorkspaceWriter.writeAttribute(Attribute.NAME, rb.getAccount().getIdentity(), iw);
    iw.write("/>");
    iw.write(WorkspaceWriter.NEWLINE);

    if (rb.getStrategy() != null) {
      iw.writeIndents();
      iw.write("<");
      iw.write(Element.STRATEGY_REF);
      WorkspaceWriter.writeAttribute(Attribute.NAME, rb.getStrategy().getIdentity(), iw);
      iw.write("/>");
      iw.write(WorkspaceWriter.NEWLINE);
    }
  }
}
