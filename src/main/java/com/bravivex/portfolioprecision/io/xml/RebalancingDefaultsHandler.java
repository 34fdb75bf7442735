/*
 * Holds the default groups, models and round-lot options that an element can name by attribute; it
 * is a plain helper rather than a SAX handler. parseElement resolves each attribute against the
 * workspace of the given BaseHandler and uses that handler to report bad references and values.
 * The getters then return what was resolved. parseElementNames instead records the raw attribute
 * strings keyed by attribute name. RebalancingDefaultTypes gives the workspace element type each
 * name refers to.
 */
package com.bravivex.portfolioprecision.io.xml;

import com.bravivex.portfolioprecision.Group;
import com.bravivex.portfolioprecision.RiskModel;
import com.bravivex.portfolioprecision.TransactionCostModel;
import com.bravivex.portfolioprecision.Workspace;

import java.util.HashMap;
import java.util.Map;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * Handles array of defaults for modeler
 *
 */
class RebalancingDefaultsHandler {
  static final class Attribute {
    static final String ALPHA_GROUP = "alpha-group";
    static final String BETA_GROUP = "beta-group";
    static final String BENCHMARK_GROUP = "benchmark-group";
    static final String LOT_SIZE_GROUP = "lot-size-group";
    static final String LOT_SIZE_VALUE = "lot-size-value";
    static final String PRICE_GROUP = "price-group";
    static final String RISK_MODEL = "risk-model";
    static final String TRANSACTION_COST_MODEL = "transaction-cost-model";
    static final String ADD_ROUNDLOT_CASH = "add-roundlot-cash";
    private Attribute() {}
  }

  /**
   * Null until parseElement sees the matching attribute; an unresolvable name is reported and also
   * leaves null here.
   */
  private Group alphaGroup;
  private Group betaGroup;
  private Group benchmarkGroup;
  private Group priceGroup;
  private Group roundLotGroup;
  private Integer lotsizeValue;
  private TransactionCostModel costModel;
  private RiskModel riskModel;
  private boolean addRoundLotCash = false;
  /**
   * Keyed by the attribute constants; after parseElementNames every key is present, with a null
   * value for each attribute the element omitted.
   */
  Map<String,String> rebalancingDefaultNames = new HashMap<String,String>();

  /**
   * Maps each attribute to the workspace element type its value names. The null entries,
   * lot-size-value and add-roundlot-cash, hold plain values rather than references.
   */
  static final Map<String,Workspace.ElementType> RebalancingDefaultTypes;
  static {
    RebalancingDefaultTypes = new HashMap<String,Workspace.ElementType>();
    RebalancingDefaultTypes.put(Attribute.ALPHA_GROUP,Workspace.ElementType.GROUP);
    RebalancingDefaultTypes.put(Attribute.BETA_GROUP,Workspace.ElementType.GROUP);
    RebalancingDefaultTypes.put(Attribute.BENCHMARK_GROUP,Workspace.ElementType.GROUP);
    RebalancingDefaultTypes.put(Attribute.LOT_SIZE_GROUP,Workspace.ElementType.GROUP);
    RebalancingDefaultTypes.put(Attribute.LOT_SIZE_VALUE,null);
    RebalancingDefaultTypes.put(Attribute.PRICE_GROUP,Workspace.ElementType.GROUP);
    RebalancingDefaultTypes.put(Attribute.RISK_MODEL,Workspace.ElementType.RISKMODEL);
    RebalancingDefaultTypes.put(Attribute.TRANSACTION_COST_MODEL,Workspace.ElementType.TRANSACTIONCOSTMODEL);
    RebalancingDefaultTypes.put(Attribute.ADD_ROUNDLOT_CASH,null);
  }

  /**
   * Returns the field itself, so callers see later parseElementNames calls and can change its
   * contents.
   */
  Map<String,String> getRebalancingDefaultNames() {
    return rebalancingDefaultNames;
  }

  Group getAlphas() {
    return alphaGroup;
  }

  Group getBetas() {
    return betaGroup;
  }

  Group getBenchmark() {
    return benchmarkGroup;
  }

  Group getRoundLots() {
    return roundLotGroup;
  }

  Integer getRoundLotSize() {
    return lotsizeValue;
  }

  Group getPrices() {
    return priceGroup;
  }

  TransactionCostModel getCostModel() {
    return costModel;
  }

  RiskModel getRiskModel() {
    return riskModel;
  }

  boolean getAddRoundLotCash() {
    return addRoundLotCash;
  }

  /**
   * Stores the raw strings without any workspace lookup; unlike parseElement it never reports an
   * invalid reference.
   */
  void parseElementNames(Attributes atts) throws SAXException  {
    rebalancingDefaultNames.put(Attribute.ALPHA_GROUP,atts.getValue(Attribute.ALPHA_GROUP));
    rebalancingDefaultNames.put(Attribute.BETA_GROUP,atts.getValue(Attribute.BETA_GROUP));
    rebalancingDefaultNames.put(Attribute.BENCHMARK_GROUP,atts.getValue(Attribute.BENCHMARK_GROUP));
    rebalancingDefaultNames.put(Attribute.PRICE_GROUP,atts.getValue(Attribute.PRICE_GROUP));
    rebalancingDefaultNames.put(Attribute.LOT_SIZE_GROUP,atts.getValue(Attribute.LOT_SIZE_GROUP));
    rebalancingDefaultNames.put(Attribute.LOT_SIZE_VALUE,atts.getValue(Attribute.LOT_SIZE_VALUE));
    rebalancingDefaultNames.put(Attribute.RISK_MODEL,atts.getValue(Attribute.RISK_MODEL));
    rebalancingDefaultNames.put(Attribute.TRANSACTION_COST_MODEL,atts.getValue(Attribute.TRANSACTION_COST_MODEL));
    rebalancingDefaultNames.put(Attribute.ADD_ROUNDLOT_CASH,atts.getValue(Attribute.ADD_ROUNDLOT_CASH));
  }

  /**
   * For each reference attribute present, looks up the named object and reports an unknown name
   * through handleInvalidReference, still storing the null lookup result. Absent attributes leave
   * their fields as they were, so a later call keeps earlier values. The exception is
   * lotsizeValue, which is cleared first.
   */
  void parseElement(BaseHandler bh, Attributes atts) throws SAXException  {
    Workspace ws = bh.getWorkspace();
    String alphas = atts.getValue(Attribute.ALPHA_GROUP);
    if (alphas != null) {
      alphaGroup = ws.getGroup(alphas);
      if (alphaGroup == null) bh.handleInvalidReference(Attribute.ALPHA_GROUP,alphas);
    }
    String betas = atts.getValue(Attribute.BETA_GROUP);
    if (betas != null) {
      betaGroup = ws.getGroup(betas);
      if (betaGroup == null) bh.handleInvalidReference(Attribute.BETA_GROUP,betas);
    }
    String benchmark = atts.getValue(Attribute.BENCHMARK_GROUP);
    if (benchmark != null) {
      benchmarkGroup = ws.getGroup(benchmark);
      if (benchmarkGroup == null) bh.handleInvalidReference(Attribute.BENCHMARK_GROUP,benchmark);
    }
    String prices = atts.getValue(Attribute.PRICE_GROUP);
    if (prices != null) {
      priceGroup = ws.getGroup(prices);
      if (priceGroup == null) bh.handleInvalidReference(Attribute.PRICE_GROUP,prices);
    }
    String lots = atts.getValue(Attribute.LOT_SIZE_GROUP);
    if (lots != null) {
      roundLotGroup = ws.getGroup(lots);
      if (roundLotGroup == null) bh.handleInvalidReference(Attribute.LOT_SIZE_GROUP,lots);
    }

    // Cleared on every call, so an absent or unparsable lot-size-value yields null. For example,
    // "100" gives 100, while "1.5" fails Integer.valueOf and only raises a warning.
    lotsizeValue = null;
    String value =  atts.getValue(Attribute.LOT_SIZE_VALUE);
	if (value != null) {
	  try {
	      lotsizeValue = Integer.valueOf(value);
	    } catch (Exception e) {
	      bh.handleWarning("invalid value " + value + " set  for " +
	                          Attribute.LOT_SIZE_VALUE);
		}
	}

    String rmodel = atts.getValue(Attribute.RISK_MODEL);
    if (rmodel != null) {
      riskModel = ws.getRiskModel(rmodel);
      if (riskModel == null) bh.handleInvalidReference(Attribute.RISK_MODEL,rmodel);
    }
    String model = atts.getValue(Attribute.TRANSACTION_COST_MODEL);
    if (model != null) {
      costModel = ws.getTransactionCostModel(model);
      if (costModel == null) bh.handleInvalidReference(Attribute.TRANSACTION_COST_MODEL,model);
    }

    try {
      // Boolean.parseBoolean returns true only for "true" in any letter case, so an absent
      // attribute or any other text sets the flag to false.
      addRoundLotCash = Boolean.parseBoolean(atts.getValue(Attribute.ADD_ROUNDLOT_CASH));
    } catch (Exception e) {
      bh.handleInvalidReference(Attribute.ADD_ROUNDLOT_CASH,model);
    }
  }
}
