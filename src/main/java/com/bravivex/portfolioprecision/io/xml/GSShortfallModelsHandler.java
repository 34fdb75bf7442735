/*
 * Handles the GS_SHORTFALL_MODELS container of a workspace file. A GS_SHORTFALL_MODEL start tag
 * creates a new shortfall model from its attributes, registers it, and hands the model's ASSET_REF
 * children to one shared GSShortfallModelHandler; a DAO_GS_SHORTFALL_MODEL tag goes to a
 * DAOHandler instead. Auto notification is stopped at each model's start tag and resumed at its
 * end tag. writeGSShortfallModels writes the models back out and decides for each data provider
 * whether to write the model itself, its provider reference, or both.
 */
package com.bravivex.portfolioprecision.io.xml;

import com.bravivex.portfolioprecision.GoldmanSachsShortfallModel;
import com.bravivex.portfolioprecision.InternalRef;
import com.bravivex.portfolioprecision.Workspace;
import com.bravivex.portfolioprecision.providers.DataProvider;
import com.bravivex.utilities.xml.Encode;

import java.io.IOException;
import java.util.Collection;
import java.util.Date;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

class GSShortfallModelsHandler extends WorkspaceElementHandler
{
  private GSShortfallModelHandler gssModelHandler_;
  private DAOHandler gssModelDAO_;

  /**
   * destroy clears this flag; the next startElement is then ignored and only restores the flag, so
   * one start tag is skipped.
   */
  private boolean gssModelOk_ = true;

  GSShortfallModelsHandler( BaseHandler bh)
  {
    super( bh);

    gssModelHandler_ = new GSShortfallModelHandler( this);
    gssModelDAO_ = new DAOHandler( this, "DAO_GS_SHORTFALL_MODEL");
  }

  public void destroy()
  {
    gssModelOk_ = false;
  }

  public void startElement( String namespaceURI, String localName, String qName,
                            Attributes atts)
    throws SAXException
  {
    if ( gssModelOk_)
    {
      if ( qName.equals( "GS_SHORTFALL_MODEL"))
      {
        // Notification is stopped before any checks, and the original setting is passed to the
        // child so it can resume it. endElement here also resumes it, which covers the paths below
        // where the child never receives the events.
        stopAutoNotify();
        gssModelHandler_.setOriginalAutoNotify( originalNotify_);

        String gssModelId = atts.getValue( "gss-id");
        gssModelHandler_.setErrorBehavior( atts);
        gssModelHandler_.setAssetMap( atts.getValue( "use-map"));

        // A duplicate gss-id is reported and no model is made. The content handler is not
        // switched, so that model's ASSET_REF children reach this handler's startElement and are
        // ignored.
        if ( getWorkspace().getGoldmanSachsShortfallModel( gssModelId) != null)
        {
          handleNonUniqueIdentifier( "gss-id", gssModelId);
        }
        else
        {
          String desc = atts.getValue( "desc");
          Date d = Encode.getXmlDate( atts.getValue( "date"));
          String exchRateStr = atts.getValue( "gss-exchange-rate");
          // A missing or empty rate defaults to 1.0. A malformed rate is only a warning and also
          // keeps 1.0; for example gss-exchange-rate="abc" gives 1.0.
          double exchangeRate = 1.0;
          try
          {
            if ( exchRateStr != null && exchRateStr.length() > 0)
            {
              exchangeRate = Double.parseDouble( exchRateStr);
            }
          }
          catch ( NumberFormatException nfe)
          {
            handleWarning( "exchange rate has improper format: " + nfe.getMessage());
          }

          try
          {
            GoldmanSachsShortfallModel gssModel
              = new GoldmanSachsShortfallModel( super.getWorkspace(), gssModelId, desc,
                                                d, exchangeRate );
            // The model is registered and given to the child before events switch to it. If the
            // constructor rejects its arguments, nothing is registered and the children fall to
            // this handler.
            addCreatedObject( gssModel);
            gssModelHandler_.setGSShortfallModel( gssModel);
            setContentHandler( gssModelHandler_);
          }
          catch( IllegalArgumentException e)
          {
            handleError( "can't create goldman sachs shortfall model: "+ e.getMessage());
          }
        }
      }
      else if ( qName.equals( "DAO_GS_SHORTFALL_MODEL"))
      {
        try
        {
          // object-id gives the class name for the DAO handler; if it causes an
          // IllegalArgumentException, the error is reported and the switch does not happen.
          gssModelDAO_.setClassName( atts.getValue( "object-id"));
          setContentHandler( gssModelDAO_);
        }
        catch( IllegalArgumentException e)
        {
          handleError( "can't create goldman sachs shortfall model dao: " + e.getMessage());
        }
      }
    }
    else
    { 
      gssModelOk_ = true;
    }
  }

  public void endElement( String namespaceURI, String localName, String qName)
  {
    if ( qName.equals( "GS_SHORTFALL_MODEL"))
    {
      resumeAutoNotify();
    }

    if ( qName.equals( "GS_SHORTFALL_MODELS"))
    {
      super.resetHandler();
    }
  }

  static void writeGSShortfallModel( GoldmanSachsShortfallModel gssModel, IndentedWriter iw, boolean ns)
    throws IOException
  {
    GSShortfallModelHandler.writeGSShortfallModel( gssModel, iw, ns);
  }

  static void writeGSShortfallModels( Workspace ws, IndentedWriter iw)
    throws IOException
  {
    Collection<GoldmanSachsShortfallModel> gssModels = ws.getGoldmanSachsShortfallModels();
    // When there are no models, nothing is written, not even an empty container.
    if ( ! gssModels.isEmpty())
    {
      iw.writeIndents();
      iw.write( "<");
      iw.write( "GS_SHORTFALL_MODELS");
      iw.write( ">");
      iw.write( WorkspaceWriter.NEWLINE);
      iw.addIndent();

      for ( GoldmanSachsShortfallModel gssModel : gssModels)
      {
        // Models that are InternalRef instances are never written.
        if ( gssModel instanceof InternalRef)
        {
          continue;
        }
        DataProvider provider = DaoHelper.getDataProvider( gssModel);
        // The writer decides per provider: the model element, the DAO provider element, or both
        // may be written, and markElement records each write against that provider.
        if(iw.isWriteElement( provider)){
          GSShortfallModelHandler.writeGSShortfallModel( gssModel, iw, false);
          iw.markElement( provider, gssModel);
        }
        if(iw.isWriteProvider( provider, ws)){
          WorkspaceWriter.writeElementProvider( "DAO_GS_SHORTFALL_MODEL", provider, ws, iw);
          iw.markElement( provider, gssModel);
        }
      }

      iw.removeIndent();
      iw.writeIndents();
      iw.write( "</");
      iw.write( "GS_SHORTFALL_MODELS");
      iw.write( ">");
      iw.write( WorkspaceWriter.NEWLINE);
    }
  }
}
