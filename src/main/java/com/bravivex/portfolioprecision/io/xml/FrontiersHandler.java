/*
 * Handles the FRONTIERS container. Each FRONTIER start tag goes to one shared FrontierHandler,
 * which reads the tag's attributes and then receives the element's events. writeFrontiers writes
 * the container and delegates each frontier to FrontierHandler.writeFrontier.
 */
package com.bravivex.portfolioprecision.io.xml;

import com.bravivex.portfolioprecision.Workspace;
import com.bravivex.portfolioprecision.optimization.Frontier;

import java.io.IOException;
import java.util.Collection;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

class FrontiersHandler extends WorkspaceElementHandler 
{
  private FrontierHandler frontierHandler;

  static final class Element
  {
    static final String FRONTIERS = "FRONTIERS";
    static final String FRONTIER = "FRONTIER";

    private Element() {}
  }

  /**
   * destroy clears this flag. While it is false, the next startElement is skipped entirely and
   * only sets the flag back, so exactly one start tag is ignored.
   */
  private boolean rbOk = true;

  FrontiersHandler( BaseHandler bh)
  {
    super( bh);

    // One FrontierHandler is reused for every FRONTIER, and its setAttributes reassigns each field
    // it parses every time.
    frontierHandler = new FrontierHandler( this);
  }

  public void destroy()
  {
    rbOk = false;
  }

  public void endElement( String namespaceURI, String localName, String qName)
  {
    if( qName.equals( Element.FRONTIERS))
    {
      super.resetHandler();
    }
  }

  public void startElement( String namespaceURI, String localName, String qName, Attributes atts)
    throws SAXException 
  {
    if( rbOk)
    {
      if( qName.equals( Element.FRONTIER))
      {
        // Error behavior is taken from the tag before setAttributes runs, since setAttributes may
        // report errors.
        frontierHandler.setErrorBehavior( atts);
        frontierHandler.setAttributes( atts);
        setContentHandler( frontierHandler);
      }
    }
    else
    {
      rbOk = true;
    }
  }

  static void writeFrontiers( Workspace ws, IndentedWriter iw)
    throws IOException 
  {
    Collection<Frontier> frontiers = ws.getFrontiers();  
    // A workspace with no frontiers still writes a self-closing FRONTIERS element.
    if( ! frontiers.isEmpty()) 
    {
      iw.writeIndents();
      iw.write( "<");
      iw.write( Element.FRONTIERS);
      iw.write( ">");
      iw.write( WorkspaceWriter.NEWLINE);
      iw.addIndent();

      for( Frontier front : frontiers) 
      {
        FrontierHandler.writeFrontier( front, iw);
      }

      iw.removeIndent();
      iw.writeIndents();
      iw.write( "</");
      iw.write( Element.FRONTIERS);
      iw.write( ">");
      iw.write( WorkspaceWriter.NEWLINE);
    }
    else
    {
      iw.writeIndents();
      iw.write( "<");
      iw.write( Element.FRONTIERS);
      iw.write( "/>");
      iw.write( WorkspaceWriter.NEWLINE);
    }
  }

  static void writeFrontier( Frontier ef, IndentedWriter iw)
    throws IOException 
  {
    FrontierHandler.writeFrontier( ef, iw);
  }
}
