package com.bravivex.portfolioprecision.dbdao.util;

import com.axioma.idatacontroller.model.Group;
import com.axioma.idatacontroller.model.User;
import com.bravivex.portfolioprecision.dbdao.AccessModel;
import com.bravivex.portfolioprecision.dbdao.PermissionType;
import com.google.common.collect.Sets;

import java.util.SortedSet;

/**
 * Provides methods to read groups, users or access models from the data connection.
 */
public class DatabaseAccessModelReaderUtils extends DatabaseReaderUtils implements IDatabaseAccessModelReaderUtils {
	/**
	 * Gets the access model for a strategy.  If the strategy is not found (i.e. no access model found with the given 
	 * name) then <code>null</code> is returned.
	 * 
	 * @param conn connection for the DB
	 * @param strategyName name of the strategy to lookup
	 * 
	 * @return access model
	 */
	public AccessModel getStrategyAccessModel(IDataConnection conn, String strategyName) {
		// Called before every use of dctx_ in this class.
		getDatabaseConnection(conn);
		com.axioma.idatacontroller.model.AccessModel accessModel7x = dctx_.getStrategyAccessModel(strategyName);
		if (accessModel7x == null)
		{
			return null;
		}
		// Converts the data controller's access model into the dbdao AccessModel, matching the
		// permission type by its name.
		AccessModel accessModel6x = new AccessModel(accessModel7x.getOwner(), accessModel7x.getSharedGroup(), PermissionType.fromName(accessModel7x.getPermissionType().getPermissionTypeName()));
		return accessModel6x;
	}
	
	public SortedSet<String> getGroupNames(IDataConnection conn) {
		getDatabaseConnection(conn);
		SortedSet<Group> groups = dctx_.getAllGroups();
		// Tree sets return the names sorted and without duplicates.
		SortedSet<String> groupNames = Sets.newTreeSet();
		for (Group g : groups)
		{
			groupNames.add(g.getGroupName());
		}
		return groupNames;
	}
	
	public SortedSet<String> getUserNames(IDataConnection conn) {
		getDatabaseConnection(conn);
		SortedSet<User> users = dctx_.getAllUsers();
		SortedSet<String> userNames = Sets.newTreeSet();
		for (User u : users)
		{
			userNames.add(u.getUserName());
		}
		return userNames;
	}
}
