package com.bravivex.portfolioprecision.dao;

import com.axioma.flatfilereader.dbmeta.DbMetaFileReader;
import com.axioma.flatfilereader.dbmeta.model.AxiomaDbMetaData;
import com.axioma.flatfilereader.dbmeta.utils.DbMetaXMLFileFinder;
import com.bravivex.portfolioprecision.Workspace;
import com.bravivex.portfolioprecision.io.ProcessingInfo;
import com.bravivex.portfolioprecision.providers.AssetProvider;
import com.google.common.collect.Maps;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URL;
import java.util.Map;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.xml.sax.SAXException;

/**
 * Singleton that is responsible for managing AxiomaDbMetaData objects within the ADP process
 * and DataProvider implementations. Several providers connecting to the same model database
 * can share one AxiomaDbMetaData object through this singleton instead of each keeping
 * its own copy in memory.
 * 
 * @see AxiomaDbMetaData
 */
@SuppressFBWarnings
public enum DbMetaFileManager{
    /**
     * Enum singleton. All state is held in the static maps below, so every caller in the process
     * shares the cached paths and the parsed data.
     */
    INSTANCE;
    
    // Logging
    private final static Logger LOG = Logger.getLogger(DbMetaFileManager.class);
    
    // map  URL(DbMeta) -> DbMeta and number of locks on the DbMeta
    private final static Map<URL, DbMetaFileInfo>  DATA_MAP = Maps.newHashMap();
    
    // "DbMetaPath" to URL map
    private final static Map<String, URL> PATH_MAP = Maps.newHashMap();
    
    /**
     * Get an AxiomaDbMetaData by the full pathname to the DbMeta.xml.
     * 
     * @param absFilePath
     *  	Full path of the DbMeta.xml file
     * @param lock
     * 		Determines whether to increase the lock count so that the meta data will not be unloaded.
     * 		If true then make sure to call releaseData when complete so that the Meta Data can be 
     * 		removed from memory.
     * @return 
     * 		DbMeta configuration information
     * @throws IOException 
     * 		If the file cannot be found, or an I/O problem occurs
     */
    public static AxiomaDbMetaData getMetaData(String absFilePath, boolean lock) throws IOException {
    	// The path-to-URL resolution is cached, so later lookups of the same path string skip the
    	// file search.
    	URL url = findDbMetaXmlUrl( absFilePath );
    	DbMetaFileInfo info = getDbMetaXmlInfo(url);
    	
    	// Data fetched without a lock is never stored in DATA_MAP. Unless another caller holds a
    	// lock, each unlocked call parses the file again.
    	if (lock) {
    		// The put comes before lock because a newly parsed info object is not in the map yet.
    		// Putting an existing entry again stores the same object.
    		DATA_MAP.put(url, info);
        	info.lock();
    	}
    	
    	return info.getData();
    }
    
    /**
     * <p>Returns the AxiomaDbMetaData held by the workspace's asset provider if it is a DbMasterProviderDAO.
     * Otherwise, return a new instance with AxiomaDbMetaData.</p>
     * 
     * @param ws
     * 		The workspace that has the sub-driver information (ie data providers)
     * @return 
     * 		AxiomaDbMetaData information contained within the assetProvider
     */
    public static AxiomaDbMetaData getMetaData(Workspace ws) {
    	AxiomaDbMetaData result = null;
    	AssetProvider provider = ws.getAssetProvider();
    	
    	// Does the workspace have a database master AssetProvider? (as opposed to a flat-file based provider)
        if (provider instanceof DbMasterProviderDAO) {
        	result = ((DbMasterProviderDAO)provider).getMetaData();
        }else {
        	// If there is no master, then we still need a meta data object to work with
        	result = new AxiomaDbMetaData();
        }
        
        return result;
    }
    
    /**
    * Get the URL for the DbMeta.xml file if it has been previously resolved, otherwise
    * find the DbMeta file and place it into a cache for future retrieval.
    *
    * @param path
    *     Full path to the ADP#driverdirectory
    */
    private static URL findDbMetaXmlUrl(String path) throws FileNotFoundException, IOException{
    	// Keyed on the exact path string. Two spellings of one location get separate entries, but
    	// they resolve to the same URL and so share the same DATA_MAP entry.
    	URL url = PATH_MAP.get(path);

    	// If no location to the xml file is found, locate it now and cache it
    	if (url == null) {
    		File f = DbMetaXMLFileFinder.getDbMetaXMLFile(path);
    		
    		if (f == null) {
    			// A null from the finder means no DbMeta.xml was found. Nothing is cached, so the
    			// next call searches again.
    			throw new FileNotFoundException("DbMeta.xml file does not exist at " + path + " or any parent directory.");
    		} else {
    			url = f.toURI().toURL();
    			PATH_MAP.put(path, url);
    		}
    	}
    	return url;
    }
    
    /**
     * If the DbMeta has not been previously parsed, parse it now and build the data object model.
     * @param url
     * 		URL to the DbMeta file
     * @return
     * 		Holder of the DbMeta data and its lock count
     * @throws IOException
     */
    private static DbMetaFileInfo getDbMetaXmlInfo(URL url) throws IOException{
    	DbMetaFileInfo info = DATA_MAP.get(url);
    	
    	if (info == null) {
    		AxiomaDbMetaData data;
    		
    		try {
    			new ProcessingInfo(LOG);
    			// This sets the level on the class-wide logger for every parse, not just this one.
    			LOG.setLevel(Level.INFO);
    			
    			data = new DbMetaFileReader().parse(url, LOG);
    		}catch(SAXException ex) {
    			// Parse errors are rethrown unchecked, while I/O errors propagate as the declared
    			// IOException.
    			throw new RuntimeException("Error parsing the DbMeta.xml file.", ex);
    		}
    		
    		// DbMetaFileInfo is a non-static inner class, so it needs an enclosing instance. It
    		// starts with zero locks.
    		info = INSTANCE.new DbMetaFileInfo(data);
    	}
    	
    	return info;
    }
    
    /**
     * Release the model database meta data. It is only unloaded when it has been removed
     * the same number of times that is was added.
     */
    public static void releaseData(String absFilePath) {
    	// Releasing a path that holds no lock does nothing.
    	if (isLocked(absFilePath)) {
    		URL url = null;
    		
	    	try {
	    		// The path was already resolved and cached by isLocked above, so this lookup is
	    		// answered from PATH_MAP.
	    		url = findDbMetaXmlUrl( absFilePath );
			} catch (FileNotFoundException e) {
			} catch (IOException ex) {
				throw new RuntimeException(ex);
			}
	    	
	    	DbMetaFileInfo info = DATA_MAP.get(url);
	    	
	    	info.release();
	    	
	    	if (!info.isLocked()) {
	    		// Once the count reaches zero the entry is dropped, and the next getMetaData
	    		// parses the file again.
	    		DATA_MAP.remove(url);
	    	}
    	}
    }
    
    /**
     * Returns a boolean value that indicates if the given DbMeta file is in a lock, false otherwise.
     * 
     * @param absFilePath
     *     DbMeta file to check for a lock
     * @return 
     *     boolean flag that indicates if the dbMeta file is locked
     */
    public static boolean isLocked(String absFilePath) {
    	URL url = null;
		try {
			// An unresolvable path leaves url null. HashMap.get(null) then returns null, so the
			// result is false.
			url = findDbMetaXmlUrl( absFilePath );
		} catch (FileNotFoundException e) {
		} catch (IOException ex) {
			throw new RuntimeException(ex);
		}
		
		DbMetaFileInfo info = DATA_MAP.get( url );
		// Entries exist only while locked: they are added only together with lock and removed when
		// the count reaches zero.
		return info != null;
    }
    
    /**
     * Internal class to handle the life-cycle of our singleton data
     */
    private class DbMetaFileInfo {
    	
    	// Meta data model
    	AxiomaDbMetaData metaData_;
    	int numLocks_;
    	
        public DbMetaFileInfo(AxiomaDbMetaData metaData){
        	this.metaData_ = metaData;
        }
    	
        public void lock(){
            numLocks_++;
        }
        
        public void release(){
            numLocks_--;
            // When the count reaches zero, the model reference is dropped. Callers that already
            // hold the data object keep their own reference to it.
            if ( numLocks_ < 1 ) {
                destroy();
            }
        }
        
        public AxiomaDbMetaData getData() {
        	return metaData_;
        }
        
        private void destroy() {
        	this.metaData_ = null;
        }
        
        /**
         * Returns a boolean value that indicates if the meta data is in a lock, false otherwise.
         * 
         * @return 
         *     boolean flag that indicates if the dbMeta file is locked
         */
        public boolean isLocked() {
            return numLocks_ > 0;
        }
    }

}
