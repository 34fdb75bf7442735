package com.bravivex.portfolioprecision.dao;

import com.bravivex.portfolioprecision.Group;
import com.bravivex.portfolioprecision.Metagroup;
import com.bravivex.portfolioprecision.Workspace;
import com.bravivex.portfolioprecision.WorkspaceElement;
import com.bravivex.portfolioprecision.io.ProcessingInfo;
import com.bravivex.portfolioprecision.io.dao.DAOMessages;
import com.bravivex.portfolioprecision.io.dao.DAOProcessingException;
import com.bravivex.portfolioprecision.io.dao.DAOPropertyType;
import com.bravivex.portfolioprecision.io.dao.InLineDAOProcessor;
import com.bravivex.portfolioprecision.providers.DataProvider;
import com.bravivex.utilities.io.InputStreamFactory;
import com.bravivex.utilities.txt.DelimitedLine;
import com.bravivex.utilities.txt.LineParser;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

public class WeightedClassificationDAO extends InLineDAOProcessor {
    
    /**
     * The classification-id property name.
     */
    public static final String PROP_REQ_CLASSIFICATION_ID = "classification-id";
    
    /**
     * The text document property name.
     */
    public static final String PROP_RES_URL = "url";
    
     /**
     * the delimiter property name.
     */
    public static final String PROP_REQ_DELIMITER = "delimiter";

    /**
     * the on-error property name.
     */
    public static final String PROP_OPT_ON_ERROR = "on-error";

    /**
     * The save reference property name.
     */
    public static final String PROP_OPT_SAVE_REFERENCE = "save-reference";

    /**
     * The editable property name.   If unspeicified, the default value is true.
     */
    public static final String PROP_OPT_EDITABLE = "editable";

    /**
     * Http authentication property name.  This is used to specify what type 
     * of authentication will be used for a secure connection. 
     */
    public static final String PROP_OPT_HTTP_AUTHENTICATION = "http-authentication";

    /**
     * Http user name property name.
     */
    public static final String PROP_OPT_HTTP_USER = "http-username";

    /**
     * Http password property name.
     */
    public static final String PROP_OPT_HTTP_PASSWORD = "http-password";

    /**
     * Http custom header name/ value pairs property name.
     */
    public static final String PROP_OPT_HTTP_HEADERS = "http-headers";

    /**
     * All properties including those required and optional and their types.
     */
    private static final Map<String, DAOPropertyType> propTypes = new HashMap<>();

    static {
        //Required properties
        propTypes.put(PROP_REQ_CLASSIFICATION_ID, DAOPropertyType.DefaultTypes.ANY_STRING);
        // The url is registered as a resource property rather than a required one. When it is
        // absent, the data is read from the inline resource.
        propTypes.put(PROP_RES_URL, DAOPropertyType.DefaultTypes.URL);
        propTypes.put(PROP_REQ_DELIMITER, DAOPropertyType.DefaultTypes.DELIMITER);

        // Optional properties follow.
        propTypes.put(PROP_OPT_ON_ERROR, DAOPropertyType.DefaultTypes.WARN_FATAL_ERROR_ACTION);
        propTypes.put(PROP_OPT_SAVE_REFERENCE, DAOPropertyType.DefaultTypes.TRUE_OR_FALSE);
        propTypes.put(PROP_OPT_EDITABLE, DAOPropertyType.DefaultTypes.TRUE_OR_FALSE);
        propTypes.put(PROP_OPT_HTTP_AUTHENTICATION, DAOPropertyType.DefaultTypes.HTTP_AUTH);
        propTypes.put(PROP_OPT_HTTP_USER, DAOPropertyType.DefaultTypes.ANY_STRING);
        propTypes.put(PROP_OPT_HTTP_PASSWORD, DAOPropertyType.DefaultTypes.HTTP_PWD);
        propTypes.put(PROP_OPT_HTTP_HEADERS, DAOPropertyType.DefaultTypes.ANY_STRING);
    }

    /**
     * This map contains all of the resource properties of this DAO.
     *
     * <p>
     * <table border='1' cellpadding='5'>
     * <tr><td align='center' bgcolor='DDDDDD'><b>Name</b></td><td align='center' bgcolor='DDDDDD'><b>Description</b></td></tr>
     * <tr><td align='left'>url</td><td align='left'>The classification URL to use.</td></tr>
     * </table>
     */
     static private final Map<String, String> propsRes;
    
    /**
     * This map contains all of the required properties of this DAO.
     *
     * <p>
     * <table border='1' cellpadding='5'>
     * <tr><td align='center' bgcolor='DDDDDD'><b>Name</b></td><td align='center' bgcolor='DDDDDD'><b>Description</b></td></tr>
     * <tr><td align='left'>classification-id</td><td align='left'>The classification identity for metagroups.</td></tr>
     * <tr><td align='left'>delimiter</td><td align='left'>The text delimiter (i.e. ',' for comma).</td></tr>
     * </table>
     */
    static private final Map<String, String> propsReq;

    /**
     * The optional properties of this DAO.
     *
     * <p>
     * <table border='1' cellpadding='5'>
     * <tr><td align='center' bgcolor='DDDDDD'><b>Name</b></td><td align='center' bgcolor='DDDDDD'><b>Description</b></td></tr>
     * <tr><td align='left'>on-error</td><td align='left'>How to handle errors (i.e. fatal, warn).</td></tr>
     * <tr><td align='left'>save-reference</td><td align='left'>Tell DAO whether to save reference i.e. properties.</td></tr>
     * <tr><td align='left'>editable</td><td align='left'>Tell DAO whether to make generated objects editable. Default is true</td></tr>
     * <tr><td align='left'>http-authentication</td><td align='left'>This is used to specify what type of authentication will be used for a secure connection.</td></tr>
     * <tr><td align='left'>http-username</td><td align='left'>HTTP user name used for secure connection.</td></tr>
     * <tr><td align='left'>http-password</td><td align='left'>HTTP password used for secure connection.</td></tr>
     * <tr><td align='left'>http-headers</td><td align='left'>HTTP custom headers.</td></tr>
     * </table>
     */
    static private final Map<String, String> propsOpt;

    static {
        // Insertion order is kept so the properties are listed in the order declared here.
        propsRes = new LinkedHashMap<>();
        propsRes.put(PROP_RES_URL, "Classification URL");

        propsReq = new LinkedHashMap<>();
        propsReq.put(PROP_REQ_CLASSIFICATION_ID, "Classification Id");
        propsReq.put(PROP_REQ_DELIMITER, "Text Delimiter");

        propsOpt = new LinkedHashMap<>();
        propsOpt.put(PROP_OPT_ON_ERROR, "Error Action");
        propsOpt.put(PROP_OPT_SAVE_REFERENCE, "Save Reference");
        propsOpt.put(PROP_OPT_EDITABLE, "Editable");
        propsOpt.put(PROP_OPT_HTTP_AUTHENTICATION, "Http Authentication Type");
        propsOpt.put(PROP_OPT_HTTP_USER, "Http User Name");
        propsOpt.put(PROP_OPT_HTTP_PASSWORD, "Http Password");
        propsOpt.put(PROP_OPT_HTTP_HEADERS, "Http Headers");
    }

    
    private final ClassificationAttributeHelper caHelper;
    private Workspace workspace_ = null;
    private List<WorkspaceElement> createdObjects = null;
    private Properties props_;
    private boolean editable_ = true;
    private InputStream is = null;
    private DAOReference daoRef_;
    private ProcessingInfo pi_;
    private SimpleDataProvider dataProvider_;
    private String resource;
    private String delimiter;
    private boolean daoPreProcessed_ = false;
    private boolean preProcessSuccess_ = true;
    private String classification_id;
    private Metagroup wgtdClassificationGroup;
    
    /**
     * Creates a new instance of this DAO.
     */
    public WeightedClassificationDAO() {
        super(propTypes, propsReq, propsRes, propsOpt);
        caHelper = new ClassificationAttributeHelper(workspace_);
    }
    
    /**
     * Indicates if this DAO supports rollback.  <code>true</code> is always
     * returned.
     *
     * @return Always <code>true</code>
     */
    public boolean supportsRollBack() {
        // rollBack can undo a parse by destroying the created metagroup and removing the data
        // provider.
        return true;
    }
    
    /**
     * Pre-processes the property definition for validation and opens the
     * resource. The parse is not performed until createDataElements() is
     * called.
     *
     * @param props The properties defining both the reference and the data rows.
     * @param ws The destination workspace for resultant objects.
     * @param pi Contains information about this operation to communicate back
     * to the caller.
     * @return <code>true</code> to indicate succesful validation and
     * <code>false</code> to indicate the data providers should not be
     * processed.
     */
    public boolean preProcess(Properties props, Workspace ws, ProcessingInfo pi) {
        props_ = props;
        workspace_ = ws;
        pi_ = pi;
        createDataElements(true);
        // Set only after the call, so the pre-process pass itself still reads the properties and
        // opens the resource.
        daoPreProcessed_ = true;
        // This is false if the resource could not be opened or was an invalid inline name, which
        // tells the caller not to process the data providers.
        return preProcessSuccess_;
    }
    
     /**
     * Creates the data reference and data provider for this DAO and adds the
     * data provider to the workspace.
     *
     * @param props The properties defining both the reference and the data rows.
     * @param ws The destination workspace for resultant objects.
     * @param pi Contains information about this operation to communicate back
     * to the caller.
     */
    public void process(Properties props, Workspace ws, ProcessingInfo pi) {
        // After preProcess, the properties and workspace it stored are kept and the arguments here
        // are ignored. The ProcessingInfo is always replaced.
        if (!daoPreProcessed_) {
            props_ = props;
            workspace_ = ws;
        }
        pi_ = pi;
        daoRef_ = new DAOReference(props_, getClass().getName(), false);
        if (daoPreProcessed_ && resource == null && is != null) {
            //Inline resources do not need to save property
            daoRef_.setInlineResource(true);
        }
        dataProvider_ = new SimpleDataProvider(this, daoRef_, editable_, false);
        workspace_.addDataProvider(dataProvider_);
    }
    
    /**
     * Parses the weighted classification file into a metagroup and creates
     * classification attributes from the top level metagroups.
     *
     * @return Will return a collection of the objects that were added.
     */
    public Collection<WorkspaceElement> createDataElements() {
        createDataElements(false);
        return getCreatedObjects();
    }
    
    /**
     * Parses the weighted classification file into a metagroup and creates
     * classification attributes from the top level metagroups.
     *
     * @param isPreProcess Indicates if it analyze the procsing or to parse the
     * data source for attribute. <code>true</code> indicates contents are being
     * preprocessed and not parsed.
     */
    public void createDataElements(boolean isPreProcess) {
        // Counts are reset on every call, so the ProcessingInfo totals cover only this pass.
        super.resetErrorWarningCount();
        if (pi_ != null) {
            setTargetLogger(pi_.getLogger());
        }
        try {
            //Start the processing timer
            long start = System.currentTimeMillis();
            
            // Properties are read and the resource opened only once. After preProcess has done
            // this, a later parse call reuses the fields and stream it set up.
            if (!daoPreProcessed_) {
                //Save whether the data elements to be read-only.  The elements
                //should not be writable at this point.   They may be communicated
                //to the client as such at the end of the parse operation.
                String strEditable = props_.getProperty(PROP_OPT_EDITABLE);
                if (strEditable != null) {
                    // Any value other than "true" (case-insensitive) makes the elements read-only.
                    // If the property is absent they stay editable.
                    editable_ = strEditable.equalsIgnoreCase("true");
                }
                //Validate DAO parameters
                super.validateProperties(props_);
                // This path needs process() to have run already, since that is where dataProvider_
                // is created.
                if (!isPreProcess) {
                    //Initially create and add data providers as 
                    //editable so that we will be able to perform parse operations
                    dataProvider_.setElementsEditable(true);
                }

                classification_id = props_.getProperty(PROP_REQ_CLASSIFICATION_ID);
                resource = props_.getProperty(PROP_RES_URL);
                delimiter = props_.getProperty(PROP_REQ_DELIMITER);
                // The on-error mode is applied before the resource is opened, so failures to open
                // follow it.
                super.setOnErrorWarn(props_.getProperty(PROP_OPT_ON_ERROR));
                // A url property means an external resource, opened with compression
                // auto-detected. Without one, the data comes from the inline resource held by the
                // processor.
                if (resource != null) {
                    try {
                        is = InputStreamFactory.createAutoDetectCompressionInputStream(props_, PROP_RES_URL);                    
                    } catch (IOException ie) {
                        // Clearing this makes preProcess return false.
                        preProcessSuccess_ = false;
                        handleFatalError(ie.getMessage());
                    }
                } else {
                    is = super.getInputStream(PROP_RES_URL);
                    if (is == null) {
                        //Invalid resource name
                        handleInvalidProperty(PROP_RES_URL, "Invalid internal resource");
                        preProcessSuccess_ = false;
                    } else if (daoRef_ != null) {
                        //Inline resources do not need to save property
                        daoRef_.setInlineResource(true);
                    }            
                }
            }

            if (!isPreProcess) {
                try {
                    if (!isPreProcess) {
                        // A fresh list on each parse, so rollBack only undoes objects from the
                        // latest run.
                        createdObjects = new ArrayList<>();

                        notifyPropertyResourceAccess(PROP_RES_URL, resource);
                        
                        parse(is);

                        // The helper was built in the constructor, before any workspace was
                        // assigned, so it is given the workspace here on the first parse.
                        if (caHelper.getWorkspace() == null) {
                            caHelper.setWorkspace(workspace_);
                        }
                        caHelper.createClassificationAttributesFromTopLevelMetagroups();

                    }
                } catch (IOException e) {
                    handleFatalError(e.getMessage());
                } finally {
                    // The stream is closed and processing info recorded even when parsing fails.
                    if (is != null) {
                        try {
                            is.close();
                        } catch (IOException ioe) {
                            preProcessSuccess_ = false;
                            handleFatalError(ioe.getMessage());
                        }
                    }
                    if (pi_ != null) {
                        //Finished creating objects so save processing info
                        pi_.setErrors(super.getErrorCount());
                        pi_.setWarnings(super.getWarningCount());

                        // Elapsed milliseconds are converted to seconds, e.g. 2500 ms gives 2.5.
                        double totalTime = (System.currentTimeMillis() - start) / 1000.0;
                        pi_.setProcessingTime(totalTime);
                    }
                }
            }
        } catch (DAOProcessingException ex) {
            preProcessSuccess_ = false;
            // The method declares no checked exceptions, so DAOProcessingException is rethrown
            // unchecked with only its message. The success flag is cleared first.
            throw new RuntimeException(ex.getMessage());
        }
    }
    
    /**
     * Each non-blank line must hold exactly two cells: a group or metagroup name, then its numeric
     * weight.
     */
    private void parse(InputStream is) throws IOException, IllegalArgumentException, DAOProcessingException {
        String fileURL = props_.getProperty(PROP_RES_URL);
        int lineNum = 0;
        int numObjects = 2;
        DelimitedLine dline = null;
        wgtdClassificationGroup = new Metagroup(workspace_);
        
        LineParser lp = new LineParser(is);
        lp.setDelimiter(delimiter);
        // Quoted cells may contain the delimiter.
        lp.setTextQualifier("\"");
        while ((dline = lp.getNextLine()) != null) {
            // This counts every physical line, blank ones included, so error messages point at the
            // real line in the file.
            lineNum++;
            if (dline.hasValues()) {
                // A row with the wrong cell count is reported through the on-error handling and is
                // not added.
                if (dline.getNumCells() != numObjects) {
                    handleError(DAOMessages.getMessage(DAOMessages.INVALID_FORMAT, lineNum, fileURL));
                    continue;
                }

                String groupName = dline.getCellTrimQuote(0);
                Object currentGroup = null;
                //lookup the group from the workspace
                currentGroup = workspace_.getMetagroup(groupName);
                if (currentGroup == null) {
                    currentGroup = workspace_.getGroup(groupName);
                    if (Group.isTextUnitGroup(currentGroup)) {
                        // A text unit group aborts the whole import instead of only skipping the
                        // row.
                        throw new DAOProcessingException("Cannot import TextGroup " + currentGroup);
                    }
                }
                if (currentGroup != null) {
                    // A weight that is not a number is reported through the on-error handling and
                    // the row is not added.
                    Double weight;
                    try {
                        weight = Double.valueOf(dline.getCellTrimQuote(1));
                    } catch (NumberFormatException nfe) {
                        handleError("Invalid weight on line " + lineNum + " of " + fileURL);
                        continue;
                    }
                    if (currentGroup instanceof Metagroup) {
                        wgtdClassificationGroup.addMetagroup((Metagroup)currentGroup, weight);
                    } else {
                        wgtdClassificationGroup.addGroup((Group)currentGroup, weight);
                    }
                } else {
                    // An unknown name aborts the whole import instead of only skipping the row.
                    throw new DAOProcessingException("The group/ metagroup " + groupName + " doesnt exist in the workspace");
                }
                
            }
        }
        // With no members the new metagroup is destroyed, and createdObjects stays empty. Only a
        // non-empty result gets the classification id and is reported as created.
        if(wgtdClassificationGroup.getMetagroupCount() <= 0 && wgtdClassificationGroup.getGroupCount() <= 0){
            wgtdClassificationGroup.destroy();
        }else{
            wgtdClassificationGroup.setIdentity(classification_id);
            createdObjects.add(wgtdClassificationGroup);
        }
    }
    
    /**
     * Retrieves the collection of objects created by this data provider.
     *
     * @return The collection of objects added to the workspace.
     */
    @Override
    public List<WorkspaceElement> getCreatedObjects() {
        // Before a parse has run, this falls back to the superclass list.
        return (createdObjects == null) ? super.getCreatedObjects() : createdObjects;
    }
    
    /**
     * Rolls back all of the objects that were added to the workspace.
     *
     * @see #getCreatedObjects
     * @see #supportsRollBack
     */
    public void rollBack() {
        // This does nothing unless a parse has run, because createdObjects is only non-null after
        // that.
        if (createdObjects != null) {
            //Enable make elements temporarily editable so the objects can be destroyed
            dataProvider_.setElementsEditable(true);
            // This is the configured editability, which is restored once the destroy is done.
            boolean origEditable = editable_;
            if(wgtdClassificationGroup != null){
                wgtdClassificationGroup.destroy();
            }
            createdObjects.clear();
            createdObjects = null;
            
            //Reset ability to edit create objects to whether they should be 
            //read-only or editable
            dataProvider_.setElementsEditable(origEditable);
            
            //Remove data provider from workspace
            workspace_.removeDataProvider(dataProvider_);
        }
    }
    
    /**
     * Indicates whether the data elements (objects) created from invoking the
     * {@link #process} are editable, read-only, or in the case of attributes,
     * neither.
     * <p>
     * Note: Different types of objects created might have different enabled
     * states.
     *
     * @return Returns true if objects contained in Collection are editable.
     */
    public boolean isDataElementsEditable() {
        return editable_;
    }
    
    /**
     * Obtains the data provider represented by this DAO.
     *
     * @return This method always returns the data provider created by this DAO.
     */
    public DataProvider getDataProvider() {
        return dataProvider_;
    }
    
    /**
     * Change the properties map for this DAO.  This is provided should the
     * client need to modify the properties after the DAO is created.
     *
     * @param props The new properties map to use.
     */
    public void setProperties(Properties props) {
        // The Properties(Properties) constructor uses the argument as defaults rather than copying
        // it. getProperty falls through to the given object, so later changes to it remain
        // visible.
        props_ = new Properties(props);
        if (daoRef_ != null) {
            daoRef_.setReferenceProperties(props_);
        }
    }
}
