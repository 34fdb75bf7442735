/*
 * Reads and writes one FRONTIER element of a workspace XML file. FrontiersHandler routes each
 * FRONTIER start tag here through setAttributes, which captures the start, end and point-count
 * values; buildRebalancing then creates the Frontier and copies those values in. Inside the
 * element, SOLUTION children go to a fresh FrontierSolutionHandler that reports back through
 * addSolution, and CONSTRAINT_REF and OBJECTIVE_TERM_REF link the frontier to members of its
 * strategy. Any other child goes to the base rebalancing handler. writeFrontier emits the same
 * structure, so attribute and element names must match on both sides.
 */
package com.bravivex.portfolioprecision.io.xml;

import com.bravivex.portfolioprecision.Account;
import com.bravivex.portfolioprecision.Holdings;
import com.bravivex.portfolioprecision.optimization.Constraint;
import com.bravivex.portfolioprecision.optimization.Frontier;
import com.bravivex.portfolioprecision.optimization.FrontierSolution;
import com.bravivex.portfolioprecision.optimization.ObjectiveTerm;
import com.bravivex.portfolioprecision.optimization.constraints.ConstraintProperties;

import java.io.IOException;
import java.util.Date;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

class FrontierHandler extends RebalancingBaseHandler 
{
  /**
   * These three values are parsed from the FRONTIER start tag and held only until buildRebalancing
   * copies them into the new Frontier.
   */
  private int numberOfPoints_;
  private double startValue_;
  private double endValue_;
  /**
   * A new instance is made for every SOLUTION element, so no solution values carry over between
   * solutions.
   */
  private FrontierSolutionHandler solutionHandler_;

  static final class Attribute
  {
    static final String FRONTIER_ID = "frontier-id";
    static final String START_VALUE = "start-value";
    static final String END_VALUE = "end-value";
    static final String NUMBER_OF_POINTS = "number-of-points";
    static final String PROPERTY = "property";

    private Attribute() {}
  }

  static final class Element
  {
    static final String CONSTRAINT_REF = "CONSTRAINT_REF";
    static final String OBJECTIVE_TERM_REF = "OBJECTIVE_TERM_REF";
    static final String SOLUTION = "SOLUTION";

    private Element() {}
  }

  FrontierHandler( BaseHandler bh)
  {
    super( bh);
  }

  /**
   * FrontierSolutionHandler calls this when a SOLUTION closes. A solution with null holdings is
   * dropped silently, so only entries with holdings reach the frontier's list; value and bob are
   * stored unchanged as the solution's value and best objective bound.
   */
  void addSolution( double value, double bob, Holdings finalHoldings)
  {
  	if( finalHoldings != null) 
	  {
      // rebalancing_ must already hold the Frontier made by buildRebalancing, or this cast fails.
      Frontier frontier = ( Frontier) rebalancing_;
      FrontierSolution fsol = new FrontierSolution( frontier, value);
      fsol.setFinalHoldings( finalHoldings);
      fsol.setBestObjectiveBound( bob);
      frontier.getSolutions().add( fsol);
    }
  }

  void setAttributes( Attributes atts)
    throws SAXException
  {
    id_ = atts.getValue( Attribute.FRONTIER_ID);

    String startValueStr = atts.getValue( Attribute.START_VALUE);
    // Each default is assigned before parsing, so an absent attribute, or a parse failure reported
    // through handleError, leaves 0.0, 0.0 and 1 respectively; for example number-of-points="ten"
    // keeps 1.
    startValue_ = 0.0;
    if( startValueStr != null)
    {
      try
      {
        startValue_ = Double.parseDouble( startValueStr);
      }
      catch( NumberFormatException nfe)
      {
        handleError( nfe.getMessage());
      }
    }

    String endValueStr = atts.getValue( Attribute.END_VALUE);
    endValue_ = 0.0;
    if( endValueStr != null)
    {
      try
      {
        endValue_ = Double.parseDouble( endValueStr);
      }
      catch( NumberFormatException nfe)
      {
        handleError( nfe.getMessage());
      }
    }

    String numberOfPointsStr = atts.getValue( Attribute.NUMBER_OF_POINTS);
    numberOfPoints_ = 1;
    if( numberOfPointsStr != null)
    {
      try
      {
        numberOfPoints_ = Integer.parseInt( numberOfPointsStr);
      }
      catch( NumberFormatException nfe)
      {
        handleError( nfe.getMessage());
      }
    }

    // The three fields are filled before the base call; buildRebalancing copies them into the
    // Frontier, so they must be set before it runs.
    super.setAttributes( atts);
  }

  public void endElement( String namespaceURI, String localName, String qName)
    throws SAXException
  {
    // Only the closing FRONTIER tag ends this handler's part; closing tags of its children are
    // ignored here.
    if( qName.equals( FrontiersHandler.Element.FRONTIER))
    {
      super.resetHandler();
    }
  }

  public void startElement( String namespaceURI, String localName, String qName, Attributes atts)
    throws SAXException
  {
    if( qName.equals( Element.SOLUTION))
    {
      // Each SOLUTION gets a new handler with fresh value and bound fields. The account's taxable
      // flag is passed on before the attributes are read, and setContentHandler then sends the
      // child's events to it.
      solutionHandler_ = new FrontierSolutionHandler( this);
      solutionHandler_.setTaxable( rebalancing_.getAccount().isTaxable());
      solutionHandler_.setAttributes( atts);
      setContentHandler( solutionHandler_);
    }
    else if( qName.equals( Element.CONSTRAINT_REF))
    {
      String name = atts.getValue( "name");
      String property = atts.getValue( Attribute.PROPERTY);

      Frontier frontier = ( Frontier) rebalancing_;

      // Name and property are checked independently, so one element can report two errors; a name
      // that is not in the strategy leaves the frontier constraint unchanged.
      if( name != null)
      {
        Constraint con = frontier.getStrategy().getConstraint( name);
        if( con != null)
        {
          frontier.setFrontierConstraint( con);
        }
        else
        {
          handleError( "Frontier constraint " + name + " not in strategy");
        }
      }
      else
      {
        handleError( "Missing constraint name in frontier");
      }

      if( property != null)
      {
        ConstraintProperties.Property prop;
        try
        {
          // valueOf needs an exact constant name; its IllegalArgumentException is turned into null
          // so that an unknown value takes the same error path as below.
          prop = ConstraintProperties.Property.valueOf( property);
        }
        catch( IllegalArgumentException iae)
        {
          prop = null;
        }
        if( prop != null)
        {
          frontier.setFrontierConstraintProperty( prop);
        }
        else
        {
          handleError( "Unknown frontier constraint property " + property);
        }
      }
      else
      {
        handleError( "Mising constraint property in frontier");
      }
    }
    else if( qName.equals( Element.OBJECTIVE_TERM_REF))
    {
      String name = atts.getValue( "name");
      String property = atts.getValue( Attribute.PROPERTY);

      Frontier frontier = ( Frontier) rebalancing_;

      if( name != null)
      {
        ObjectiveTerm ot = frontier.getStrategy().getObjectiveTerm( name);
        if( ot != null)
        {
          frontier.setFrontierObjectiveTerm( ot);
        }
        else
        {
          handleError( "Frontier objective term " + name + " not in strategy");
        }
      }
      else
      {
        handleError( "Missing objective term name in frontier");
      }

      // Unlike the constraint property, this one is stored as a raw string with no check, and a
      // missing property is not an error.
      if( property != null)
      {
        frontier.setFrontierObjectiveTermProperty( property);
      }
    }
    else
    {
      // Anything else, such as the shared rebalancing content, goes to the base handler.
      super.startElement( namespaceURI, localName, qName, atts);
    }
  }

  protected void buildRebalancing( Account a, String id, String desc, Date date)
    throws SAXException
  {
    // The frontier is registered as a created object before buildBasicRebalancing fills in the
    // shared rebalancing parts; the frontier-specific values parsed in setAttributes are applied
    // last.
    rebalancing_ = new Frontier( super.getWorkspace(), a, id, desc, date);
    addCreatedObject( rebalancing_);

    buildBasicRebalancing();

    Frontier frontier = ( Frontier) rebalancing_;
    frontier.setStartValue( startValue_);
    frontier.setEndValue( endValue_);
    frontier.setNumberOfPoints( numberOfPoints_);
  }

  static void writeFrontier( Frontier ef, IndentedWriter iw)
    throws IOException
  {
    iw.writeIndents();
    iw.write( "<");
    iw.write( FrontiersHandler.Element.FRONTIER);
    // No '>' is written here: the start tag stays open for writeBasicRebalancing to continue after
    // these attributes.
    WorkspaceWriter.writeIdentityAttributes( Attribute.FRONTIER_ID, ef, iw);
    WorkspaceWriter.writeAttribute( Attribute.START_VALUE, ef.getStartValue(), iw);
    WorkspaceWriter.writeAttribute( Attribute.END_VALUE, ef.getEndValue(), iw);
    WorkspaceWriter.writeAttribute( Attribute.NUMBER_OF_POINTS, ef.getNumberOfPoints(), iw);

    RebalancingBaseHandler.writeBasicRebalancing( ef, iw);

    // A reference is written only when a frontier constraint is set; its property is written
    // through toString and read back with valueOf.
    if ( ef.getFrontierConstraint() != null)
    {
      iw.writeIndents();
      iw.write( "<");
      iw.write( Element.CONSTRAINT_REF);
      WorkspaceWriter.writeAttribute( "name",
                                      ef.getFrontierConstraint().getIdentity(), iw);
      WorkspaceWriter.writeAttribute( Attribute.PROPERTY,
                                      ef.getFrontierConstraintProperty().toString(), iw);
      iw.write( "/>");
      iw.write( WorkspaceWriter.NEWLINE);
    }

    if ( ef.getFrontierObjectiveTerm() != null)
    {
      iw.writeIndents();
      iw.write( "<");
      iw.write( Element.OBJECTIVE_TERM_REF);
      WorkspaceWriter.writeAttribute( "name",
                                      ef.getFrontierObjectiveTerm().getIdentity(), iw);
      WorkspaceWriter.writeAttribute( Attribute.PROPERTY,
                                      ef.getFrontierObjectiveTermProperty().toString(), iw);
      iw.write( "/>");
      iw.write( WorkspaceWriter.NEWLINE);
    }
  
    // Each solution goes through writeSolution, which skips any that are not solved.
    List<FrontierSolution> solutions = ef.getSolutions();
    if( ! solutions.isEmpty())
    {
      for( FrontierSolution sol : solutions)
      {
        FrontierSolutionHandler.writeSolution( sol, iw);
      }
    }

    // This method has no matching addIndent; the removal steps back out of the indent level used
    // for the frontier's children before the closing tag.
    iw.removeIndent();
    iw.writeIndents();
    iw.write( "</");
    iw.write( FrontiersHandler.Element.FRONTIER);
    iw.write( ">");
    iw.write( WorkspaceWriter.NEWLINE);
  }
}
