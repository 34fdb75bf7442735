package com.bravivex.portfolioprecision.io.xml;

import com.bravivex.portfolioprecision.Workspace;
import com.bravivex.portfolioprecision.WorkspaceElement;
import com.bravivex.portfolioprecision.io.ProcessingInfo;
import com.bravivex.utilities.xml.Encode;
import com.bravivex.utilities.xml.InputSourceFactory;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URL;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Properties;

import org.apache.log4j.Logger;
import org.apache.xerces.parsers.SAXParser;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

public class WorkspaceReader {

  /**
   * Shared by every parse this class runs: the preview methods and the full load each set the
   * external schema location on it again before parsing, so whichever schema was set last is the
   * one in force.
   */
  private XMLReader reader;
  
  private Logger logger ;
  
  private ClassLoader classLoader;
  
  /**
   * Replaced by a new handler on each full load and stays null until one has run, so getWorkspace
   * and getCreatedObjects always reflect the most recent load.
   */
  private WorkspaceHandler wh = null;

  /**
   * These four values go to the WorkspaceHandler constructor on every load. The date is also
   * filled from the document itself when it is still null at load time.
   */
  private Date wsDate_ = null;
  private String wsName_ = null; 
  private String wsNumeraire_ = null; 
  private boolean referenceCountOn_ = false;
  
  private Properties replacementProps;
  private boolean replaceInsteadOfAppendProps_;
  private String droppedAssetFile_;
  /**
   * Left null until setScanFiles is called, so a handler built before that receives null rather
   * than false.
   */
  private Boolean scanFiles = null;
  
  /**
   * Sets validation on
   */
  public WorkspaceReader() {
	  this(null, true);
  }

  public WorkspaceReader(boolean validate) {
    this(null, validate);
  }
  public WorkspaceReader(XMLReader r) {
    this(r, true);
  }

  public WorkspaceReader(XMLReader r, boolean validate) {
    this(r, validate,null);
  }

  public WorkspaceReader(XMLReader r, boolean validate, ClassLoader cl) {
    
    // A null class loader falls back to the one that loaded this class; it is handed to the
    // preview handlers and the workspace handler.
    this.classLoader = cl==null? this.getClass().getClassLoader():cl;   
    try {
      // With no reader given, a Xerces SAXParser is used. Schema language, a 20480-character input
      // buffer and namespace prefixes are set before the validation flags.
      reader = r==null? new SAXParser():r;
      
      reader.setProperty("http://java.sun.com/xml/jaxp/properties/schemaLanguage", "http://www.w3.org/2001/XMLSchema");
      reader.setProperty("http://apache.org/xml/properties/input-buffer-size", 20480);
      reader.setFeature("http://xml.org/sax/features/namespace-prefixes", true);
      if ( validate ) {
        reader.setFeature("http://xml.org/sax/features/validation",true);
        reader.setFeature("http://apache.org/xml/features/validation/schema",true);      
      } else {
        reader.setFeature("http://xml.org/sax/features/validation",false);
        reader.setFeature("http://apache.org/xml/features/validation/schema",false);
      }   
    } catch ( SAXException e) {
      // Configuration errors are only logged, so the object is still built. A failure here skips
      // the remaining settings in this block.
      Logger.getLogger(this.getClass()).error(e);
    }
    // A separate try block, so external general and parameter entities and external DTD loading
    // are switched off even if the block above failed.
    try {
      reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
      reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
      reader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
    } catch ( SAXException e) {
      Logger.getLogger(this.getClass()).error(e);
    }
    // Default target logger; setTargetLogger replaces it, and a ProcessingInfo passed to a load
    // supplies its own logger for that load instead.
    logger = Logger.getLogger(WorkspaceReader.class);//default
  }


  public void setTargetLogger(Logger log) {
    this.logger = log;
  }
  
  public Logger getTargetLogger() {
    return this.logger;
  }

  private Properties getReplacementProperties() {
    return replacementProps;
  }
  
  /**
   * Stored only; they are handed to the workspace handler at the start of every later load,
   * together with the replace-or-append flag.
   */
  public void setReplacementProperties(Properties p, boolean replaceInsteadOfAppend) {
    this.replacementProps = p;
    this.replaceInsteadOfAppendProps_ = replaceInsteadOfAppend;
  }
  
  /**
   * Load the workspace from a workspace xml reference
   * 
   * @param url XML reference (local or otherwise)
   * @throws IOException
   * @throws SAXException
   */

  public void loadWorkspace(URL url) throws IOException, SAXException {
    loadWorkspace(url,null);
  }
  /**
   * Load the workspace from a workspace xml reference
   * 
   * @param url XML reference (local or otherwise)
   * @param pi ProcessingInfo to return load stats
   * @throws IOException
   * @throws SAXException
   */
  public void loadWorkspace(URL url, ProcessingInfo pi) throws IOException, SAXException {
    loadWorkspace(url, pi, null);
  }

  public void loadWorkspace(URL url, ProcessingInfo pi, Properties params) throws IOException, SAXException {
    InputSource is = InputSourceFactory.createAutoDetectCompressionInputSource(url);
    loadWorkspace(is, pi, params);

  }
  
 
  public void loadWorkspace(InputStream stream) throws IOException, SAXException {
      loadWorkspace(stream, null, null);
  } 

  /**
   * returns top level workspace info
   * @param stream
   * @return
   * @throws IOException
   * @throws SAXException
   */
  public Properties getWorkspaceProperties(InputStream stream) throws IOException, SAXException {
	  // Wraps the stream in an InputSource with no system id and reads only the top-level
	  // workspace attributes, not the whole workspace.
	  Properties ps = getWorkspaceProperties(new InputSource(stream));
	  return ps;
  }
 /**
  * returns top level workspace info
  * @param reader
  * @return
  * @throws IOException
  * @throws SAXException
  */
  public Properties getWorkspaceProperties(Reader reader) throws IOException, SAXException {
	  Properties ps = getWorkspaceProperties(new InputSource(reader));
	  return ps;
  }
  
  private Properties getWorkspaceProperties(InputSource is) throws IOException, SAXException {
    // The schema is loaded from the classpath and bound to the workspace namespace. A missing
    // resource fails with IOException before any parsing starts.
    URL schema = this.getClass().getResource("/xsd/workspace.xsd"); 
    if ( schema == null ) throw new IOException("schema not found!");
    reader.setProperty("http://apache.org/xml/properties/schema/external-schemaLocation","http://bravivex.com/portfolioprecision " + schema.toExternalForm() );
    Properties ps = new Properties();
    WorkspacePreview wp = new WorkspacePreview(reader, logger, classLoader);
    try {
    	// The values are read only inside the WorkspaceDone handler. If the parse ends normally
    	// without that exception, the returned Properties is empty.
    	reader.parse(is);
    } catch (WorkspacePreview.WorkspaceDone we) { 
      // Each key is set only when its value is non-null, because Properties rejects null values.
      // Absent attributes are therefore missing keys, not empty strings.
      if ( wp.getWorkspaceMasterDao() != null)
    	  ps.setProperty("object-id", wp.getWorkspaceMasterDao());
      if ( wp.getWorkspaceName() != null)
    	  ps.setProperty("name", wp.getWorkspaceName());
      if ( wp.getWorkspaceDesc() != null)
    	  ps.setProperty("desc", wp.getWorkspaceDesc());
      if ( wp.getWorkspaceDate() != null)
    	  ps.setProperty("date", wp.getWorkspaceDate());
      if ( wp.getWorkspaceSelectedRiskModels() != null)
    	  ps.setProperty("selected-riskmodels", wp.getWorkspaceSelectedRiskModels());
      if ( wp.getWorkspaceDataConnectionType() != null)
    	  ps.setProperty("data-connection-type", wp.getWorkspaceDataConnectionType());
      if ( wp.getWorkspaceDbUrl() != null)
    	  ps.setProperty("db-url", wp.getWorkspaceDbUrl());
      if ( wp.getWorkspaceDbUserId() != null)
    	  ps.setProperty("db-userid", wp.getWorkspaceDbUserId());
      if ( wp.getWorkspaceDbPwd() != null)
    	  ps.setProperty("db-pwd", wp.getWorkspaceDbPwd());
      if ( wp.getWorkspaceDbHost() != null)
    	  ps.setProperty("db-host", wp.getWorkspaceDbHost());
      if ( wp.getWorkspaceDbPort() != null)
    	  ps.setProperty("db-port", wp.getWorkspaceDbPort());
      if ( wp.getWorkspaceDbName() != null)
    	  ps.setProperty("db-database-name", wp.getWorkspaceDbName());
      if ( wp.getWorkspaceDbVendor() != null)
    	  ps.setProperty("db-vendor", wp.getWorkspaceDbVendor());
      if ( wp.getWorkspaceDbAppUserId() != null)
    	  ps.setProperty("db-app-userid", wp.getWorkspaceDbAppUserId());
      if ( wp.getWorkspaceDbAppPwd() != null)
    	  ps.setProperty("db-app-pwd", wp.getWorkspaceDbAppPwd());
      if ( wp.getWorkspaceWebHost() != null)
    	  ps.setProperty("webservice-host", wp.getWorkspaceWebHost());
      if ( wp.getWorkspaceWebPort() != null)
    	  ps.setProperty("webservice-port", wp.getWorkspaceWebPort());
      if ( wp.getWorkspaceWebContext() != null)
    	  ps.setProperty("webservice-context",wp.getWorkspaceWebContext());
      if ( wp.getWorkspaceWebUserId() != null)
    	  ps.setProperty("webservice-userid", wp.getWorkspaceWebUserId());
      if ( wp.getWorkspaceWebPwd() != null)
    	  ps.setProperty("webservice-pwd", wp.getWorkspaceWebPwd());
      if ( wp.getDoLookback() != null)
          ps.setProperty("do-lookback", wp.getDoLookback());
      if ( wp.getClosestFileDays() != null)
          ps.setProperty("lookback-days", wp.getClosestFileDays());
      if ( wp.getLookBackReturnsGroup() != null)
          ps.setProperty("lookback-returns-strategy", wp.getLookBackReturnsGroup());


    }
    return ps;
  }

  /**
   * returns top level strategy info
   * @param stream
   * @return
   * @throws IOException
   * @throws SAXException
   */
  public Properties getStrategyProperties(InputStream stream) throws IOException, SAXException {
	    // Same pattern as the workspace preview, but against the strategy schema, and only
	    // strategy-id is gathered.
	    URL schema = this.getClass().getResource("/xsd/strategy.xsd"); 
	    if ( schema == null ) throw new IOException("schema not found!");
	    reader.setProperty("http://apache.org/xml/properties/schema/external-schemaLocation","http://bravivex.com/portfolioprecision " + schema.toExternalForm() );
	    
	    Properties ps = new Properties();
	    StrategyPreview sp = new StrategyPreview(reader, logger, classLoader);
	    try {
	    	reader.parse(new InputSource(stream));
	    } catch (StrategyPreview.StrategyDone se) { 
	      if ( sp.getStrategyId() != null)
	    	  ps.setProperty("strategy-id", sp.getStrategyId());
	    }
	   return ps;
  }

  public void loadWorkspace(InputStream stream, ProcessingInfo pi, Properties params) throws IOException, SAXException {
    InputSource is = new InputSource(stream);
    loadWorkspace(is, pi, params);
  }
  public void loadWorkspace(InputStream stream, ProcessingInfo pi) throws IOException, SAXException {
    InputSource is = new InputSource(stream);
    loadWorkspace(is, pi, null);
  }
  
  public Workspace getWorkspace() {
    // Null until a load has built a handler.
    return wh==null? null:wh.getWorkspace();
  }

  public List<WorkspaceElement> getCreatedObjects() {
    // An empty list before any load, so callers can iterate without a null check.
    return wh==null?Collections.emptyList():wh.getCreatedObjects();
  }

  /**
   * parses the workspace and fills in the load stats of the given ProcessingInfo, if any.
   * @param is
   * @param pi
   * @param params
   * @throws IOException
   * @throws SAXException
   */
  @SuppressFBWarnings
  private void loadWorkspace(InputSource is, ProcessingInfo pi, Properties params) throws IOException, SAXException {

	  // The date is looked up only when none was set and the source has a system id. An
	  // InputSource built from a bare stream skips it and leaves no date-based parameter defaults.
	  if ( this.wsDate_ == null && is.getSystemId()!=null) {
		  // Opens the URL a second time for a preview parse, so the main parse below still reads
		  // the InputSource from the start. The stream is read with the platform default charset.
		  URL url = new URL(is.getSystemId());
		  InputStreamReader reader = new InputStreamReader(url.openStream());
		  try {
			  // The date is kept on the instance, so later loads on this reader reuse it instead
			  // of reading it again.
			  this.wsDate_ = Encode.getXmlDate(getWorkspaceProperties(reader).getProperty("date"));
		  } finally {
			  // Closed in finally so the second connection is released even when the preview parse
			  // or the date conversion throws.
			  reader.close();
		  }
	  }
	  
	  // A null params argument becomes an empty Properties so that updateParams and the handler
	  // always get an object to fill and read.
	  Properties localParams = params;
	  
	  if ( localParams == null ) localParams = new Properties();

	  /**
	   * try to set some defaults
	   */
	  updateParams(localParams, wsDate_);
	  
	  URL schema = this.getClass().getResource("/xsd/workspace.xsd"); 
	    if ( schema == null ) throw new IOException("schema not found!");
	    // Set again because the preview parse above may have run on the same reader with its own
	    // schema location.
	    reader.setProperty("http://apache.org/xml/properties/schema/external-schemaLocation","http://bravivex.com/portfolioprecision " + schema.toExternalForm() ); 
	  // The ProcessingInfo logger takes precedence over the target logger for messages from this
	  // load.
	  wh = new WorkspaceHandler(reader,pi==null?logger:pi.getLogger(), classLoader,wsDate_,wsName_,wsNumeraire_,referenceCountOn_);
	  wh.setScanFiles(scanFiles);
	  wh.setDroppedAssetFilename(droppedAssetFile_);
	  wh.setParameters(localParams);
	  wh.setReplacementProperties(getReplacementProperties(), replaceInsteadOfAppendProps_);
	  // The timer starts after the date preview, so the reported time covers the main parse and
	  // the post-processing steps but not the preview.
	  long start = System.currentTimeMillis();
	  reader.parse(is);
	  
	  /**
	   * after the workspace is "created", run the dynamic workspace element processors and process composites
	   */
	  wh.processDynamicWorkspaceElementProcessors();
	  // Composite processing runs only after the whole document has been parsed and the dynamic
	  // processors have run, marked as the final attempt.
	  wh.getCompositeProcessor().setFinalAttemptTrue().processComposites(wh,false);
	  
	  // A last delayed-data pass runs only if no final attempt was made during the parse, so it
	  // never runs twice.
	  if ( ! wh.getDelayedProcessor().isFinalAttempt() ) {
	    wh.getDelayedProcessor().setFinalAttemptTrue();
	    wh.getDelayedProcessor().processDelayedDataOrDAOs(wh);
	  }
	  
	  /**
	   * rebuild the combined classifications
	   */
	  wh.rebuildCombinedClassifications();
	  
      if ( logger.isDebugEnabled() ) logger.debug( "created objects=" + wh.getCreatedObjects().size());
	  // Milliseconds are divided by 1000d to give seconds, so 2500 ms becomes 2.5.
	  double time = (System.currentTimeMillis() - start) / 1000d;
	    if ( pi != null ) {
	      // Load stats are written only when a ProcessingInfo was passed in; the counts come from
	      // the handler of this load.
	      pi.setErrors(wh.getErrorCount());
	      pi.setWarnings(wh.getWarningCount());
	      pi.setProcessingTime(time);
	    }
  }
  
  /**
   * adds defaults to params
   * @param params
   * @param wsdate
   */
  private void updateParams(Properties params, Date wsdate) {
	  
	  // Without a workspace date no defaults are added, and values the caller already supplied are
	  // never overwritten.
	  if ( params == null || wsdate == null ) return;
	  Calendar c = Calendar.getInstance();
	  c.setTime(wsdate);
	  
	  if ( params.getProperty("yyyy") == null ) {
		  // yy is set only together with yyyy, so a caller who gives yyyy but no yy gets no yy.
		  // substring(2) keeps the last two digits of a four-digit year.
		  params.setProperty("yyyy", Integer.toString(c.get(Calendar.YEAR)));
		  params.setProperty("yy", Integer.toString(c.get(Calendar.YEAR)).substring(2));
	  }
	  if ( params.getProperty("mm") == null ) {
		  // Calendar months start at 0, so an index of 2 becomes "3" and is padded to "03". Days
		  // are padded the same way, so 7 becomes "07".
		  String mon = Integer.toString(c.get(Calendar.MONTH)+1);
		  if ( mon.length() == 1 ) mon = "0" + mon;
		  params.setProperty("mm", mon);
	  }
	  if ( params.getProperty("dd") == null ) {
		  String day = Integer.toString(c.get(Calendar.DAY_OF_MONTH));
		  if ( day.length() == 1 ) day = "0" + day;
		  params.setProperty("dd",day);
	  }
  }


  /**
   * <b>sets the absolute workspace date</b>
   * <br/>
   * @param wsDate
   */
  public void setWorkspaceDate(Date wsDate) {
    // Stores a copy, so later changes to the caller's Date have no effect; a null argument throws
    // NullPointerException. Setting it before a load skips the date preview.
    wsDate_ = new Date(wsDate.getTime());
  }
  
  public void setScanFiles(boolean scanFiles) {
	  this.scanFiles = Boolean.valueOf(scanFiles);
  }
  
  /**
   * <b>sets the workspace name</b>
   * <br/>
   * @param name
   */
  public void setWorkspaceName(String name) {
	  wsName_ = name;
  }
  
  /**
   * <b>sets the workspace numeraire</b>
   * <br/>
   * @param numeraire
   */
  public void setWorkspaceNumeraire(String numeraire) {
	  wsNumeraire_ = numeraire;
  }
  /**
   * reference counting off by default!!!
   * @param on
   */
  public void setReferenceCountOn(boolean on) {
    // Passed to the workspace handler constructor on the next load; it has no effect on a load
    // that has already run.
    this.referenceCountOn_ = on;
  }
  
  public XMLReader getXMLReader() {
    return this.reader;
  }
  
  public ClassLoader getClassLoader() {
    return this.classLoader;
  }



  public String getDroppedAssetFilename() {
    return this.droppedAssetFile_;
  }
  
  public void setDroppedAssetFilename(String dropAssetFile) {
    // Handed to the handler at the start of each later load; null is passed through as it is.
    this.droppedAssetFile_=dropAssetFile;
  }


  
}//end class
