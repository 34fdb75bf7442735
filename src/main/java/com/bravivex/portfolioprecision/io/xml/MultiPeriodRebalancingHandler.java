/*
 * Reads and writes the MULTIPERIOD_REBALANCING element. setAttributes reads the rebalancing id and
 * creates a fresh QualSolutionHandler. ACCOUNT_REF then builds the MultiPeriodRebalancing that
 * STRATEGY_REF, PERIOD and MULTIPERIOD_SOLUTION all modify, so it must come before them. A
 * SOLUTION element records its period-ref in period_ and passes parsing to the solution handler,
 * and addSolution stores final holdings under that period. writeMultiPeriodRebalancing emits
 * settings, references, periods and the solution in the order the reader expects.
 */
package com.bravivex.portfolioprecision.io.xml;

import com.bravivex.portfolioprecision.Account;
import com.bravivex.portfolioprecision.Holdings;
import com.bravivex.portfolioprecision.optimization.MultiPeriodRebalancing;
import com.bravivex.portfolioprecision.optimization.MultiPeriodRebalancingSolution;
import com.bravivex.portfolioprecision.optimization.Period;
import com.bravivex.portfolioprecision.optimization.Strategy;

import java.io.IOException;
import java.util.Date;
import java.util.Map;

import org.apache.log4j.Logger;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * Handles the MULTIPERIOD_REBALANCING element, a rebalancing over a
 * sequence of periods.
 */
class MultiPeriodRebalancingHandler extends RebalancingBaseHandler {
	// Child elements
	static final String PERIODS = "PERIODS";
	/**
	 * Created anew in setAttributes for each MULTIPERIOD_REBALANCING, so it is unset before that
	 * call.
	 */
	private QualSolutionHandler solutionHandler;

	// Attributes
	static final class Attribute {

		static final String NAME = "name";

		static final String MULTIPERIOD_REBALANCING_ID = 
			"multiperiod-rebalancing-id";

		static final String BEST_OBJECTIVE_BOUND = "best-objective-bound";

		static final String BEST_OBJECTIVE_VALUE_WITH_PENALTY = 
			"best-objective-value-with-penalty";

		static final String EST_RETURNS_GROUP_REF = "est-returns-group";

		static final String PORTFOLIO_INJECTION = "portfolio-injection";
		
		static final String CASH_INJECTION = "cash-injection";

		// So it cannot be instantiated
		private Attribute() {}
	}
	
	/**
	 * Holds the period-ref of the most recent SOLUTION element. It is null when that attribute is
	 * absent, and it is not cleared between solutions.
	 */
	private String period_;

	MultiPeriodRebalancingHandler(BaseHandler bh) {
		super(bh);
	}

	/**
	 * Overriden, to do things on the end of the MULTIPERIOD_REBALANCING
	 * element
	 */
	@Override
	public void endElement(String namespaceURI, String localName, String qName)
			throws SAXException {
		if (qName.equals("MULTIPERIOD_REBALANCING")) {
			super.resetHandler();
		}
	}
	
	void addSolution(Holdings finalHoldings) {
		// With no period-ref, the holdings passed in are dropped.
		if (period_ != null) {
			((MultiPeriodRebalancing) rebalancing_).getSolution().
				setFinalHoldings(finalHoldings, period_, false);
		}
	}
	

	@Override
	public void startElement(String namespaceURI, String localName,
			String qName, Attributes atts) throws SAXException {

		if (qName.equals("SETTINGS")) {
			setContentHandler(settingsHandler);
		} else if (qName.equals("ACCOUNT_REF")) {
			String name = atts.getValue("name");
			Account a = super.getWorkspace().getAccount(name);
			if (a == null) {
				handleInvalidReference("ACCOUNT_REF", name);
			} else {
				// The id comes from setAttributes; desc_ and date_ are supplied by the base
				// handler.
				buildRebalancing(a, id_, desc_, date_);
			}
		} else if (qName.equals("STRATEGY_REF")) {
			String name = atts.getValue("name");
			Strategy s = super.getWorkspace().getStrategy(name);
			if (s == null) {
				// A missing strategy goes to the fatal reference handler, while a missing account
				// goes to the ordinary one.
				handleFatalInvalidReference("STRATEGY_REF", name);
			} else {
				// This relies on an earlier ACCOUNT_REF having built rebalancing_.
				rebalancing_.setStrategy(s);
			}
		} else if (qName.equals("PERIOD")) {
			String name = atts.getValue(Attribute.NAME);
			Period period = new Period(name);
			period.setEstimatedReturnGroupRef(atts.getValue(
					Attribute.EST_RETURNS_GROUP_REF));
			period.setPortfolioInjectionAccountRef(atts.getValue(
					Attribute.PORTFOLIO_INJECTION));
			String cashInjection = atts.getValue(Attribute.CASH_INJECTION);
			// Cash injection is optional. Non-numeric text makes Double.parseDouble throw
			// NumberFormatException, which is not caught here.
			if (cashInjection != null) {
				period.setCashInjection(Double.parseDouble(cashInjection));
			}
			period.setAlphaGroupName(atts.getValue("alpha-group"));
			period.setBetaGroupName(atts.getValue("beta-group"));
			period.setBenchmarkName(atts.getValue("benchmark-group"));
			period.setRiskModelName(atts.getValue("risk-model"));
			period.setTCostModelName(atts.getValue("transaction-cost-model"));
			((MultiPeriodRebalancing) rebalancing_).addPeriod(period);
		}  else if (qName.equals("MULTIPERIOD_SOLUTION")) {
			try {
				MultiPeriodRebalancingSolution rbs = 
					((MultiPeriodRebalancing) rebalancing_).getSolution();
				String bestObjBound = atts.getValue(Attribute.
						BEST_OBJECTIVE_BOUND);
				// A missing bound makes parseDouble throw. The catch below only logs it, so
				// neither value is set.
				rbs.setBestObjectiveBound(Double.parseDouble(bestObjBound));
				
				String objValueWithPenalty = atts.getValue(Attribute.
						BEST_OBJECTIVE_VALUE_WITH_PENALTY);
				// The penalized value falls back to the bound. For example, best-objective-bound
				// "12.5" with no penalty attribute sets both values to 12.5.
				Double finalObjValWithPenalty = objValueWithPenalty != null ?
						Double.parseDouble(objValueWithPenalty) :
							Double.parseDouble(bestObjBound);
				rbs.setFinalObjectiveValueWithPenalty(finalObjValWithPenalty);
			} catch (Exception e) {
					// Any parse failure is logged as a warning, and parsing carries on.
					Logger.getLogger(getClass()).warn(e.getMessage());
			}

		} else if (qName.equals("SOLUTION")) {
			period_ = atts.getValue("period-ref");
			
			// period-ref is looked up as an account name. An unknown name is reported, but period_
			// keeps the value and the solution is still parsed.
			if( period_ != null && getWorkspace().getAccount(period_) == null ) {
				handleInvalidReference("period-ref", period_);
			}
			
			if (period_ != null) {
				handleWarning("solution using accout" + period_); 
			}
			// The solution handler takes over whether or not period-ref was present.
			setContentHandler(solutionHandler);
		} 
	}

	@Override
	protected void buildRebalancing(Account a, String id, String desc, Date date)
			throws SAXException {
		// The workspace comes from the referenced account, not from this handler.
		rebalancing_ = new MultiPeriodRebalancing(a.getWorkspace(), 
			a, id, desc, date);

		// The rebalancing is recorded as created before buildBasicRebalancing completes its setup.
		addCreatedObject(rebalancing_);
		buildBasicRebalancing();
	}
	
	@Override
	void setAttributes(Attributes atts) throws SAXException {
		// The id is read under this element's own attribute name before the base class reads the
		// remaining attributes.
		this.id_ = atts.getValue(Attribute.MULTIPERIOD_REBALANCING_ID);
		solutionHandler = new QualSolutionHandler(this);
		
		super.setAttributes(atts);
	}

	static void writeMultiPeriodRebalancing(MultiPeriodRebalancing rb, IndentedWriter iw)
			throws IOException {

		iw.writeIndents();
		iw.write("<");
		iw.write("MULTIPERIOD_REBALANCING");

		WorkspaceWriter.writeIdentityAttributes(
			Attribute.MULTIPERIOD_REBALANCING_ID, rb, iw);

		// The budget, reference and benchmark sizes are written only when they were specifically
		// set, so defaults are left out of the file.
		if (rb.hasSpecificBudgetSize()) {
			WorkspaceWriter.writeAttribute(
				"budget-value", 
				rb.getBudgetSize(), iw);
		}

		if (rb.hasSpecificReferenceSize()) {
			WorkspaceWriter.writeAttribute(
				"reference-value",
				rb.getReferenceSize(), iw);
		}

		if (rb.hasSpecificBenchmarkSize()) {
			WorkspaceWriter.writeAttribute(
				"benchmark-value",
				rb.getBenchmarkSize(), iw);

		}

		iw.write(">");
		iw.write(WorkspaceWriter.NEWLINE);
		iw.addIndent();

		// -- <SETTINGS>
		SettingsHandler.writeSettings(rb, iw);

		if (rb.getAccount() != null) {
			iw.writeIndents();
			iw.write("<");
			iw.write("ACCOUNT_REF");
			WorkspaceWriter.writeAttribute("name", rb
					.getAccount().getIdentity(), iw);
			iw.write("/>");
			iw.write(WorkspaceWriter.NEWLINE);
		}

		if (rb.getStrategy() != null) {
			iw.writeIndents();
			iw.write("<");
			iw.write("STRATEGY_REF");
			WorkspaceWriter.writeAttribute("name", rb
					.getStrategy().getIdentity(), iw);
			iw.write("/>");
			iw.write(WorkspaceWriter.NEWLINE);
		}
		
		// write out periods
		iw.writeIndents();
		// PERIODS is always written as an open and close pair, even when there are no periods.
		iw.write("<");
		iw.write(PERIODS);
		iw.write(">");
		iw.write(WorkspaceWriter.NEWLINE);
		iw.addIndent();
		// Periods are written in the iteration order of the map returned by getPeriods().
		for (Map.Entry<String, Period> e : rb.getPeriods().entrySet()) {
			String periodName = e.getKey();
			Period period = e.getValue();
			iw.writeIndents();
			iw.write("<");
			iw.write("PERIOD");

			WorkspaceWriter.writeAttribute(Attribute.NAME, periodName, iw);
			WorkspaceWriter.writeAttribute(Attribute.EST_RETURNS_GROUP_REF,
				period.getEstimatedReturnGroupRef(), iw);
			WorkspaceWriter.writeAttribute(Attribute.PORTFOLIO_INJECTION,
				period.getPortfolioInjectionAccountRef(), iw);
			Double cash = period.getCashInjection();
			// cash-injection is omitted when it is null, matching the optional read in
			// startElement.
			if (cash != null) {
				WorkspaceWriter.writeAttribute(Attribute.CASH_INJECTION,
					cash.toString(), iw);
			}
			WorkspaceWriter.writeAttribute("alpha-group",
					period.getAlphaGroupName(), iw);
			WorkspaceWriter.writeAttribute("beta-group",
				period.getBetaGroupName(), iw);
			WorkspaceWriter.writeAttribute("benchmark-group",
				period.getBenchmarkName(), iw);
			WorkspaceWriter.writeAttribute("risk-model",
				period.getRiskModelName(), iw);
			WorkspaceWriter.writeAttribute("transaction-cost-model", 
				period.getTCostModelName(), iw);
			iw.write("/>");
			iw.write(WorkspaceWriter.NEWLINE);
		}
		iw.removeIndent();
		iw.writeIndents();
		iw.write("</");
		iw.write(PERIODS);
		iw.write(">");
		iw.write(WorkspaceWriter.NEWLINE);
		
		// -- <MULTIPERIOD_SOLUTION>
		QualSolutionHandler.writeMultiPeriodSolution(rb.getSolution(), iw);

		// This closes the indent opened after the MULTIPERIOD_REBALANCING start tag.
		iw.removeIndent();
		iw.writeIndents();
		iw.write("</");
		iw.write("MULTIPERIOD_REBALANCING");
		iw.write(">");
		iw.write(WorkspaceWriter.NEWLINE);
	}
}
