/*
 * Collects one DAO element as SAX events arrive: PROPERTIES children go to a property sub-handler
 * that fills a fresh Properties object, RESOURCE text is buffered into named byte arrays, and
 * REBALANCING_DEFAULTS attributes are parsed into a defaults holder. At the closing DAO tag the
 * delayed processor decides whether the DAO runs now; if so, process() loads the class
 * reflectively, fills database connection properties from a .libra preferences file or from the
 * connection string, checks required properties, runs the processor on the workspace, applies
 * rebalancing defaults and logs dropped assets. The fields props, className and daop are shared
 * between endElement, process and processDAOCompositeAssets, which reassigns className and props
 * for each stored property set before calling process.
 */
package com.bravivex.portfolioprecision.io.xml;

import com.bravivex.portfolioprecision.Account;
import com.bravivex.portfolioprecision.Workspace;
import com.bravivex.portfolioprecision.dbdao.DataConnectionMode;
import com.bravivex.portfolioprecision.dbdao.DatabaseProviderDAO;
import com.bravivex.portfolioprecision.dbdao.util.DatabaseConnection;
import com.bravivex.portfolioprecision.io.DroppedAssetInfo;
import com.bravivex.portfolioprecision.io.DroppedAssetsLog;
import com.bravivex.portfolioprecision.io.ProcessingInfo;
import com.bravivex.portfolioprecision.io.dao.DAOProcessingException;
import com.bravivex.portfolioprecision.io.dao.DAOProcessor;
import com.bravivex.portfolioprecision.io.dao.InLineDAOProcessor;
import com.bravivex.utilities.encryption.DigestUtil;
import com.bravivex.utilities.io.AxiomaFilePaths;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.SortedSet;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.filefilter.WildcardFileFilter;
import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Level;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

/**
 * Process DAO elements for processing both 'regular' and compositeAsset DAOs
 */
class DAOHandler extends WorkspaceElementHandler 
{
    /**
     * Properties of the DAO being parsed or processed; replaced at each PROPERTIES start and, in
     * processDAOCompositeAssets, for each stored set, so process() reads whichever set was
     * assigned last.
     */
    private Properties props;
    /**
     * Closing tag name that ends this DAO; a DAO_ACCOUNT value also triggers composite processing
     * in endElement.
     */
    private String daoElement = null;
    private DAOPropertyHandler daoph = null;
    private String className;

    /**
     * Resource bodies keyed by the RESOURCE name attribute, encoded with the platform default
     * charset of the OutputStreamWriter; a repeated name overwrites the earlier body.
     */
    private Map<String, byte[]> resources = new HashMap<>();
    /**
     * Non-null only between a RESOURCE start and end tag; characters() uses it to decide whether
     * text is captured.
     */
    private String currentResourceName = null;
    private Writer writer = null;
    private ByteArrayOutputStream baos = null;
    private DAOProcessor daop = null;
    /**
     * Property sets grouped by DAO class name; processDAOCompositeAssets removes each set that
     * processes without an exception, so the sets left are the ones still to load.
     */
    private  HashMap<String, ArrayList<Properties>> caMap_ = new HashMap<>();
    private  RebalancingDefaultsHandler defaults = null;

    /**
     * Constructor
     */
    DAOHandler(BaseHandler wh, String daoE)  
    {
        super(wh);
        this.daoElement = daoE;
        // The sub-handler gets this handler as parent; it casts the parent back to DAOHandler to
        // read the class name when PROPERTIES closes.
        this.daoph = new DAOPropertyHandler(this);
    }

    /**
     * Set the class name of the DAO
     *
     * @param cn the required fully qualified class name
     * @exception IllegalArgumentException if the class name is null
     */
    void setClassName(String cn) throws IllegalArgumentException 
    {
        if(cn == null) 
        {
            throw new IllegalArgumentException("object-id property is required");
        }
        this.className = cn;
    }

    /**
     * Return the class name of the DAO
     *
     * @return the class name
     */
    String getClassName() 
    {
        return className;
    }

    /**
     * Start an Xml element
     */
    @SuppressFBWarnings
    public void startElement(String namespaceURI, String localName, String qName, Attributes atts)  throws  SAXException 
    {
        if(qName.equals("PROPERTIES")) 
        {
            // A new Properties per PROPERTIES element, and the content handler switches to daoph
            // so PROPERTY children reach it until it calls resetHandler at the closing PROPERTIES
            // tag.
            props = new Properties();
            daoph.setProperties(props);
            setContentHandler(daoph);
        } 
        else if(qName.equals("RESOURCE")) 
        {
            currentResourceName = atts.getValue("name");
            // The writer wraps a new buffer kept in baos so endElement can flush the writer and
            // take the bytes; text outside this element is never captured.
            writer = new OutputStreamWriter(baos=new ByteArrayOutputStream());
        } 
        else if(qName.equals("REBALANCING_DEFAULTS")) 
        {
            defaults = new RebalancingDefaultsHandler();
            // The parsed defaults are applied to an account only after the processor has run, in
            // processDefaults.
            defaults.parseElement(this, atts);
        }
    }

    /**
     * Handle character data
     */
    public void characters(char[] ch, int start, int length) throws SAXException 
    {
        // SAX may deliver one resource body in several chunks; each chunk is appended to the same
        // writer.
        if(currentResourceName != null) 
        {
            try 
            {
                writer.write(ch, start, length);
            } 
            catch(IOException e) 
            {
                handleFatalError(e.getMessage());
            }
        }
    }

    /**
     * Process a DAO in order.
     *<p>
     *Store DAO for later processing if it cannot be processed right away.
     *
     * @param namespaceURI Namespace URI of the element.
     * @param localName  non-prefixed name of the element.
     * @param qName the qualified name of the element.
     * @exception SAXException if unable to process DAO.
     */
    public void endElement(String namespaceURI, String localName, String qName) 	throws SAXException 
    {
        if(qName.equals(daoElement))  
        {
	        //Check if the DAO can be processed immediately.
        	try {
        		// The DAO runs here only when the delayed processor reports no delay is needed;
        		// otherwise it is left for later, and created objects are registered only for DAOs
        		// that ran.
        		if (!getDelayedProcessor().isDelayedProcessRequired(className, props, this, resources)) {
        			process();
        			addCreatedObjects(daop.getCreatedObjects()); 
        		}
        	} catch (SAXException ex) {
        		throw ex;		
        	}catch (RuntimeException ex) {
           		throw ex;
           	}

	        if(qName.equals("DAO_ACCOUNT"))  
	        {
	        	getCompositeProcessor().processComposites(this, false);
	        }

	        // Runs after this DAO so any DAOs or data already waiting get a chance to proceed
	        // before control returns to the parent handler.
	        getDelayedProcessor().processDelayedDataOrDAOs(this);
            super.resetHandler();
        } else if(qName.equals("RESOURCE")) 
        {
            try 
            {
                // OutputStreamWriter buffers encoded output, so without flushing the last
                // characters could be missing from the stored bytes.
                writer.flush();
                writer.close();
                writer = null;
                resources.put(currentResourceName, baos.toByteArray());
                // Clearing the name stops characters() from writing to the writer that was just
                // set to null.
                currentResourceName = null;
                baos = null;
            } 
            catch(IOException e) 
            {
                handleFatalError(e.getMessage());
            }
        }
    }

    void process() throws SAXException
    {
            // Cleared so the catch block can tell a failure to instantiate (daop still null) from
            // a failure during processing.
            daop = null;

            try
            {
                daop = instantiateDAOProcessor(className, getParentHandler().getClassLoader());

                // Inline processors receive the resource bytes gathered from RESOURCE elements.
                if(daop instanceof InLineDAOProcessor)
                {
                    ((InLineDAOProcessor)daop).setResources(resources);
                }

                if (daop instanceof DatabaseProviderDAO && ((DatabaseProviderDAO)daop).isWebServiceSupported()) {
                    // Extracting 7.5 and above database connection information
                    String connType = props.getProperty("data-connection-type");
                    Map<String, String> libraData = this.readLibraFile();

                    // Preferences are used only when no connection type is given but db-url is; if
                    // either URL is blank the comparison is skipped and the copies below still
                    // happen.
                    if (connType == null && props.getProperty("db-url") != null && libraData != null) {
                        String propDbUrl = props.getProperty("db-url");
                        String libraDbUrl = libraData.get("7x.database.url");
                        if (StringUtils.isNotBlank(libraDbUrl) && StringUtils.isNotBlank(propDbUrl)) {
                            boolean equals = StringUtils.equals(propDbUrl.trim(), libraDbUrl.trim());
                            if (!equals) { // Workaround to handle if db name contains special character such as ( : )
                                // For example a db-url of "srv:1521" becomes "srv\:1521", which
                                // matches the preferences value because readLibraFile keeps
                                // backslashes as written.
                                propDbUrl = propDbUrl.replace(":", "\\:").replace("=", "\\=");
                                equals = StringUtils.equals(propDbUrl.trim(), libraDbUrl.trim());
                            }
                            if (!equals) {
                                throw new DAOProcessingException(
                                        "For 7.5 and above database connections, we need the app user name and password. Please change the url (if applicable), app user name, \nand password in the Database Connectivity under Preferences.");
                            }
                        }
                        // Each copy fills only an absent property; a key missing from the
                        // preferences becomes an empty string, which later null checks, including
                        // validateProperties, treat as present.
                        setLegacyDatabaseProperty(libraData, "db-app-userid", "7x.database.app.userid");
                        setLegacyDatabaseProperty(libraData, "db-app-pwd", "7x.database.app.pwd");
                        setLegacyDatabaseProperty(libraData, "data-connection-type", "7x.connection.type");
                    }
                }

                // Runs after the preferences pass so credentials filled there count; with the
                // database connection type and all five credentials present, the parsed connection
                // supplies host, port, database name and vendor, each only when not already set.
                if (daop instanceof DatabaseProviderDAO && ((DatabaseProviderDAO)daop).isWebServiceSupported()) { // Set property from Connection string if defined
                    String connType = props.getProperty("data-connection-type");
                    if (StringUtils.equals(connType, DataConnectionMode.DATABASE_CONNECTION.getKey()) && props.getProperty("db-url") != null && props.getProperty("db-userid") != null  && props.getProperty("db-pwd") != null && props.getProperty("db-app-userid") != null && props.getProperty("db-app-pwd") != null) {
                        String propDbUrl = props.getProperty("db-url");
                        String propDbUser = props.getProperty("db-userid");
                        String propDbPwd = props.getProperty("db-pwd");
                        String propDbAppUser = props.getProperty("db-app-userid");
                        String propDbAppPwd = props.getProperty("db-app-pwd");
                        DatabaseConnection conn = new DatabaseConnection(propDbUrl, propDbUser, propDbPwd, propDbAppUser, propDbAppPwd);

                        setLegacyDatabaseProperty("db-host", conn.getHost());
                        setLegacyDatabaseProperty("db-port", conn.getPort());
                        setLegacyDatabaseProperty("db-database-name", conn.getDatabaseName());
                        setLegacyDatabaseProperty("db-vendor", conn.getVendor());
                    }
                }

                // Validation comes after both filling passes so values taken from preferences or
                // the connection string satisfy the requirement.
                validateProperties(daop);

                if(isDebug())
                {
                    // passwords are masked before logging
                    Properties loggedProps = new Properties();
                    for (String key : props.stringPropertyNames())
                    {
                        loggedProps.setProperty(key, key.endsWith("pwd") ? "****" : props.getProperty(key));
                    }
                    getClassLogger().debug("processing dao:" + loggedProps);
                }

                Workspace ws = getWorkspace();
                daop.setTargetLogger(getTargetLogger());
                // Created before the processor runs; its log message is read afterwards to find
                // dropped assets.
                ProcessingInfo pi = new ProcessingInfo(getTargetLogger());
                encryptDatabasePasswordIfRequired();
                // The processor gets a new Properties whose defaults are the handler parameters,
                // so values it sets there do not change the shared parameters.
                daop.process(props, ws, null, new Properties(getParameters()));

                // processDefaults does nothing when no account matches the account-id property.
                if(defaults!=null)
                {
                    processDefaults();
                }

                if (getLogger().isEnabledFor(Level.FATAL))
                {
                    String fileName = getDroppedAssetFilename();

                    if(fileName == null)
                    {
                        // Fallback location when no dropped-asset filename is configured, built
                        // from the APPDATA environment variable.
                        fileName = System.getenv("APPDATA") + System.getProperty("file.separator") + "ExampleVendor";
                    }

                    String logMessage = pi.getLogMessage();
                    int wsDroppedAssets = ws.getDroppedAssetsCount();
                    //If no dropped assets have been added to the log yet, new file creation is needed
                    boolean createNewFile = (wsDroppedAssets==0);

                    SortedSet<DroppedAssetInfo> daoDroppedAssets = DroppedAssetsLog.getMissingAssetLog(logMessage, null, null);

                    if(daoDroppedAssets!=null && daoDroppedAssets.size()>0)
                    {
                        // The returned count of written entries is added to the workspace total;
                        // e.g. a first DAO dropping 3 assets creates the file and sets the count
                        // to 3, a second dropping 2 appends and sets it to 5.
                        int droppedAssets = DroppedAssetsLog.writeDroppedAssetFile(daoDroppedAssets, fileName, createNewFile);
                        ws.setDroppedAssetsCount(wsDroppedAssets+droppedAssets);
                    }
                    pi.destroy();
                    int w = daop.getWarningCount();
                    int e = daop.getErrorCount();
                    getClassLogger().debug("errors: " + e + " warnings: " + w);
                }
            }catch(DAOProcessingException e) 
            {
                // A null daop means instantiateDAOProcessor failed, so there are no error or
                // warning counts to report.
                if(daop == null) 
                {
                    handleFatalError("error instantiating dao: " + e.getMessage());
                } 
                else
                {
                    handleFatalError("There was an error processing the DAO: "+e.getMessage()+"\n\nErrors: "+
                    		daop.getErrorCount()+" Warnings: "+daop.getWarningCount());
                }
            }catch(IOException e)  
            {
                handleFatalError("error processing dao: " + e.getMessage());
            } finally
            {
                // Counts are added even when processing threw, as long as the processor was
                // created.
                if(daop != null) 
                {
                    addWarnings(daop.getWarningCount());
                    addErrors(daop.getErrorCount());
                }
            }
        }

    /**
     * Properties already set win; only absent ones are copied from the preferences map, with a
     * missing key stored as "".
     */
    private void setLegacyDatabaseProperty(Map<String, String> libraData, String prop, String libraprop) {
        if (props.getProperty(prop) == null) {
            String val = libraData.get(libraprop);
            props.setProperty(prop, val != null ? val : "");
        }
    }
    /**
     * Same rule for values parsed from the connection string: existing properties win and null
     * becomes "".
     */
    private void setLegacyDatabaseProperty(String key, String value) {
        if (props.getProperty(key) == null) {
            props.setProperty(key, value != null ? value : "");
        }
    }

    /**
     * Only the two master provider classes qualify; db-pwd equal to the fixed literal is
     * scrambled, and webservice-pwd is checked only when db-pwd was not that literal.
     */
    private void encryptDatabasePasswordIfRequired() {
        if (className.equals("com.bravivex.portfolioprecision.dbdao.DatabaseMasterProviderDAO") ||
                className.equals("com.bravivex.portfolioprecision.dbdao.WebServiceMasterProviderDAO")) {
            if (props.getProperty("db-pwd") != null && props.getProperty("db-pwd").equals("<DEFAULT_PASSWORD>")) {
                props.setProperty("db-pwd", new DigestUtil().scrambleString("<DEFAULT_PASSWORD>"));
            } else if (props.getProperty("webservice-pwd") != null && props.getProperty("webservice-pwd").equals("<DEFAULT_PASSWORD>")) {
                props.setProperty("webservice-pwd", new DigestUtil().scrambleString("<DEFAULT_PASSWORD>"));
            }
        }
    }
    
    /**
     * A required property is excused when it is data-connection-type and unset, when it is present
     * even as "", when the type is database or unset and it starts with webservice- or db-app-, or
     * when the type is web services and it starts with db-. E.g. with web services, a missing
     * db-url passes but a missing webservice-url throws; the first failure aborts.
     */
    private void validateProperties(DAOProcessor daop) throws DAOProcessingException {
        String connType = props.getProperty("data-connection-type");

        for(String prop : daop.getRequiredProperties()) {
            if ((StringUtils.equals(prop, "data-connection-type") && connType == null) ||
                    props.getProperty(prop) != null ||
                    ((StringUtils.equals(connType, DataConnectionMode.DATABASE_CONNECTION.getKey()) || connType == null) &&
                            (prop.startsWith("webservice-") || prop.startsWith("db-app-"))) ||
                    (StringUtils.equals(connType, DataConnectionMode.WEB_SERVICES_CONNECTION.getKey()) && prop.startsWith("db-"))) {
                continue;
            }

            throw new DAOProcessingException("missing required property: " + prop);
        }
    }

    private void processDefaults()  
    {
        Account account = getWorkspace().getAccount(props.getProperty("account-id"));

        if(account !=null)  
        {
            // Each default is applied only when set, so unset ones leave the account unchanged;
            // prices go to the workspace default price group rather than the account.
            if(defaults.getAlphas()!=null) 
            {
                account.setAlphaGroup(defaults.getAlphas());
            }

            if(defaults.getBetas() !=null)  
            {
                account.setBetaGroup(defaults.getBetas());
            }

            if(defaults.getBenchmark()!=null)  
            {
                account.setBenchmark(defaults.getBenchmark());
            }

            if(defaults.getRoundLots()!=null)  
            {
                account.setRoundLotGroup(defaults.getRoundLots());
            }

            if(defaults.getRoundLotSize()!=null)  
            {
                account.setRoundLotSize(defaults.getRoundLotSize());
            }

            if(defaults.getPrices()!=null)  
            {
                account.getWorkspace().setDefaultPriceGroup(defaults.getPrices());
            }

            if(defaults.getCostModel()!=null)  
            {
                account.setTransactionCostModel(defaults.getCostModel());
            }

            if(defaults.getRiskModel()!=null)  
            {
                account.setRiskModel(defaults.getRiskModel());
            }
        }
    }

    static DAOProcessor instantiateDAOProcessor(String className, ClassLoader cl) throws DAOProcessingException 
    {
        DAOProcessor daop = null;

        try 
        {
            // Loaded without running static initialisers; they run when the constructor is invoked
            // below.
            Class<?> c = Class.forName(className, false, cl);

            if(!DAOProcessor.class.isAssignableFrom(c))
            {
                throw new DAOProcessingException("class is not a dao processor: " + className);
            }

            // Only direct subclasses of AbstractDataDAO use the public (XMLReader, ClassLoader)
            // constructor, called with a null reader; any other class, including a deeper
            // subclass, needs a public no-argument constructor.
            if(c.getSuperclass() == AbstractDataDAO.class) 
            {
                Constructor<?> constr = c.getConstructor(XMLReader.class,ClassLoader.class);
                daop = (DAOProcessor)constr.newInstance((XMLReader)null,cl);
            } 
            else 
            {
                Constructor<?> constr = c.getConstructor();
                daop = (DAOProcessor)constr.newInstance();
            }
        }
        catch (Exception e) 
        {
            // Any reflection failure, such as a missing class or constructor, is rethrown as
            // DAOProcessingException carrying only the original message.
            throw new DAOProcessingException(e.getMessage());
        }

        if(daop == null) 
        {
            throw new DAOProcessingException("unknown error for class: " + className);
        }

        return daop;
    }

    /**
     * This is a replacement to the way the (old) composite-asset elements were
     * parsed midway during the WS parsing.
     * This will be called from the WaitForData/master DAO framework ...
     *
     * @return true if all composites were able to process properly (all data was available)
     */
	public boolean processDAOCompositeAssets() 
	{
		// A failing set marks the result false but the loop still tries the remaining sets and
		// classes.
		boolean allLoaded = true;
		
		for (Map.Entry<String, ArrayList<Properties>> entry : caMap_.entrySet()) 
		{
			// Sets the shared className so process() instantiates this entry's class; after the
			// loop className and props hold the last values processed.
			setClassName(entry.getKey());
			ArrayList<Properties> caPropsList = entry.getValue();
			// Iterating a copy lets successful sets be removed from the stored list without
			// disturbing the loop.
			ArrayList<Properties> caPropsListCopy = new ArrayList<>(caPropsList);
			for (int i = 0; i < caPropsListCopy.size(); i++)
			{
				props = caPropsListCopy.get(i);
				try 
				{
					process();
					caPropsList.remove(props);
				}
				catch (Exception ex)
				{
					allLoaded = false;
				}
				addCreatedObjects(daop.getCreatedObjects()); 
			}
		}
		
		return allLoaded;
	}
       

	/**
     * Set the property modifications applied to the DAO properties.
     *
     * @param props propsFilters to set
	 * @param replaceInsteadOfAppend setting replace vs compound filters methodology
     */
	public void setPropertiesReplacements(Properties props, boolean replaceInsteadOfAppend) 
	{
		// Stored in the property sub-handler, which applies them as each PROPERTY element is read,
		// so they must be set before PROPERTIES is parsed.
		daoph.setPropertiesModifications(props, replaceInsteadOfAppend);
	}

	/**
     * Returns the property modifications applied to the DAO properties.
     *
     * @return propsFilters
     */
	public Properties getPropertiesReplacements() {
		return daoph.getPropertiesModifications();
	}
    
	/**
	 * Recursively collect the files matching the filter from a directory and its sub directories
	 * @param datFile the directory to search
	 * @param fileList the list the matching files are added to
	 * @param filter the wildcard file filter
	 */
	private void getLibraFile(File datFile, List<File> fileList, String filter) {
        // A null directory filter makes listFiles look only in datFile itself; the loop below does
        // the descent, so files in a directory are added before those in its subdirectories. A
        // filter without wildcards matches only a file named exactly ".libra".
        Collection<File> col = FileUtils.listFiles(datFile, new WildcardFileFilter(filter), null);
        if (col != null) {
        	fileList.addAll(col);
        }
        
        File[] listFile = (datFile.listFiles() != null) ? datFile.listFiles() : new File[0];
        if (listFile != null) {
			for (File f : listFile) {
				if (f.isDirectory()) {
					this.getLibraFile(f, fileList, filter);
				}
			}
		}
	}
	
    /**
     * Never returns null: any exception returns whatever entries were read so far, possibly none,
     * and process() then falls back to an empty map.
     */
    private Map<String, String> readLibraFile() {
        List<String> libraData = com.google.common.collect.Lists.newArrayList();
        Map<String, String> libraPreferences = com.google.common.collect.Maps.newLinkedHashMap();
        try {
            File appdir = AxiomaFilePaths.getAxiomaPortfolioDataDirFile();
            List<File> libraFile = Lists.newArrayList();
            this.getLibraFile(appdir, libraFile, ".libra");
            if (libraFile.size() > 0) {
                // Only the first match is read, which is a file at the top of the data directory
                // when one exists; readLines without a charset uses the platform default.
                libraData = FileUtils.readLines(libraFile.get(0));
                if (libraData != null) {
                    for (String line : libraData) {
                        if (line.contains("=")) {
                            // The line is split at the first unescaped '=', so "k=a=b" gives key "k"
                            // and value "a=b". Trailing '=' is kept, so "k=a=" gives "a="
                            // and "k=" gives "".
                            String[] tmp = line.split("(?<!\\\\)=", 2);

                            // With limit 2 the split yields at most two parts, so the join returns
                            // the value alone; the key is not trimmed, so "k =v" gives key "k ",
                            // and a later duplicate key overwrites an earlier one.
                            List<String> list = com.google.common.collect.Lists.newArrayList(tmp);
                            list.remove(0);
                            libraPreferences.put(tmp[0], StringUtils.join(list, '='));
                        }
                    }
                }
            }
            return libraPreferences;
        } catch (Exception ex) {
            return libraPreferences;
        }
    }
}
