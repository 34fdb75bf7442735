package com.bravivex.portfolioprecision.dbdao.util;

import com.bravivex.portfolioprecision.Account;
import com.bravivex.portfolioprecision.dbdao.AccessModel;
import com.bravivex.portfolioprecision.optimization.Strategy;

/**
 * Utilities interface to assist DAO in writing to Axioma database.
 *
 * <p>
 * This interface provides the legacy support for non-Strategy Workspace support. Users should use the strategy
 * interface {@link IDatabaseWriterUtils#saveStrategy(IDataConnection, Strategy, boolean, boolean)} for persistence and
 * sharing.
 * </p>
 * 
 * <p>
 * Furthermore new features like Solver Settings and Return and Risk analytics are not saved or loaded via this legacy
 * interface.
 * </p>
 */
public interface IDatabaseWriterUtils
{

    /**
     * Writes an {@link Account} to the server using URL
     *
     * @param url
     *            server URL
     * @param appUserId
     *            owner's ID
     * @param description
     *            User or AxiomaMDA description
     * @param account
     *            account to be written
     * @deprecated Use IDatabaseWriterUtils#writeAccount(IDataConnection conn, Account account, boolean
     *             overwrite)
     */
    @Deprecated
    void writeAccount(String url, String appUserId, String description, Account account);

    /**
     * Delete an {@link Account} from the server using user name, password, url, and account name.
     *
     * @param url
     *            server URL
     * @param appUserId
     *            owner's ID
     * @param description
     *            user or AxiomaMDA description
     * @param accountName
     *            AxiomaIdentifier of the account to be deleted.
     * @deprecated Use IDatabaseWriterUtils#deleteAccount(String accountName, IDataConnection conn)
     */
    @Deprecated
    void deleteAccount(String url, String appUserId, String description, String accountName);

    /**
     * Write an {@link Account} to the server. The default account name used will be from the
     * Account.getName().
     *
     * @param conn
     *            The {@link IDataConnection} that defines the connection information and connections
     * @param account
     *            The {@link Account} to write to the database
     * @param writePortfolioDefaults
     *            Set to true to also write the portfolio defaults of the account
     * @throws NoSuchElementException
     *             if account resides in a workspace but no account name is provided
     *
     */
    void writeAccount(IDataConnection conn, Account account, boolean writePortfolioDefaults);

    /**
     * Write an {@link Account} to the server using the provided name.
     * <p>
     * The name will replace the name in the account object or be added to the account
     * to be unique. The name should not be null or empty string.
     * </p>
     *
     * @param conn
     *            The {@link IDataConnection} that defines the connection information and connections
     * @param account
     *            The {@link Account} to write to the database
     * @param accountName
     *            The name of the account that must not be null or empty string
     * @param writePortfolioDefaults
     *            Set to true to also write the portfolio defaults of the account
     * @throws IllegalArgumentException
     *             if the account name is null or empty string
     *
     */
    void writeAccount(IDataConnection conn, Account account, String accountName, boolean writePortfolioDefaults);

    /**
     * Delete an {@link Account} from the server.
     *
     * @param accountName
     *            AxiomaIdentifier of the account to be deleted
     * @param connection
     *            The {@link IDataConnection} that defines the connection information and connections
     * @throws {@link
     *             RuntimeException} if attempting to delete an account from a legacy server
     */
    void deleteAccount(String accountName, IDataConnection connection);

    /**
     * Save the {@link Strategy} to the server database.
     * <p>
     * This function is only relevant to Portfolio Analytics database version 2015.1 or newer.
     * </p>
     *
     * @param conn
     *            The {@link IDataConnection} that defines the connection information and connections
     * @param strategy
     *            The strategy object to save
     * @param allowOverwrite
     *            If true, allow the server function to overwrite existing strategies which have the same name as the
     *            given strategy.
     * @param allowAutoRename
     *            If true, the server will be allowed to alter the name of its persisted copy of the strategy if it
     *            conflicts with existing strategy names
     */
    void saveStrategy(IDataConnection conn, Strategy strategy, boolean allowOverwrite, boolean allowAutoRename);

    /**
     * Set the accessModel for the strategy to be listed by runPortOpt and saveStrategy.
     * <p>
     * The right to read strategy from runPortOpt is controlled by the strategy access model and the AccountAccess
     * admin setting for datasets, actions, and settings. This endpoint provides the method to set the strategy side
     * accessModel.
     * </p>
     * 
     * @param connection
     *            The {@link IDataConnection} that defines the connection information and connections
     * @param strategyName
     *            The strategy to change access model.
     * @param accessModel
     *            The access Model may be AccessModel.EVERYONE, AccessModel.APP, AccessModel.PRIVATE, or
     *            AccessModel.SHARED.
     */
    void saveStrategyAccessModel(IDataConnection connection, String strategyName, AccessModel accessModel);

    /**
     * Delete a persisted {@link Strategy} owned by the user.
     * <p>
     * This function is only relevant to Portfolio Analytics database version 2015.1 or newer.
     * </p>
     *
     * @param conn
     *            The {@link IDataConnection} that defines the connection information and connections
     * @param strategyToDeleteName
     *            Name of strategy to delete
     */
    void deleteStrategy(String strategyToDeleteName, IDataConnection conn);

    /**
     * Gets the strategy json from the database as a string
     * 
     * @param strategyName
     *            The name of the strategy to convert.
     * @param conn
     *            The {@link IDataConnection} that defines the connection information and connections
     */
    String getStrategyJson(String strategyName, IDataConnection conn);

    /**
     * Rename a strategy that is in the database or not.
     * <p>
     * The strategy will be renamed in database if it is there. The strategy will guarantee to have a new unique name.
     * </p>
     * 
     * @param conn
     *            The {@link IDataConnection} that defines the connection information and connections
     * @param strategy
     *            The {@link Strategy} to rename
     * @param newName
     *            The new name to use for the strategy
     */
    void renameStrategy(IDataConnection conn, Strategy strategy, String newName);

    /**
     *
     * Create a clone from an existing {@link Strategy}, which is persisted into database.
     * 
     * @param conn
     *            - The {@link IDataConnection} that defines the connection information and connections
     * @param strategyName
     *            - The name of an existing {@link Strategy}, which is persisted into database
     * @param cloneStrategyName
     *            - The name of the cloned {@link Strategy}
     */
    default void cloneDatabaseStrategy(IDataConnection conn, String strategyName, String cloneStrategyName)
    {
        // Implementations that can clone a stored strategy must override this method. The default
        // never clones: it always throws UnsupportedOperationException, so a caller working with a
        // server that has no strategy support gets this exception rather than a silent no-op.
        // Callers should be ready for it unless they know the implementation overrides the method.
        throw new UnsupportedOperationException(
                "Strategies are supported in Portfolio Analytics database version 2015.1 or newer");
    }
}
