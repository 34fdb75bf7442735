/*
 * Collects rebalancing settings from the SAX events of a workspace SETTINGS block, and writes such
 * a block from a rebalancing. Most recognised start tags store one parsed attribute in a field.
 * REBALANCING_DEFAULTS is handed to a RebalancingDefaultsHandler, and the alpha, beta, benchmark,
 * round lot, price, model and cash getters forward to it. The closing SETTINGS tag resets the
 * handler. writeSettings emits RUN_TIME, NAME_COUNT_CRITERION, the defaults, RISK_APPROXIMATION,
 * RHS_TOLERANCE, SCALE_FACTOR, USE_MEMENTO and, for some rules only, CARDINALITY_BRANCH_RULE.
 */
package com.bravivex.portfolioprecision.io.xml;

import com.bravivex.portfolioprecision.Group;
import com.bravivex.portfolioprecision.RiskModel;
import com.bravivex.portfolioprecision.TransactionCostModel;
import com.bravivex.portfolioprecision.Unit;
import com.bravivex.portfolioprecision.optimization.Rebalancing;
import com.bravivex.portfolioprecision.optimization.RebalancingBase;

import java.io.IOException;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/** This class holds the settings parsed from the SETTINGS block of a
 * workspace.  After the block has been parsed, the getters return the
 * parsed settings.
 */
class SettingsHandler extends WorkspaceElementHandler
{
  /**
   * Numeric settings start at -1.0, so a getter returns -1.0 when its element was absent or its
   * value failed to parse.
   */
  private double maxRunTime = -1.0;
  private double minRunTime = -1.0;
  /**
   * Stays null unless a NAME_COUNT_CRITERION element was read.
   */
  private Unit ncunit;
  private double ncvalue = -1.0;
  private double scaleFactor = -1.0;
  private double rhsTolerance = -1.0;
  /**
   * False unless a USE_MEMENTO element sets it.
   */
  private boolean useMemento = false;
  /**
   * Null unless a CARDINALITY_BRANCH_RULE element was read; otherwise it holds the string returned
   * by Rebalancing.validateCardinalityBranch.
   */
  private String cardinalityBranch_ = null;
  /**
   * Null until a RISK_APPROXIMATION element is read.
   */
  private RebalancingBase.RiskApproximation riskApprox = null;  
  /**
   * Receives the REBALANCING_DEFAULTS element; every default-related getter reads from it.
   */
  private RebalancingDefaultsHandler defaults = new RebalancingDefaultsHandler();
 
  /**
   * Element names that startElement compares qName against.
   */
  static final class Element
  {
    static final String RUN_TIME = "RUN_TIME";
    static final String NAME_COUNT_CRITERION = "NAME_COUNT_CRITERION";
    static final String RISK_APPROXIMATION = "RISK_APPROXIMATION";
    static final String BRANCH_BOUND = "BRANCH_BOUND";
    static final String RHS_TOLERANCE = "RHS_TOLERANCE";
    static final String SCALE_FACTOR = "SCALE_FACTOR";
    static final String CARDINALITY_BRANCH_RULE = "CARDINALITY_BRANCH_RULE";
    static final String USE_MEMENTO = "USE_MEMENTO";
    static final String REBALANCING_DEFAULTS = "REBALANCING_DEFAULTS";
    private Element() {}
  }
  
  /**
   * Attribute names read in startElement; writeSettings also uses MAXIMUM, MINIMUM, VALUE and UNIT
   * from here.
   */
  static final class Attribute
  {
    static final String MINIMUM = "minimum";
    static final String MAXIMUM = "maximum";
    static final String UNIT = "unit";
    static final String VALUE = "value";
    static final String TYPE = "type";
    private Attribute() {}
  }
  
  SettingsHandler(BaseHandler baseHandler)
  {
    super(baseHandler);
  }

  @Override
  public void endElement(String namespaceURI, String localName, String qName)
  {
    // Only the end of the enclosing SETTINGS element resets the handler; the ends of inner
    // elements are ignored.
    if(qName.equals("SETTINGS"))
    {
      super.resetHandler();
    }
  }
 
  double getMaxRunTime()
  {
    return maxRunTime;
  }
  
  double getMinRunTime()
  {
    return minRunTime;
  }
  
  Unit getNameCountUnit()
  {
    return ncunit;
  }
  
  double getNameCountValue()
  {
    return ncvalue;
  }
  
  double getRightHandSideTolerance()
  {
    return rhsTolerance;
  }
  
  double getScaleFactor()
  {
    return scaleFactor;
  }
  
  boolean isUseMemento()
  {
    return useMemento;
  }
  
  RebalancingBase.RiskApproximation getRiskApproximationMethod()
  {
    return riskApprox;
  }

  Group getAlphas()
  {
    return defaults.getAlphas();
  }
  
  Group getBetas()
  {
    return defaults.getBetas();
  }
  
  Group getBenchmark()
  {
    return defaults.getBenchmark();
  }
  
  Group getRoundLots()
  {
    return defaults.getRoundLots();
  }

  Integer getRoundLotSize()
  {
    return defaults.getRoundLotSize();
  }
  
  Group getPrices()
  {
    return defaults.getPrices();
  }
  
  TransactionCostModel getCostModel()
  {
    return defaults.getCostModel();
  }
  
  RiskModel getRiskModel()
  {
    return defaults.getRiskModel();
  }
  
  String getCardinalityBranch()
  {
    return cardinalityBranch_;
  }
  
  boolean getAddRoundLotCash()
  {
    return defaults.getAddRoundLotCash();
  }
  
  @Override
  public void startElement(String namespaceURI, String localName, String qName,
      Attributes atts) throws SAXException
  {
    if(qName.equals(Element.RUN_TIME))
    {
      // Maximum is parsed before minimum, so if maximum is not a number the error is reported and
      // minimum also keeps -1.0.
      try
      {
        maxRunTime = Double.parseDouble(atts.getValue(Attribute.MAXIMUM));
        minRunTime = Double.parseDouble(atts.getValue(Attribute.MINIMUM));
      }
      catch(NumberFormatException nfe)
      {
        handleError(nfe.getMessage());
      }
    }
    else if(qName.equals(Element.NAME_COUNT_CRITERION))
    {
      try
      {
        ncvalue = Double.parseDouble(atts.getValue(Attribute.VALUE));
      }
      catch(NumberFormatException nfe)
      {
        handleError(nfe.getMessage());
      }
      
      // The unit is read even when the value failed to parse. Unit.valueOf throws for a name with
      // no matching constant, and that is not caught here, so it leaves startElement.
      ncunit = Unit.valueOf(atts.getValue(Attribute.UNIT));
    } 
    else if(qName.equals(Element.RISK_APPROXIMATION))
    {
      // As with the unit, the type must name a RiskApproximation constant exactly, and any failure
      // propagates.
      riskApprox = RebalancingBase.RiskApproximation.valueOf(atts.getValue(Attribute.TYPE));
    }
    else if(qName.equals(Element.CARDINALITY_BRANCH_RULE))
    {
      cardinalityBranch_ = Rebalancing.validateCardinalityBranch(atts.getValue(Attribute.TYPE));
    }
    else if(qName.equals(Element.RHS_TOLERANCE))
    {
      try
      {
        rhsTolerance = Double.parseDouble(atts.getValue(Attribute.VALUE));
      }
      catch(NumberFormatException nfe)
      {
        handleError(nfe.getMessage());
      }
    }
    else if(qName.equals(Element.SCALE_FACTOR))
    {
      try
      {
        scaleFactor = Double.parseDouble(atts.getValue(Attribute.VALUE));
      }
      catch(NumberFormatException nfe)
      {
        handleError(nfe.getMessage());
      }
    }
    else if(qName.equals(Element.USE_MEMENTO))
    {
      try
      {
        // Boolean.parseBoolean gives true only for "true" in any letter case; a missing or
        // different value yields false.
        useMemento = Boolean.parseBoolean(atts.getValue(Attribute.VALUE));
      }
      catch(Exception nfe)
      {
        handleError(nfe.getMessage());
      }
    }
    else if(qName.equals(Element.REBALANCING_DEFAULTS))
    {
      // The defaults handler parses this element's attributes itself and is given this handler as
      // context.
      defaults.parseElement(this, atts);
    }
  }
  
  /**
   * Writes the block from the rebalancing's current values. Indentation is raised after the
   * opening tag and lowered before the closing tag, so the inner elements sit one level deeper.
   */
  static void writeSettings(RebalancingBase rebalancing, IndentedWriter indentedWriter) throws IOException
  {
      indentedWriter.writeIndents();
      indentedWriter.write("<");
      indentedWriter.write("SETTINGS");
      indentedWriter.write(">");
      indentedWriter.write(WorkspaceWriter.NEWLINE);
      indentedWriter.addIndent();

      indentedWriter.writeIndents();
      indentedWriter.write("<");
      indentedWriter.write("RUN_TIME");
      WorkspaceWriter.writeAttribute(Attribute.MAXIMUM, rebalancing.getRunTimeMax(), indentedWriter);
      WorkspaceWriter.writeAttribute(Attribute.MINIMUM, rebalancing.getRunTimeMin(), indentedWriter);
      indentedWriter.write("/>");
      indentedWriter.write(WorkspaceWriter.NEWLINE);
      
      indentedWriter.writeIndents();
      indentedWriter.write("<");
      indentedWriter.write("NAME_COUNT_CRITERION");
      WorkspaceWriter.writeAttribute(Attribute.VALUE, rebalancing.getNameCountCriterionValue(), indentedWriter);
      // The unit is written with toString and read back in startElement with Unit.valueOf.
      WorkspaceWriter.writeAttribute(Attribute.UNIT, rebalancing.getNameCountCriterionUnit().toString(), indentedWriter);
      indentedWriter.write("/>");
      indentedWriter.write(WorkspaceWriter.NEWLINE); 
      
   
      // Each defaults slot is filled only when the rebalancing reports a specific value, otherwise
      // null. The fifth argument is always null, and the cash flag is passed through unchanged in
      // both branches.
      if(rebalancing.hasSpecificAlphas() 
          || rebalancing.hasSpecificBetas()
          || rebalancing.hasSpecificRoundLots() 
          || rebalancing.hasSpecificRiskModel()
          || rebalancing.hasSpecificTransactionCostModel()
          || rebalancing.hasSpecificRoundLotSize()
          || rebalancing.hasSpecificBenchmark()
          || rebalancing.isUseCashForRoundLot() != null)
      {
        WorkspaceHandler.writeDefaults(rebalancing.hasSpecificAlphas() ? rebalancing.getAlphaGroup() : null,
                    rebalancing.hasSpecificBetas() ? rebalancing.getBetaGroup() : null,
                    rebalancing.hasSpecificBenchmark() ? rebalancing.getBenchmark() : null,
                    rebalancing.hasSpecificRoundLots() ? rebalancing.getRoundLotGroup() : null,
                    null,
                    rebalancing.hasSpecificTransactionCostModel() ? rebalancing.getTransactionCostModel() : null,
                    rebalancing.hasSpecificRiskModel() ? rebalancing.getRiskModel() : null,
                    rebalancing.hasSpecificRoundLotSize() ? Integer.valueOf(rebalancing.getRoundLotSize()) : null,
                        rebalancing.isUseCashForRoundLot(),
                        indentedWriter);
      }
      else
      {
        WorkspaceHandler.writeDefaults(null, 
                    null, 
                    null, 
                    null, 
                    null,
                    null, 
                    null,
                    null,
                        rebalancing.isUseCashForRoundLot(),
                        indentedWriter);
      }
      
      indentedWriter.writeIndents();
      indentedWriter.write("<");
      indentedWriter.write("RISK_APPROXIMATION");
      WorkspaceWriter.writeAttribute("type", rebalancing.getRiskApproximation().toString(), indentedWriter);
      indentedWriter.write("/>");
      indentedWriter.write(WorkspaceWriter.NEWLINE); 

      indentedWriter.writeIndents();
      indentedWriter.write("<");
      indentedWriter.write("RHS_TOLERANCE");
      WorkspaceWriter.writeAttribute("value", rebalancing.getRightHandSideTolerance(), indentedWriter);
      indentedWriter.write("/>");
      indentedWriter.write(WorkspaceWriter.NEWLINE); 
      
      indentedWriter.writeIndents();
      indentedWriter.write("<");
      indentedWriter.write("SCALE_FACTOR");
      WorkspaceWriter.writeAttribute("value", rebalancing.getScaleFactor(), indentedWriter);
      indentedWriter.write("/>");
      indentedWriter.write(WorkspaceWriter.NEWLINE); 
      
      indentedWriter.writeIndents();
      indentedWriter.write("<");
      indentedWriter.write("USE_MEMENTO");
      WorkspaceWriter.writeAttribute("value", rebalancing.isUseMemento(), indentedWriter);
      indentedWriter.write("/>");
      indentedWriter.write(WorkspaceWriter.NEWLINE); 
      
      
      // CARDINALITY_BRANCH_RULE is written only for rules other than DEFAULT and MOST_FRACTIONAL.
      // Reading such a block back therefore leaves getCardinalityBranch at null for those two
      // rules.
      if(!rebalancing.getCardinalityBranch().equals("DEFAULT") && !rebalancing.getCardinalityBranch().equals("MOST_FRACTIONAL"))
      {
        indentedWriter.writeIndents();
        indentedWriter.write("<");
        indentedWriter.write("CARDINALITY_BRANCH_RULE");
        WorkspaceWriter.writeAttribute("type", rebalancing.getCardinalityBranch(), indentedWriter);
        indentedWriter.write("/>");
        indentedWriter.write(WorkspaceWriter.NEWLINE); 
      }
      // The indent is removed before the closing tag so it lines up with the opening SETTINGS tag.
      indentedWriter.removeIndent();
      indentedWriter.writeIndents();
      indentedWriter.write("</");
      indentedWriter.write("SETTINGS");
      indentedWriter.write(">");
      indentedWriter.write(WorkspaceWriter.NEWLINE);
  }
}
