/*
 * Reads the ASSET_REF children of one GS_SHORTFALL_MODEL element into a shortfall model, and
 * writes the model back out. GSShortfallModelsHandler creates the model, passes it in through
 * setGSShortfallModel and then routes events here, so that setter must be called before any
 * ASSET_REF arrives. Each asset reference carries a cipher-data string and a checksum; this
 * handler passes them through without reading them.
 */
package com.bravivex.portfolioprecision.io.xml;

import com.bravivex.portfolioprecision.Asset;
import com.bravivex.portfolioprecision.GoldmanSachsShortfallModel;

import java.io.IOException;

import org.apache.log4j.Logger;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

class GSShortfallModelHandler extends WorkspaceElementHandler
{
  /**
   * The parent sets this before events arrive and replaces it for each new model.
   */
  private GoldmanSachsShortfallModel gssModel_;

  private static final Logger LOG = Logger.getLogger( GSShortfallModelHandler.class);

  GSShortfallModelHandler( BaseHandler bh)
  {
    super( bh);
  }

  void setGSShortfallModel( GoldmanSachsShortfallModel gssModel)
  {
    gssModel_ = gssModel;
  }

  void destroy()
  {
    resetHandler();
  }

  public void startElement( String namespaceURI, String localName, String qName,
                            Attributes atts)
    throws SAXException
  {
    if( qName.equals( "ASSET_REF"))
    {
      String name = atts.getValue( "name");
      // An unknown asset name is reported as an invalid reference, and that entry is skipped.
      Asset asset = getAsset( name);

      if( asset == null)
      {
        handleInvalidReference( "name", name);
      }
      else
      {
        try
        {
          String encryptedData = atts.getValue( "cipher-data");
          String value = atts.getValue( "checksum");
          // A missing or non-numeric checksum makes parseLong throw NumberFormatException, which
          // is caught below; an IllegalArgumentException from setShortfallInfo is reported with
          // the same message.
          long checksum = Long.parseLong( value);
          gssModel_.setShortfallInfo( asset, encryptedData, checksum);
        }
        catch ( NumberFormatException e)
        {
          handleError( "error adding asset : " + name + " " + e.getMessage());
        }
        catch ( IllegalArgumentException e)
        {
          handleError( "error adding asset : " + name + " " + e.getMessage());
        }
      }
    }
  }

  public void endElement( String namespaceURI, String localName, String qName)
    throws SAXException
  {
    if ( qName.equals( "GS_SHORTFALL_MODEL"))
    {
      // Auto notification, which the parent stopped at the start tag, is resumed before the
      // handler is reset.
      resumeAutoNotify();
      super.resetHandler();
    }
  }

  static void writeGSShortfallModel( GoldmanSachsShortfallModel gssModel, IndentedWriter iw, boolean ns)
    throws IOException
  {
    iw.writeIndents();
    iw.write( "<");
    iw.write( "GS_SHORTFALL_MODEL");
    if ( ns)
    {
      WorkspaceWriter.writeNameSpace( iw);
    }
    WorkspaceWriter.writeIdentityAttributes( "gss-id", gssModel, iw);
    // The exchange rate is left out when it is 1.0 or negative; the reader defaults a missing rate
    // to 1.0, so 1.0 survives a round trip.
    if ( gssModel.getExchangeRate() >= 0.0 && gssModel.getExchangeRate() != 1.0)
    {
      WorkspaceWriter.writeAttribute( "gss-exchange-rate", gssModel.getExchangeRate(), iw);
    }
    iw.write( ">");
    iw.write( WorkspaceWriter.NEWLINE);

    iw.addIndent();
    // One self-closing ASSET_REF is written per asset, with the stored cipher data and checksum
    // written as they are.
    for ( Asset asset : gssModel.getAssets())
    {
      iw.writeIndents();
      iw.write( "<");
      iw.write( "ASSET_REF");
      WorkspaceWriter.writeAttribute( "name", asset.getIdentity(), iw);
      GoldmanSachsShortfallModel.ShortfallInfo tcInfo = gssModel.getShortfallInfo( asset);
      WorkspaceWriter.writeAttribute( "cipher-data", tcInfo.getEncryptedData(), iw);
      WorkspaceWriter.writeAttribute( "checksum", tcInfo.getCheckSum(), iw);
      iw.write( "/>");
      iw.write( WorkspaceWriter.NEWLINE);
    }
    iw.removeIndent();

    iw.writeIndents();
    iw.write( "</");
    iw.write( "GS_SHORTFALL_MODEL");
    iw.write( ">");
    iw.write( WorkspaceWriter.NEWLINE);
  }
}
