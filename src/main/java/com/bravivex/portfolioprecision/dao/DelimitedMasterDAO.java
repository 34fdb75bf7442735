package com.bravivex.portfolioprecision.dao;

import com.bravivex.portfolioprecision.Asset;
import com.bravivex.portfolioprecision.Workspace;
import com.bravivex.portfolioprecision.io.ProcessingInfo;
import com.bravivex.portfolioprecision.io.dao.DAOMessages;
import com.bravivex.portfolioprecision.io.dao.DAOProcessingException;
import com.bravivex.portfolioprecision.io.dao.DAOPropertyType;
import com.bravivex.portfolioprecision.io.dao.InLineDAOProcessor;
import com.bravivex.portfolioprecision.providers.AssetProvider;
import com.bravivex.portfolioprecision.providers.DataProvider;
import com.bravivex.utilities.io.InputStreamFactory;
import com.bravivex.utilities.txt.StringUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.StringTokenizer;

/**
 * Construct assets in the provided workspace from a delimited
 * file. This DAO is typically off-line - so please set properties
 * before execution - similar as other off-line DAOs - e.g., attribution.
 */

public class DelimitedMasterDAO
			extends InLineDAOProcessor
			{
	
        // ------------------ Property Names -------------------
		public static final String PROP_REQ_DELIMITER          	   = "delimiter";
		
		//response values(post processing) - not passed in as parameters but can be queried after processing has been done.
		public static final String PROP_RES_URL                  	   = "url";//this is the url that was read to create the assets
		
		//optional properties;
		public static final String PROP_OPT_ON_ERROR               = "on-error";
		public static final String PROP_OPT_SAVE_REFERENCE         = "save-reference";
				
		public static final String PROP_OPT_HTTP_AUTHENTICATION    = "http-authentication";
		public static final String PROP_OPT_HTTP_USER              = "http-username";
		public static final String PROP_OPT_HTTP_PASSWORD          = "http-password";
		public static final String PROP_OPT_HTTP_HEADERS           = "http-headers";	
		 
		// ---- defined sub-property types for the DelimitedMasterDAO ----
		private static final Map propTypes = new HashMap();
		private static final Map propsReq  = new LinkedHashMap();
		private static final Map propsRes  = new LinkedHashMap();
		private static final Map propsOpt  = new LinkedHashMap();
		
		// standard HashMaps values & orderings of an objects properties.
		static
		{
				// Types cover the response URL as well as the request and optional properties.
				propTypes.put(PROP_RES_URL, DAOPropertyType.DefaultTypes.URL);
				propTypes.put(PROP_REQ_DELIMITER, DAOPropertyType.DefaultTypes.DELIMITER);
				propTypes.put(PROP_OPT_ON_ERROR, DAOPropertyType.DefaultTypes.WARN_FATAL_ERROR_ACTION);
				propTypes.put(PROP_OPT_SAVE_REFERENCE, DAOPropertyType.DefaultTypes.TRUE_OR_FALSE);
				
				propTypes.put(PROP_OPT_HTTP_AUTHENTICATION, DAOPropertyType.DefaultTypes.HTTP_AUTH);
				propTypes.put(PROP_OPT_HTTP_USER, DAOPropertyType.DefaultTypes.ANY_STRING);
				propTypes.put(PROP_OPT_HTTP_PASSWORD, DAOPropertyType.DefaultTypes.HTTP_PWD);
				propTypes.put(PROP_OPT_HTTP_HEADERS, DAOPropertyType.DefaultTypes.ANY_STRING);
				
				propsRes.put(PROP_RES_URL, "Master Universe URL");				
				propsReq.put(PROP_REQ_DELIMITER, "Text Delimiter");				
				propsOpt.put(PROP_OPT_ON_ERROR , "Error Action");
				propsOpt.put(PROP_OPT_SAVE_REFERENCE, "Save Reference");
				propsOpt.put(PROP_OPT_HTTP_AUTHENTICATION, "Http Authentication Type");
				propsOpt.put(PROP_OPT_HTTP_USER, "Http User Name");
				propsOpt.put(PROP_OPT_HTTP_PASSWORD, "Http Password");
				propsOpt.put(PROP_OPT_HTTP_HEADERS, "Http Headers");				
		}

		private List createdObjects = null;
		
		private Properties  props_;
		private DAOReference daoRef_;
		private DataProvider dataProvider_;
		private Workspace         ws_   ;
		private ProcessingInfo 	  pi_   ;  //can be used to get/set execution statistics.
		
		public DelimitedMasterDAO()
			{
				// Every instance shares these static maps. Linked maps keep the properties in the
				// order they were put.
				super(propTypes, propsReq, propsRes, propsOpt);
			}
		
		public boolean supportsRollBack()
			{
				return false;
			}
		public void rollBack()
			{
				// nothing we can do.
			}
			
		public List getCreatedObjects()
			{
				// Until createDataElements has run this returns the parent's list. After that it
				// returns this run's list, even if empty.
				return createdObjects == null ? super.getCreatedObjects() : createdObjects;
			}	
		
		public boolean preProcess(Properties props, Workspace ws, ProcessingInfo pi)
			{
				long	start	   = System.currentTimeMillis();
				boolean preProcess = true;
				
				// capture the passed in reference.
				props_ = props;
				ws_    = ws;
				pi_    = pi;
				
				// The logger is set first so the warning below reaches pi_'s logger.
				if ( pi_ != null )
					setTargetLogger(pi_.getLogger());
					
				// check the workspace contents.
				if (ws_.getNonCashAssetCount() > 0  )
					{
						handleWarning("Creating master when workspace has assets.");

						// The warning is raised before the counts are copied to pi_, so it is
						// included. The caller gets false when non-cash assets already exist.
						preProcess = false;
					}
				
				// set the warnings and processing errors.
				if (pi_ != null )
					{
						pi_.setErrors(super.getErrorCount())  ;
						pi_.setWarnings(super.getWarningCount());			
						// Milliseconds become seconds as a double: 1500 ms gives 1.5.
						pi_.setProcessingTime( (System.currentTimeMillis()-start)/1000D); //capture the processing time in seconds.
					}
					
				return preProcess;
			}
			
		//we duplicate pre-process (as we may call it with a new set of parameters in the chain);
		//-assume we're off-line - so will get called pre-process first (but not necessarily always)
		public void process(Properties props, Workspace ws, ProcessingInfo pi)
			{
				// capture the passed in reference.
				props_ = props;
				ws_    = ws;
				pi_    = pi;
				
				// check the workspace contents.
				if (ws_.getNonCashAssetCount() > 0  )
					{
						// Unlike preProcess, this only warns and goes on to register the provider.
						handleWarning("Creating master when workspace has assets.");
					}
					
					
				// set up the provider.
				daoRef_      = new DAOReference(props_, getClass().getName(), false);
				// daoRef_ and ws_ are set only here and in preProcess, and createDataElements uses
				// both, so process must run first.
				dataProvider_= new SimpleDataProvider(this, daoRef_, false, false);
				
				// add the provider to the workspace.
				ws_.addDataProvider(dataProvider_);
			}	
				
		public Collection createDataElements()
			{
				try
					{
						long start = System.currentTimeMillis();
						
						// A fresh list on each call keeps repeated runs from piling up assets.
						createdObjects = new ArrayList();
						
						// validate the presence of properties.
						super.validateProperties(props_);
						
						if (pi_ !=null)
							{
								super.setTargetLogger(pi_.getLogger());
							}
							
						// Counts are cleared so pi_ reports only this run.
						super.resetErrorWarningCount();
						
						InputStream  is     = null;
						try
							{
								AssetProvider ap = ws_.getAssetProvider();
								if ((ap != null) && (ap instanceof DbMasterProviderDAO)) {
									// This only warns. The import still runs against the current
									// workspace.
									handleWarning("User is trying to import Flat File Data while currently being connected to a Derby Data.");
								}
								String			delimiter	= props_.getProperty(PROP_REQ_DELIMITER);
								
								super.setOnErrorWarn(props_.getProperty(PROP_OPT_ON_ERROR));
								
								// get the file source URL and create an appropriate InputStream
								String resource       = props_.getProperty(PROP_RES_URL);  //the url to read the flat file from.


								// An explicit URL is opened with compression detection. Without
								// one, the embedded resource is used and daoRef_ is marked inline.
								if (resource != null)  //if an url is provided - then ensure that one is valid (instead of just using the non-existant one).
									is = InputStreamFactory.createAutoDetectCompressionInputStream(props_, PROP_RES_URL);
								else
									{
										is = super.getInputStream(PROP_RES_URL);

										if (is != null)
											daoRef_.setInlineResource(true);
										else
											this.handleInvalidProperty(PROP_RES_URL, "invalid internal resource");
										
										
									}
									
								// note the (attempt) to open a resource.
								notifyPropertyResourceAccess(PROP_RES_URL, resource);
								
								parse(is, ws_, delimiter);
							}
						catch (IOException ioe)
							{
								handleFatalError(ioe.getMessage());
							}
						catch (IllegalArgumentException riae)
							{
								handleFatalError(riae.getMessage());
							}
						finally
							{
								if (is != null)
									{
										// A close failure counts as a fatal error, and it is
										// recorded before pi_ is updated below.
										try {is.close();} catch (IOException ioe){handleFatalError(ioe.getMessage());}
									}
									
								// set the warnings and processing errors.
								if (pi_ != null )
									{
										pi_.setErrors(super.getErrorCount())  ;
										pi_.setWarnings(super.getWarningCount());			
										pi_.setProcessingTime( (System.currentTimeMillis()-start)/1000D); //capture the processing time in seconds.
									}
																									
							}
					}
				catch (DAOProcessingException dao_e)
					{
						// Only the message survives in the unchecked exception.
						throw new RuntimeException(dao_e.getMessage()) ;
					}		
				
				return getCreatedObjects();
			}
			
		private void parse (InputStream is, Workspace ws, String delimiter)
						throws IOException, IllegalArgumentException, DAOProcessingException
			{
				// This is null for an inline resource and is used only in messages.
				String fileURL = props_.getProperty(PROP_RES_URL);
				
				// create the buffered reader.
				BufferedReader br   = new BufferedReader(
												InputStreamFactory.createAutodetectEncodingInputStreamReader(is));

				String line    	  = null;
				int    lineNum    = 0 ;

				// parse each line.
		        while ( (line=br.readLine()) != null)
			        {
				        // Blank lines are skipped after counting, so reported numbers match the
				        // file's 1-based line numbers.
				        lineNum++;

						if (line.equals("") == true)
							continue;
												
						// StringTokenizer treats each character of the delimiter as a separator,
						// joins runs of separators and drops empty fields. With ",", "A,,desc"
						// gives "A" and "desc", and a line of only commas gives zero tokens and is
						// reported as error 1010.
						StringTokenizer tokenz = new StringTokenizer(line, delimiter);
						//first is the asset name, second is the description.
						//see if we get more than a single token
						if (tokenz.countTokens() > 1) {
							String assetName;
							String assetDesc;
							//pull of an asset name, and description if one is present.
							assetName = (String )StringUtils.trimStringQuotes(tokenz.nextToken());
							assetName = assetName.trim();
							assetDesc = (String )StringUtils.trimStringQuotes(tokenz.nextToken());
							
							try
								{
									// create and add the asset.
									Asset asset = ws.createSimpleAsset(assetName, assetDesc);
									// A failing line is logged with its number and parsing goes
									// on.
									createdObjects.add(asset);
								}
							catch (Exception e)
								{
									//one line bad - doesn;t have to mean that we have to stop upload
									//mark it as an error that was found.
									handleError(DAOMessages.getMessage(DAOMessages.ERROR_CREATE_ASSET, e.getMessage(), lineNum, fileURL));
								}												
				        } 
				        else if (tokenz.countTokens() == 1) {
							//we have just the asset name (only asset and spaces, to create them with a blank description).
							String assetName = ((String )StringUtils.trimStringQuotes(tokenz.nextToken())).trim();
							
							try
								{
									// create and add the asset.
									Asset asset = ws.createSimpleAsset(assetName, "");
									createdObjects.add(asset);
								}
							catch (Exception e)
								{
									//one line bad - doesn;t have to mean that we have to stop upload
									//mark it as an error that was found.
									handleError(DAOMessages.getMessage(DAOMessages.ERROR_CREATE_ASSET, e.getMessage(), lineNum, fileURL));
								}												
						}
						else
							handleError(DAOMessages.getMessage(DAOMessages.INVALID_LINE_FORMAT, lineNum, fileURL) );
			        }
			}
			
			public DataProvider getDataProvider()
									{
											return dataProvider_;
									}
			   
			public void setProperties(Properties props)
										{
												// new Properties(props) keeps props as defaults
												// rather than copying it, so lookups fall back to
												// the caller's object.
												props_ = new Properties(props);
												
												// make sure we update the daoRef_
												if (daoRef_ != null)
													daoRef_.setReferenceProperties(props_);
										}      
			}
