package com.bravivex.portfolioprecision.io.xml;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

import org.apache.log4j.Logger;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;
import org.xml.sax.helpers.LocatorImpl;
import org.xml.sax.helpers.XMLReaderFactory;

/** Validates XML resources against the bundled XSD schemas and logs
 * the errors and warnings found.
 */
public class SchemaValidator extends DefaultHandler
{
  private int errors = 0;
  private int warnings = 0;
  private  Locator locator;
  private Logger targetLog;
  private int lastLine = 0;
  
  private XMLReader reader;
 
  public SchemaValidator() {
    this(null);
  }
  
  public SchemaValidator(Logger logger) {
    // Install a placeholder locator so the handler callbacks can read a line number even before
    // the parser supplies its own locator; a LocatorImpl reports 0.
    setDocumentLocator(new LocatorImpl());
    this.targetLog = logger == null ? Logger.getLogger(getClass()) : logger;
    try
    {
      // A failure to create the Xerces reader is only logged, so construction always completes.
      reader = XMLReaderFactory.createXMLReader("org.apache.xerces.parsers.SAXParser");
    } catch (SAXException e)
    {
      Logger.getLogger(getClass()).error(e);
    }
  }
  
  /** validates a workspace XML resource 
   * 
   * @param url the path to the file/resource
   */
  public void validateWorkspace(URL url) {    
    // The leading slash makes the schema path absolute on the class path.
    validate(url, SchemaValidator.class.getResource("/xsd/workspace.xsd"));
  }
  
  /** validate an asset data XML file
   * 
   * @param url the path to the file/resource
   */
  public void validateData(URL url) {    
    validate(url, SchemaValidator.class.getResource("/xsd/data.xsd"));
  }
  
  /** validate data mapping XML resource
   * 
   * @param url the path to the file/resource
   */
  public void validateMap(URL url) {    
    validate(url, SchemaValidator.class.getResource("/xsd/map.xsd"));
  }
  
  /** validate stand-alone group XML file
   * 
   * @param url the path to the file/resource
   */
  public void validateGroup(URL url) {    
    validate(url, SchemaValidator.class.getResource("/xsd/group.xsd"));
  }
  
  /** validate collection of groups XML file
   * 
   * @param url the path to the file/resource
   */
  public void validateMetagroup(URL url) {    
    validate(url, SchemaValidator.class.getResource("/xsd/metagroup.xsd"));
  }
  
  /** validate a selection set XML file
   * 
   * @param url the path to the file/resource
   */
  public void validateAssetset(URL url) {    
    validate(url, SchemaValidator.class.getResource("/xsd/set.xsd"));
  }
  
  /** validate a factor risk model XML file
   * 
   * @param url the path to the file/resource
   */
  public void validateFactorModel(URL url) {    
    validate(url, SchemaValidator.class.getResource("/xsd/factorModel.xsd"));
  }
  
  /** validate a dense risk model XML file
   * 
   * @param url the path to the file/resource
   */
  public void validateDenseModel(URL url) {    
    validate(url, SchemaValidator.class.getResource("/xsd/denseModel.xsd"));
  }
  
  /** validate a cost model XML file
   * 
   * @param url the path to the file/resource
   */
  public void validateCostModel(URL url) {    
    validate(url, SchemaValidator.class.getResource("/xsd/costmodel.xsd"));
  }

  /** validate a strategy XML file
   * 
   * @param url the path to the file/resource
   */
  public void validateStrategy(URL url) {    
    validate(url, SchemaValidator.class.getResource("/xsd/strategy.xsd"));
  }
  
  /** validate an account XML file
   * 
   * @param url the path to the file/resource
   */
  public void validateAccount(URL url) {    
    validate(url, SchemaValidator.class.getResource("/xsd/account.xsd"));
  }

  /** validate a GS shortfall transaction cost model XML file
   * 
   * @param url the path to the file/resource
   */
  public void validateGSTransactionCostModel(URL url) {    
    validate(url, SchemaValidator.class.getResource("/xsd/gsshortfallmodel.xsd"));
  }

  /** validate workspace XML file associated with a backtest
   * 
   * @param url the path to the file/resource
   */
  public void validateBactestWorkspace(URL url) {    
    validate(url, SchemaValidator.class.getResource("/xsd/backtestworkspace.xsd"));
  }

  /**
   * Handlers, features and the schema location are set again on every call because one reader is
   * shared by all validations. The error, warning and last-line counters are never reset, so they
   * accumulate across calls on the same instance.
   */
  protected void validate(InputStream is, URL schema) throws IOException, SAXException 
  {
    if(targetLog.isDebugEnabled()) {
      targetLog.debug(" --- starting validation ---");
    }
    reader.setContentHandler(this);
    reader.setErrorHandler(this);
    // do not resolve external entities from the validated document
    reader.setFeature("http://xml.org/sax/features/external-general-entities",false);
    reader.setFeature("http://xml.org/sax/features/external-parameter-entities",false);
    // Generic validation must be on for the Xerces schema feature on the next line to report
    // schema errors.
    reader.setFeature("http://xml.org/sax/features/validation",true);
    reader.setFeature("http://apache.org/xml/features/validation/schema",true);
    // The property takes whitespace-separated namespace/location pairs; documents in this
    // namespace are checked against the given schema.
    reader.setProperty(
    "http://apache.org/xml/properties/schema/external-schemaLocation",
    "http://bravivex.com/portfolioprecision"
    + " " +  schema.toExternalForm());
    // Parsing stops only if fatalError throws; ordinary errors and warnings are counted and
    // parsing continues.
    reader.parse(new InputSource(is));    
    if(targetLog.isDebugEnabled()) {
      targetLog.debug(" --- finished validation ---");
    }
  }
  
  /**
   * Opens the resource, validates it and logs a summary. IO and SAX failures are logged rather
   * than thrown, so the summary line is always written.
   */
  private void validate(URL data, URL schema)
  {
    if(targetLog.isDebugEnabled()) {
      targetLog.debug(" --- validating data: " + data.toExternalForm() + " schema: " + schema.toExternalForm() + " ---");
    }
    targetLog.info("validating data: " + data.toExternalForm() + " schema: " + schema.toExternalForm());
      long start = 0;
      double time = 0;
      try
      {
        start = System.currentTimeMillis();
        URLConnection conn = data.openConnection();
        validate(conn.getInputStream(), schema);
      } catch(IOException e) {
        Logger.getLogger(getClass()).error(e);
      }catch(SAXException e)
      {
        Logger.getLogger(getClass()).error(e);
      } finally {
        // Elapsed time is rounded to whole seconds, e.g. 1499 ms gives 1.0 and 1500 ms gives 2.0.
        // Math.round returns a long, which is stored as a double.
        time = Math.round((System.currentTimeMillis() - start)/1000.0);
      }
      targetLog.info("finished validating [time: " + time + " s, errors:" + getErrorCount() + " warnings: " + getWarningCount() + " lines: " + lastLine + "]");
  }
  
  @Override
  public void setDocumentLocator(Locator locator) {
    // The parser calls this with its real locator, which replaces the placeholder set in the
    // constructor.
    this.locator = locator;
  }
 
  public int getErrorCount() {
    return errors;
  }
  
  public int getWarningCount() {
    return warnings;
  }
  
  @Override
  public void warning(SAXParseException ex) {
    // Counted and logged but not thrown, so parsing continues.
    warnings++;
    targetLog.warn("WARNING, line " + locator.getLineNumber()
        + " :" + ex.getMessage());
  }
 
  @Override
  public void error(SAXParseException ex) {
    // Counted and logged but not thrown, so every error in the document is reported in one pass.
    errors++;
    targetLog.error("ERROR, line " + locator.getLineNumber()
       + " :" + ex.getMessage());
  }
 
  @Override
  public void fatalError(SAXParseException ex) throws SAXException {
    // Fatal errors are not added to the error count. Rethrowing aborts the parse, and the calling
    // validate method logs the exception.
    targetLog.error("FATAL ERROR, line " + locator.getLineNumber()
        + " :" + ex.getMessage());
    throw ex;
  }
 
  @Override
  public void startElement(String namespaceURI, String localName,
            String qName, Attributes atts) throws SAXException {
    if(targetLog.isDebugEnabled()) {
      targetLog.debug("start element: " + qName);
    }
  }
 
  
  @Override
  public void endElement(String namespaceURI,
              String localName, String qName)  throws SAXException {
    // Keeps the line of the last closed element for the summary. After a fatal error, this is the
    // last element closed before it.
    lastLine = locator.getLineNumber();
    if(targetLog.isDebugEnabled()) {
      targetLog.debug("start element: " + qName);
    }
  }
}
