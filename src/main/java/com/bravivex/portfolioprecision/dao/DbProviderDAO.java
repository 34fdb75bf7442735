package com.bravivex.portfolioprecision.dao;

import com.bravivex.portfolioprecision.Asset;
import com.bravivex.portfolioprecision.AssetMap;
import com.bravivex.portfolioprecision.AssetSet;
import com.bravivex.portfolioprecision.Group;
import com.bravivex.portfolioprecision.LeveledReferencedElement;
import com.bravivex.portfolioprecision.Metagroup;
import com.bravivex.portfolioprecision.ReferencedElement;
import com.bravivex.portfolioprecision.RiskModel;
import com.bravivex.portfolioprecision.Workspace;
import com.bravivex.portfolioprecision.WorkspaceElement;
import com.bravivex.portfolioprecision.io.dao.AbstractDAOProcessor;
import com.bravivex.portfolioprecision.io.dao.DAOParameters;
import com.bravivex.portfolioprecision.io.dao.DAOProcessingException;
import com.bravivex.portfolioprecision.io.dao.DAOPropertyType;
import com.bravivex.portfolioprecision.providers.DataProvider;
import com.bravivex.portfolioprecision.providers.ExternalReference;
import com.bravivex.utilities.io.AxiomaFilePaths;
import com.bravivex.utilities.io.InputStreamFactory;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.zip.ZipException;

import org.apache.log4j.Logger;

/**
 * This abstract class encapsulates the information that each of the DAO classes
 * that use the Axioma Portfolio Database need to know.
 *
 */
@SuppressFBWarnings
public abstract class DbProviderDAO extends AbstractDAOProcessor
    implements DataProvider
{
    /**
     * Loading this class boots the embedded Derby engine, and getConnection appends the boot
     * password to every connection string.
     */
    private static final String DRIVER = "org.apache.derby.jdbc.EmbeddedDriver";
    private static final String BOOTPASSWORD = "bootPassword=a";
    //characters appended to BOOTPASSWORD to form the database boot password.
    private static final int [] NOTFORYOU = "BOOT_PASSWORD_PLACEHOLDER".chars().toArray();
    private static final String SHUTDOWN = "shutdown=true";
    protected static final String TEMPDIR = System.getProperty("java.io.tmpdir");
    protected static final String ERRORFILE = "derbyLog";
    
    //class names for the different Db processors.
    public static final String DBCOMPOSITE = "DbComposite";
    public static final String DBMETA = "DbMeta";
    public static final String DBMASTER = "DbMaster";
    public static final String DBMODELPREFIX = "DbModel";
    public static final String DBASSETPREFIX = "DbAsset";
    public static final String DBCOMPOSITEPREFIX = "DbComposite";
    public static final String DBINDEXPREFIX = "DbIndex";
    public static final String DBCLASSIFICATIONPREFIX = "DbClassification";
    public static final String DBGOLDMANSACHSPREFIX = "DbShortfall";
    
    //the standard table names of the Axioma Portfolio Database. 
    protected static final String MASTER_TABLE = "MASTER";
    protected static final String REGION_TABLE = "REGION";
    protected static final String MODEL_TABLE = "MODEL";
    protected static final String FACTOR_TYPE_TABLE = "FACTOR_TYPE";
    protected static final String FACTOR_TABLE = "FACTOR";
    protected static final String COVARIANCE_TABLE = "COVARIANCE";
    protected static final String EXPOSURE_TABLE = "EXPOSURE";
    protected static final String CHARACTERISTIC_TABLE = "CHARACTERISTIC";
    protected static final String ASSET_TABLE = "ASSET";
    protected static final String INDEX_TABLE = "INDEX";
    protected static final String INDEX_EXPOSURE_TABLE = "INDEX_EXPOSURE";
    protected static final String CLASSIFICATION_TABLE = "CLASSIFICATION";
    protected static final String CLASSIFICATION_HIERARCHY_TABLE = "CLASSIFICATION_HIERARCHY";
    protected static final String ASSET_CLASSIFICATION_TABLE = "ASSET_CLASSIFICATION";
    protected static final String GS_SHORTFALL_TABLE = "SHORTFALL";
    
    /**Names of various properties used by the Axioma Database DAOs.*/
    public static final String DB_META = "dbmeta";
    public static final String DB_COMPOSITE = "dbcomposite";
    public static final String PERIOD_DATE = "period-date";
    
    /**Maps objects and Connections to make sure than no Connections to a 
     * given Object leak.*/
    private static HashMap<String, ArrayList<Connection>> conString2Connections_ = new HashMap<String, ArrayList<Connection>>();
    private static HashMap<Connection, String> con2conString_ = new HashMap<Connection, String>();

    protected Workspace ws_;            
    protected Date      date_;
    protected String    dateStr_;
    protected boolean   editable_         = false;
    protected DAOReference daoRef_        = null;
    protected Properties   props_         = null;   // current props - params substituted
    protected Properties   unsubstitutedprops_ = null;  // same as props_ but unsubstituted
    private ConnectionManager conManager_ = null;
    
    /**Set showing which 
     * WorkspaceObjects have been created during the life
     * of this DAO.  This will also hold WorkspaceObjects
     * that were created by .dbComposite DAOs that are not
     * returned in the normal way so that they can be saved
     * and deleted (recursively).*/
    protected List<WorkspaceElement> createdElements_;
    //a list of created secondary data elements, such as Factor Returns, Factor Covariance, Specific Variance, etc.
    protected List<WorkspaceElement> additionalCreatedElements_ = new ArrayList<WorkspaceElement>();

    //True if all of the static information has been loaded from the derby database,
    //and is ready to be used.
    private boolean loaded_ = false;
    
    //The default date format used by this dao to create a period-date property from a 
    //transaction date
    protected static String DEFAULT_DATE_FORMAT = "yyyyMMdd";
    //The default charset encoding that we use for creating the input stream for zip files
    static String CHAR_ENCODING = "UTF8";

    /**
     * The Derby system properties are set before the driver class is loaded so the embedded engine
     * sees them when it boots. A missing driver is only logged, and any later
     * DriverManager.getConnection then fails with an SQLException.
     */
    static
    {
        String file_sep = System.getProperty("file.separator");

        // if the directory containing database error logs does not exist, create it
        String axiomaLogsDir = AxiomaFilePaths.getAxiomaPortfolioLogsDirStr();
        File file = new File(axiomaLogsDir);
        if (! file.exists()) file.mkdirs();
        
        Properties sysProps = System.getProperties();
        sysProps.setProperty("derby.storage.tempDirectory", TEMPDIR );
        
        // set database error log file
        sysProps.setProperty("derby.stream.error.file", 
        					 axiomaLogsDir + file_sep + ERRORFILE);
        try
        {
        	Class.forName(DRIVER);
        }
        catch (ClassNotFoundException e)
        {
        	Logger.getLogger(DbProviderDAO.class).error(e);
        }
    }
    
    /**Running thread to reclaim connections that haven't been used in a while.
     *
     */
    class ConnectionManager extends Thread
    {   
        private static final long delayTime_ = 60*1000L;       // one minute
        private static final long staleTime_ = 5*60*1000L;     // 5  minutes
        private volatile long accessTimestamp_  = 0L;
        boolean end_ = false;

        public void run() 
        {
            while (!end_) 
            {
                try 
                {
                    sleep(delayTime_);

                    // see if we are stale
                    if (System.currentTimeMillis() - staleTime_ > accessTimestamp_ &&
                        false == inUse.get()) 
                    {
                        // Pushes the stamp to Long.MAX_VALUE so the stale test cannot fire again
                        // until startConnectionManager or updateConnectionManager refreshes it.
                        accessTimestamp_ = Long.MAX_VALUE;
                        closeDBConnections();                        	
                    }
                } // end try
                catch (InterruptedException e) {}
            } // end while loop
        } // end run
    } // end ConnectionManager
    
    /**
     * Subclasses set this while a connection is in active use, so the manager thread skips closing
     * connections until it is cleared.
     */
    protected AtomicBoolean inUse = new AtomicBoolean(false);

    

    DbProviderDAO(Map<String, DAOPropertyType> propTypes, Map<String, String> reqProps, Map<String, String> resProps, Map<String, String> optProps)
    {
        this(propTypes, reqProps, resProps, optProps, new HashSet<String>());
    }
    
    DbProviderDAO(Map<String, DAOPropertyType> propTypes, Map<String, String> reqProps, Map<String, String> resProps, Map<String, String> optProps, Set<String> propDeps)
    {
        super(propTypes, reqProps, resProps, optProps, propDeps);
        super.resetErrorWarningCount();
        processParams_ = false;
        setTargetLogger( Logger.getLogger(DbProviderDAO.class));
    }
    
    /**DAOs that extend this method can perform rollbacks when the 
     * size of the Workspace is changed during processing.
     * 
     * A change in size implies one of the objects failed to process
     * and was rejected by the Workspace.  A rollback is attempted
     * to remove all possible references to the rejected object and
     * leave the Workspace in a consistent state.
     * 
     * @return True, all DbProviderDAOs perform rollbacks.
     */
    @Override
    public boolean supportsRollBack(){return true;}
    
    /**Remove all of the resources obtained by this DAO and destroy
     * the created objects that are not referenced.  This routine
     * will iterate over the list of created objects and attempt to 
     * remove it's resources and remove the object from the Workspace
     * if it's reference count is zero. <br>
     * <br>
     * {@inheritDoc}
     */
    @Override
    public void rollBack()
    {
        //enable editing of the Workspace so we can perform the rollback.
        this.editable_ = true;
        
        try
        {
            while (this.createdElements_.size() > 0)
            {
                //if we have not removed any objects during a pass over 
                //the set of created elements then this rollback failed.
                int startSize = this.createdElements_.size();
                // Destroyed elements are collected and removed after the for loop. Removing inside
                // the for-each would throw ConcurrentModificationException.
                ArrayList<WorkspaceElement> destroyedElements = new ArrayList<WorkspaceElement>();
                
                for(WorkspaceElement obj : this.createdElements_)
                {
                    //only allow the destruction of unreferenced
                    //ReferencedElements.  We can still remove
                    //things like AssetMaps and RiskModels that
                    //are just holding data structures.
                    if(obj instanceof ReferencedElement && (((ReferencedElement) obj).isReferenced()))
                        continue;
                    
                    //destroy and remove the WSOs that are valid for destruction.
                    if(obj instanceof AssetMap)
                    {
                        final AssetMap map = (AssetMap) obj;
                        map.destroy();
                        destroyedElements.add(map);
                    }
                    else if(obj instanceof RiskModel)
                    {
                        final RiskModel rm = (RiskModel) obj;
                        rm.destroy();
                        destroyedElements.add(rm);
                    }
                    else if(obj instanceof Group)
                    {
                        final Group group = (Group) obj;
                        group.destroy();
                        destroyedElements.add(group);
                    }
                    else if(obj instanceof Metagroup)
                    {
                        final Metagroup mg = (Metagroup) obj;
                        mg.destroy();
                        destroyedElements.add(mg);
                    }
                    else if(obj instanceof AssetSet)
                    {
                    	final AssetSet set = (AssetSet) obj;
                        set.destroy();
                        destroyedElements.add(set);                    	
                    }
                }
                
                //remove the destroyed elements from the list of created elements
                this.createdElements_.removeAll(destroyedElements);
                //if no elements were removed during this pass the rollback
                //has failed, so return with a warning.
                final int endSize = this.createdElements_.size();
                if(endSize == startSize)
                {                 
                    this.handleWarning("Rollback: Could not destroy all of the created elements");
                    return;
                }
            }
        }
        catch(Exception ex)
        {
            try
            {
                this.handleFatalError(ex.getMessage());
            }
            catch (DAOProcessingException ex2)
            {
                throw new RuntimeException(ex2.getMessage(), ex);
            }
        }
        finally
        {
            //disable editing so the calling DAO can't use our rolled back
            //portfolio.
            this.editable_ = false;
        }
    }
    
    /**
     * Needs props_ set. When period-date is absent, it also needs date_ set, because date_ is
     * formatted into dateStr_.
     */
    private void initDateStr()
    {
        //if the period-date is specified as a property then
        //it will override the transaction date.
        final String periodDate = this.props_.getProperty(DbProviderDAO.PERIOD_DATE);
        if(periodDate != null)
        {
            //verify that the period-date is a valid 8 digit date.
            if(periodDate.trim().length() != 8)
            {
            	try
                {
                    this.handleInvalidPropertyValue(DbProviderDAO.PERIOD_DATE, periodDate);
                }
                catch (DAOProcessingException ex)
                {
                    throw new RuntimeException(ex.getMessage());
                }
            }
            else
            {
                //set the date and date strings to the period date.
                this.dateStr_ = periodDate;

                try
                {
                    this.date_ = DAOPropertyType.DEFAULT_DATE_FORMAT.parse(this.dateStr_);
                }
                catch (ParseException e)
                {
                   throw new RuntimeException("Error processing date from the Period Date property");
                }
            }
        }
        else
        {
            //use the transaction date to set the date and date string
            //of this DAO.
            this.dateStr_ = DAOPropertyType.DEFAULT_DATE_FORMAT.format(this.date_);
        }
    }
    
    /**Check if this WS Asset exists in the DB.<br>
     * <br>
     * {@inheritDoc}
     */
    @Override
    public boolean assetAdded(Asset asset)
    {
        // Delegates with a one-element set. Returns true exactly when assetsAdded returns an empty
        // collection for it.
        return this.assetsAdded(Collections.singleton(asset)).isEmpty();
    }
    
    /**Return true if the input <code>editable_</code> value is set to true
     * @return true if this DataProvider can edit it's own data.
     */
    @Override
    public boolean isDataElementsEditable() {return this.editable_;}
    @Override
    public ExternalReference getExternalReference()
    {
        return this.daoRef_;
    }
    
    @Override
    public void setProperties(Properties props)
        throws DAOProcessingException
    {
        super.validateProperties(props);
        // Both fields get the same reference. loadProvider later reassigns props_ to the
        // substituted properties, while unsubstitutedprops_ keeps what was passed here.
        props_ = props;
        unsubstitutedprops_ = props;
        
        //keep track of this DAOs external reference.
        if(this.daoRef_ != null)
            this.daoRef_.setReferenceProperties(this.props_);

    } // setProperties    
    @Override
    public void unloadProvider()
    {
        this.ws_ = null;
        this.date_ = null;
        this.dateStr_ = null;
        this.daoRef_ = null;
        this.props_ = null;
        this.createdElements_ = null;
        
        //Make sure to stop the connection manager thread.
        stopConnectionManager();
        this.conManager_ = null;
        this.loaded_ = false;
    }
    
    /** This method returns a list of the WorkspaceElements created by this
     * class.  This information is needed by the .dbComposite DAOs to 
     * determine when objects are created by other DAOs
     * and can be sure that those objects aren't overwritten
     * by this DAO.
     * @return A list of all of the WorkspaceElements that have been
     * created by this DAO.
     */
    @Override
    public List<WorkspaceElement> getCreatedObjects()
    {
        // Returns a copy so callers cannot change this DAO's list. Returns an empty list after
        // unloadProvider has nulled it.
        return (this.createdElements_ != null) ? (new ArrayList<WorkspaceElement>(this.createdElements_)) : (new ArrayList<WorkspaceElement>());
    }

    //provide a list of created secondary data elements, such as Factor Returns, Factor Covariance, Specific Variance, etc.
    @Override
    public Collection<WorkspaceElement> getAdditionalCreatedDataElements()
    {
        return (this.additionalCreatedElements_ != null) ? (new ArrayList<WorkspaceElement>(this.additionalCreatedElements_)) : (new ArrayList<WorkspaceElement>());
    }

    //clear the list of created secondary data elements.
    @Override
    public void clearAdditionalCreatedDataElements()
    {
        additionalCreatedElements_.clear();

	}

    /**
     * Instance lock only; this does not guard the static connection maps. It starts at most one
     * manager per DAO and refreshes the idle stamp on every call.
     */
    protected synchronized void startConnectionManager()
    {
        // start connection manager thread which runs until all 
        // database processors are closed.
        if (conManager_ == null) 
        {
            conManager_ = new ConnectionManager();
            conManager_.start();
        }
    
        conManager_.accessTimestamp_ = System.currentTimeMillis();
    }
    
    /** Stop the connection manager thread and close any open connections.
     */
    protected synchronized void stopConnectionManager()
    {
        if (conManager_ != null) 
        {
            conManager_.end_ = true;
            conManager_.interrupt();
            conManager_ = null;
        }
        
    	closeDBConnections();
    }
    
    protected synchronized void updateConnectionManager()
    {
        if (this.conManager_ != null) 
            conManager_.accessTimestamp_ = System.currentTimeMillis();
    }
    
    /**
     * getMetaData serves as a cheap liveness probe. On failure the connection is untracked and
     * closed without shutting down the database.
     */
    protected boolean validConnection(Connection conn)
    {
        // sometimes the connection is corrupted e.g.
        // when another process changes the database 
        // document thus invalidating this connection
        try
        {  
            conn.getMetaData();
            return true;
        }
        catch (Exception e)
        {
            try
            {  
            	returnConnection(conn, false);
            }
            catch (SQLException e1)
            {
            	ws_.getLogger().warn(e1);
            }
            return false;
        }
    }

    /**
     * Called by the manager thread when idle and by stopConnectionManager; subclasses that hold
     * connections override it.
     */
    protected void closeDBConnections()
    {
        // default implementation does nothing
    }
 
    @Override
    public boolean isDataElementValuesEditable() {return true;}
    @Override
    public boolean isDiffEnabled() {return !this.editable_;}
 
    /**
     * Runs once until unloadProvider resets loaded_. loaded_ is set only after initialize succeeds,
     * so an exception leaves the provider loadable again.
     */
    @Override
    final public void loadProvider(Workspace ws)
    {
        if(this.loaded_)
            return;
        
        //keep a copy of the DAO reference and properties.
        this.daoRef_ = new DAOReference(this.props_, this.getClass().getName(), true);
        
        //If the parameter properties have been set then substitute them into
        //the properties; otherwise the properties are used as is.
        if(this.params_ != null)
            this.props_ = DAOParameters.getSubstitutedProperties(this.props_, this.params_);
        
        //set the local transaction date and date string from the ws. 
        this.ws_ = ws;
        // date_ must be set before initDateStr, which formats it when no period-date is given.
        this.date_ = this.ws_.getDate();
        initDateStr();
        
        this.initialize();
        this.loaded_ = true;
    }
    
    /**
     * Shuts the database down only when no tracked connection for it remains. Derby signals a
     * successful shutdown by throwing an SQLException, so done becomes true only in the catch. An
     * unknown conString, or one with open connections, returns false.
     */
    public static synchronized boolean closeDatabase(String conString)
    {
        ArrayList<Connection> al = conString2Connections_.get(conString);
        boolean done = false;
        if (al != null && al.size() == 0) 
        {
            conString2Connections_.remove(conString);
            try 
            {
    	        DriverManager.getConnection(conString + ";" + SHUTDOWN);
            }
            catch (Exception e) 
            { 
                done = true;
            }
        }
        return done;
    }
    
    protected static synchronized void removeDatabase(String conString)
    {
        ArrayList<Connection> al = conString2Connections_.get(conString);
        if (al != null && al.size() == 0) 
           conString2Connections_.remove(conString);
    }
   
    /**
     * Example: ("/d/x.jar", "db") gives "jdbc:derby:jar:(/d/x.jar)db". Both getConnection and
     * connectionFileExists extract the path between the parentheses.
     */
    public static String getConnectionString(String jarPath, String dbName)
    {
        final StringBuffer sb = new StringBuffer("jdbc:derby:jar:(");
        sb.append(jarPath).append(")").append(dbName);
        return sb.toString();
    }

    protected static synchronized Connection getConnection(String conString)
            throws SQLException 
    {
    	//make sure that we can report who provided the bad conString.
        final boolean connectionFileExists = connectionFileExists(conString);
        // The existence check comes first so a missing jar is reported by its file name rather
        // than by a Derby error.
        if(!connectionFileExists)
        {
            //This logic assumes that the database is specified as a filepath 
        	//surrounded by '(' and ')'.
        	final String filename = conString.substring(conString.indexOf('(') + 1, conString.indexOf(')'));
            throw new SQLException("The file "+filename+" does not exist");
        }
        
        // create the standard embedded password which prevents the 
    	// ability to retrieve the database tables 
    	//Note::this method needs to be synchronized
    	final StringBuilder myPassword = new StringBuilder(BOOTPASSWORD);
    	for(int i : NOTFORYOU)
    	    myPassword.append((char)i);
        Connection con =
    		DriverManager.getConnection(conString + ";" + myPassword.toString());
        addConnection(conString, con);
        return con;
    }

    protected synchronized static void addConnection(String conString,
                                                     Connection con) 
    {
        ArrayList<Connection> al = getConnectionList(conString);
        al.add(con);
        con2conString_.put(con,conString);
    }

    private static synchronized boolean connectionFileExists(String conString)
    {
        //if we don't have a valid conString return that the file doesn't exist.
        if(conString == null)
            return false;
        
        // extract the connection file name from the connection string
        final int firstIndex = conString.indexOf("(") + 1;
        final int secondIndex = conString.indexOf(")");
        final String connectionFileName = conString.substring(firstIndex, secondIndex);

        final File connectionFile = new File(connectionFileName);

        //ask the file object if the file exists.
        final boolean fileExists = connectionFile.exists();
        return(fileExists);
    }
    
    /**
     * Not synchronized itself; only call it from static synchronized methods that already hold the
     * class lock. Creates and stores an empty list on first use.
     */
    private static ArrayList<Connection> getConnectionList(String conString)
    {
    	//Note::this method needs to be synchronized
        ArrayList<Connection> al = conString2Connections_.get(conString);
        if (al == null) 
        {
            al = new ArrayList<Connection>();
            conString2Connections_.put(conString, al);
        }
        return(al);
    } 

    public static synchronized void returnConnection(Connection con)
            throws SQLException 
    {
        returnConnection(con,true);
    }

    /**
     * A connection that is not tracked is neither closed nor touched. With finalize true, the
     * database is shut down once its last tracked connection is returned.
     */
    private static synchronized void returnConnection(Connection con, 
                                                      boolean finalize)
            throws SQLException 
    {
        String conString = con2conString_.get(con);
        if (conString != null) 
        {
            ArrayList<Connection> al = getConnectionList(conString);
            al.remove(con);
            con2conString_.remove(con);
            con.close();
            if (finalize) closeDatabase(conString);
        }
    }
   
    /**
     * This removes the connecion from the global conString2Connections_
     * collection. This should be used when forcing the closure of all
     * the connections to a specific database.
     */
    protected static synchronized String removeConnection(Connection con) 
    		throws SQLException 
    {
        String conString = con2conString_.get(con);
        if (conString != null) 
        {
            ArrayList<Connection> al = getConnectionList(conString);
            al.remove(con);
            con2conString_.remove(con);
        }
        return conString;
    }

    /**
     * Throws IllegalArgumentException if dateStr does not match dateformat. Creates params_ when
     * absent so date parameters can be appended.
     */
    void updateParamProperties(String dateStr, String dateformat)
    {
        if (params_ == null) params_ = new Properties();
        SimpleDateFormat sf = new SimpleDateFormat(dateformat);
        Date periodDate;
        try
        {
            periodDate = sf.parse(dateStr);
        }
        catch (ParseException e)
        {
            throw new IllegalArgumentException("Invalid next period date");
        }
        params_ = DAOParameters.appendDateParameters(periodDate, params_);
    }
    
    /**
     * Reformats a date string into yyyyMMdd. For example, with dateFormat "MM/dd/yyyy" the result
     * has year, month and day in that order. A mismatch is rethrown as a RuntimeException.
     */
    static String getDateStringInDefaultDateFormat(String dateStr, 
                                                          String dateFormat)
    {
        final SimpleDateFormat sdf = new SimpleDateFormat(dateFormat);
        try
        {
            final Date d = sdf.parse(dateStr);
            final SimpleDateFormat sdf2 = new SimpleDateFormat(DEFAULT_DATE_FORMAT);
            dateStr = sdf2.format(d);
            return dateStr;
        }
        catch (ParseException ex)
        {
            throw new RuntimeException(ex.getMessage(), ex);
        }
        
    }
    
    /**Appends the .dbcomposite to the properties if it
     * is not already there.  This is called from the 
     * *.dbComposite DAOs so that they can match up 
     * *.date files.
     * @param classname The classname of the DAO that these
     *        properties are going to.
     * @param properties The properties to check for the .dbcomposite.
     * @return Properties that contain the .dbcomposite.
     */
    public static Properties appendDbCompositeProperty(String classname, 
                                                       Properties properties)
    {
        // Modifies and returns the same Properties object it was given. Class names other than the
        // three checked are returned unchanged.
        if(classname.equals(DbMasterProviderDAO.class.getName()))
        {
            if(properties.get(DbProviderDAO.DB_COMPOSITE) == null)
            {
               getCompositeProperty(properties, "dbmaster", DBMASTER);
            }
        }
        else if(classname.equals(DbAssetProviderDAO.class.getName()) ||
                classname.equals(DbAssetCumRtnDAO.class.getName()))
        {
            if(properties.get(DbProviderDAO.DB_COMPOSITE) == null)
                getCompositeProperty(properties, "dbasset", DBASSETPREFIX);
        }
        return properties;
    }
    
    /**
     * The named property must be set, or replace throws NullPointerException. Every occurrence of
     * source is replaced; for example, "x/DbAsset-US.jar" becomes "x/DbComposite-US.jar".
     */
    private static void getCompositeProperty(Properties props, String propname,
                                     String source)
    {
        String path = props.getProperty(propname);
        path = path.replace(source, DBCOMPOSITE);
        props.put(DbProviderDAO.DB_COMPOSITE, path);
    }
    
    protected static class DbVersion
    {
    	final int    MAJOR;
    	final int    MINOR;
    	
		public DbVersion(int major, int minor)
		{
	        MAJOR = major;
	        MINOR = minor;
        }
	}
	
    /**
     * Reads the "version" zip entry as two big-endian ints, major then minor. If the factory
     * returns null, the result is 1.0.
     */
    protected static DbVersion getDbVersion(String dbFileName)
        throws IOException
	{
    	int    major = 1;
    	int    minor = 0;	
    	final InputStream versionFile = 
    			InputStreamFactory.createZipFileStream(dbFileName, "version");
        if (versionFile != null) 
        {
            final DataInputStream is = new DataInputStream(versionFile);
            try
            {
                major = is.readInt();
                minor = is.readInt();
            }
            finally
            {
                is.close();
                versionFile.close();
            }
        }
        return (new DbVersion(major, minor));
	}
	
    /**
     * Finds the version number in the specified database file.
     * We assume that the version number was the major-version number,
     * minor-version number values in the version file contained in the
     * specified database file.
     * If the version file cannot be accessed, version 0.0 is returned.
     * 
     * @param dbFileName         the DB file to check.
     * @return the DbVersion containing the version numbers for this
     * database file.
     */
    protected DbVersion findDbVersionNumber(String dbFileName)
	{
        final boolean bDebug = isDebugEnabled();
        DbVersion dbVersion = null;

		// ZipException and FileNotFoundException are subclasses of IOException and must be caught
		// first. Those two are only logged at debug level and yield 0.0, while any other
		// IOException is fatal.
		try
		{
			// specify DB directory and appropriate database file below
        	dbVersion = getDbVersion(dbFileName);
            if(bDebug)
            {
                debug("dbVersion.MAJOR (for " + dbFileName + ")= " + dbVersion.MAJOR);
            	debug("dbVersion.MINOR (for " + dbFileName + ")= " + dbVersion.MINOR);
            }
		}
		catch(ZipException ze)
		{
		    debug("Problem connecting to \"Version\" file in " + dbFileName);
		}
		catch(FileNotFoundException fnfe)
		{
		    debug("Problem connecting to \"Version\" file in " + dbFileName);
		}
        catch (IOException ex)
        {
            try
            {
                handleFatalError("Error opening version file for jar file: "+dbFileName);
            }
            catch (DAOProcessingException ex2)
            {
                throw new RuntimeException(ex2.getMessage(), ex);
            }
		}

        if(dbVersion == null)
            dbVersion = new DbVersion(0, 0);
        
        return(dbVersion);
	}
    
    
    
    protected void initialize()
    {
        //Do nothing by default.
        //Implementing classes can add optional initialization functionality to this method.
    };
    
    /**
     * A name under a known root with no matching suffix keeps its level name and raises no
     * warning. An unknown root or a null root raises a warning.
     */
    protected void setClassificationLevelName(final String topLevelName, LeveledReferencedElement element) 
    {
        if (null != topLevelName)
        {
            final String mgName = element.toString();

            switch (topLevelName)
            {
                // 'AxiomaRiskModelClassification' and 'GICS' are root Metagroup names (topLevelName)
                // that share the same level suffixes
                case "AxiomaRiskModelClassification":
                // Suffixes are checked in order and none is a suffix of another in this group, so
                // at most one level applies.
                case "GICS":
                    if (mgName.endsWith("-S"))
                    {
                        element.setLevelName("Sectors");
                    }
                    else if (mgName.endsWith("-G"))
                    {
                        element.setLevelName("Industry Groups");
                    }
                    else if (mgName.endsWith("-I"))
                    {
                        element.setLevelName("Industries");
                    }
                    else if (mgName.endsWith("-B"))
                    {
                        element.setLevelName("Sub-Industries");
                    }
                    break;

                case "ICB":
                    if (mgName.endsWith("-Ind"))
                    {
                        element.setLevelName("Industries");
                    }
                    else if (mgName.endsWith("-Super"))
                    {
                        element.setLevelName("Supersectors");
                    }
                    else if (mgName.endsWith("-Sector"))
                    {
                        element.setLevelName("Sectors");
                    }
                    else if (mgName.endsWith("-Sub") || mgName.endsWith("-Sub(old)"))
                    {
                        element.setLevelName("Sub-Sectors");
                    }
                    else if (mgName.endsWith("-DJ"))
                    {
                        //"ICB - DJ"
                        element.setLevelName("Industries");
                    }
                    break;

                case "TSEC Industry Classification":
                    // The suffix includes the space before "S".
                    if (mgName.endsWith("- S"))
                    {
                        // names ending in '- S' are treated as 'Industries'
                        element.setLevelName("Industries");
                    }
                    else
                    {
                        // all other groups are treated as 'Sub-Industries'
                        element.setLevelName("Sub-Industries");
                    }
                    break;

                default:
                    this.handleWarning(String.format("Cannot set %s level name due to unknown top-level Metagroup", element.toString()));
            }
        }
        else
        {
            this.handleWarning(String.format("Cannot set %s level name due to unknown top-level Metagroup", element.toString()));
        }
    }
}
