/*
 * Parses one SOLUTION element inside a frontier and writes it back out. FrontierHandler creates an
 * instance for each SOLUTION and sets its attributes from the start tag, while the base solution
 * handler gathers the holdings. On the closing tag, the value, bound and holdings go to
 * FrontierHandler.addSolution.
 */
package com.bravivex.portfolioprecision.io.xml;

import com.bravivex.portfolioprecision.optimization.FrontierSolution;

import java.io.IOException;

import org.apache.log4j.Logger;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

class FrontierSolutionHandler extends SolutionHandler
{
  private double frontierValue_;
  private double bObjBound_;
  private FrontierHandler frontierHandler_;

  static final class Attribute
  {
    static final String VALUE = "value";
    static final String BEST_OBJECTIVE_BOUND = "best-objective-bound";

    private Attribute() {}
  }

  public FrontierSolutionHandler( FrontierHandler fh)
  {
    super( fh);
    frontierHandler_ = fh;
  }

  public void setAttributes( Attributes atts)
    throws SAXException
  {
    // A missing or malformed value is reported through handleError and leaves the field at its
    // initial 0.0, since each instance serves only one solution.
    String valueStr = atts.getValue( Attribute.VALUE);
    if( valueStr != null)
    {
      try
      {
        frontierValue_ = Double.parseDouble( valueStr);
      }
      catch( NumberFormatException nfe)
      {
        handleError( nfe.getMessage());
      }
    }
    else
    {
      handleError( "Missing value attribute for frontier solution");
    }

    // The bound is optional. When it is absent, parseDouble(null) throws NullPointerException, and
    // a bad number throws NumberFormatException; both are only logged, leaving 0.0.
    bObjBound_ = 0.0;
    try
    {
      bObjBound_ = Double.parseDouble( atts.getValue( FrontierSolutionHandler.Attribute.BEST_OBJECTIVE_BOUND));
    }
    catch ( Exception e)
    {
      Logger.getLogger( getClass()).error( e);
    }
  }

  public void endElement( String namespaceURI, String localName, String qName)
  {
    // The base handler sees the end tag before the solution is reported to the frontier.
    super.endElement( namespaceURI, localName, qName);
    if( qName.equals( FrontierHandler.Element.SOLUTION))
    {
      frontierHandler_.addSolution( frontierValue_, bObjBound_, getHoldings());
    }
  }

  static void writeSolution( FrontierSolution rbs, IndentedWriter iw)
    throws IOException
  {
    // A solution that is not solved produces no output at all.
    if( rbs.isSolved())
    {
      iw.writeIndents();
      iw.write( "<");
      iw.write( FrontierHandler.Element.SOLUTION);
      WorkspaceWriter.writeAttribute( Attribute.VALUE, rbs.getValue(), iw);
      WorkspaceWriter.writeAttribute( Attribute.BEST_OBJECTIVE_BOUND, rbs.getBestObjectiveBound(), iw);
      iw.write( ">");
      iw.write( WorkspaceWriter.NEWLINE);

      iw.addIndent();
      writeHoldings( rbs.getFinalHoldings(), iw);
      iw.removeIndent();

      iw.writeIndents();
      iw.write( "</");
      iw.write( FrontierHandler.Element.SOLUTION);
      iw.write( ">");
      iw.write( WorkspaceWriter.NEWLINE);
    }
  }
}
