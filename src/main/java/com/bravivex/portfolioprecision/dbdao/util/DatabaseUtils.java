package com.bravivex.portfolioprecision.dbdao.util;

import com.axioma.idatacontroller.IDataController;
import com.axioma.model.AbstractIdentity;
import com.axioma.utils.exception.ValidationException;
import com.bravivex.portfolioprecision.dbdao.manager.DataControllerManager;
import com.bravivex.portfolioprecision.io.dao.DAOProcessingException;

import java.util.HashSet;
import java.util.Set;

/**
 * DatabaseUtils is a collection of frequently used database methods. These are
 * basic utilities
 * 
 *
 */
public class DatabaseUtils {
	/**
	 * There is one controller shared by every subclass and caller. Asking for a different
	 * connection replaces it for all of them.
	 */
	protected static IDataController dctx_;
	public static final String CLASSIFICATION_LEVEL_SECTORS = "Sectors";
	public static final String CLASSIFICATION_LEVEL_INDUSTRY_GROUP = "Industry Groups";
	public static final String CLASSIFICATION_LEVEL_INDUSTRIES = "Industries";
	/**
	 * This is the connection dctx_ was built for. It is set only after the new controller proves
	 * valid, so a failed attempt forces a rebuild on the next call.
	 */
	private static IDataConnection conn_;
	
	
	/**
	 * Returns a set of all of the names from a set of AbstractIdentities
	 * 
	 * @param identities
	 *            Set of AbstractIdentities
	 * @return Set of Strings representing the names of each identity
	 */
	protected static Set<String> getNamesFromAbstractIdentities(Set<? extends AbstractIdentity> identities){
		Set<String> names = new HashSet<String>();
		for(AbstractIdentity identity : identities){
			names.add(identity.getName());
		}
		return names;
	}

	/********************** Database Connection *********************/

	/**
	 * Returns a data controller for the given connection, reusing the cached
	 * one while it is still valid for the same connection
	 * 
	 * @param conn
	 *            Object containing database connection parameters
	 * @return IDataController
	 */
	public static IDataController getDatabaseConnection(IDataConnection conn) {
		return getDatabaseConnection(conn, false);
	}
	
	static IDataController getDatabaseConnection(IDataConnection conn, boolean isUserAuth) {
		// A cached controller is reused only for an equal connection whose data source is still
		// valid.
		if (!checkIfDataControllerValid(conn)) {
			try {		
				dctx_ = DataControllerManager.getDataController(conn, isUserAuth);
				// The new controller replaces dctx_ before it is checked. An invalid source
				// therefore leaves dctx_ unusable and conn_ unchanged.
				if(!dctx_.isDataSourceValid())
					throw new RuntimeException("Invalid data source. Connection could not be established to the dburl '" + conn.toString() + "'");
			} catch (ValidationException e) {
				// Checked failures are rethrown unchecked with the connection text, so callers
				// need no throws clause.
				throw new RuntimeException("Connection could not be established to the db '" + conn.toString() + "'. " + e.getMessage());
			} catch (DAOProcessingException e) {
				throw new RuntimeException("Connection could not be established to the db '" + conn.toString() + "'. " + e.getMessage());
			}
			conn_ = conn;
		}
		return dctx_;
	}
	
	private static boolean checkIfDataControllerValid(IDataConnection conn){
		if(conn_ == null)
			return false;
		// Reuse depends on IDataConnection.equals, so equal connection parameters share one
		// controller.
		if(conn_.equals(conn) && dctx_ != null && dctx_.isDataSourceValid())
			return true;
		else
			return false;
	}
	
	/**
	 * Removes a given prefix from the names of attributes in a set 
	 */
	public static Set<String> trimPrefixFromStringSet(String prefix, Set<String> stringsToTrim){
		Set<String> trimmedStrings = new HashSet<String>();
		for(String s : stringsToTrim){
			trimmedStrings.add(AttributeUtils.cleanupAttPrefix(prefix, s));
		}
		return trimmedStrings;
	}

	/**
	 * Removes a set of prefixes from a set of strings.
	 */
	public static Set<String> trimPrefixesFromStringSet(Set<String> prefixes, Set<String> stringsToTrim){
		// Each prefix is applied in set iteration order to a fresh set. Names that become equal
		// after trimming collapse, and with no prefixes the same input set is returned.
		for(String prefix : prefixes){
			stringsToTrim = trimPrefixFromStringSet(prefix, stringsToTrim);
		}
		return stringsToTrim;
	}
	
	/**
	 * Removes a set of prefixes from a single string.
	 */
	public static String trimPrefixesFromString(Set<String> prefixes, String stringToTrim){
		// Prefixes are stripped one after another in set iteration order, so a prefix exposed by
		// an earlier strip may also be removed.
		for(String prefix : prefixes){
			stringToTrim = AttributeUtils.cleanupAttPrefix(prefix, stringToTrim);
		}
		return stringToTrim;
	}
	
	/**
	 * Removes a set of prefixes from the names of attributes in a set 
	 */
	public static Set<String> trimPrefixesFromAbstractIdentitySet(Set<String> prefixes, Set<? extends AbstractIdentity> identities){
		// Duplicate identity names collapse into one entry before trimming.
		Set<String> attrNames = getNamesFromAbstractIdentities(identities);
		attrNames = trimPrefixesFromStringSet(prefixes, attrNames);
		return attrNames;
	}
}
