package com.bravivex.portfolioprecision.dbdao.util;

import com.axioma.idatacontroller.enums.PermissionType;
import com.axioma.idatacontroller.exception.ModelObjectNotFoundException;
import com.axioma.model.account.AbstractPortfolio;
import com.axioma.model.account.PortfolioDefaults;
import com.axioma.model.account.ShareBasedPortfolio;
import com.axioma.model.asset.Asset;
import com.axioma.model.asset.AssetFactory;
import com.axioma.model.currency.Currency;
import com.axioma.model.currency.CurrencyValue;
import com.bravivex.portfolioprecision.Account;
import com.bravivex.portfolioprecision.AssetValue;
import com.bravivex.portfolioprecision.CompositeAsset;
import com.bravivex.portfolioprecision.FutureAsset;
import com.bravivex.portfolioprecision.Workspace;
import com.bravivex.portfolioprecision.dbdao.AccessModel;
import com.bravivex.portfolioprecision.dbdao.DatabaseProviderDAO;
import com.bravivex.portfolioprecision.dbdao.StrategyFromDatabase;
import com.bravivex.portfolioprecision.dbdao.StrategyToDatabase;
import com.bravivex.portfolioprecision.optimization.Strategy;
import com.bravivex.portfolioprecision.providers.Provider;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.google.common.collect.Multimap;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.security.AccessControlException;
import java.security.InvalidParameterException;
import java.util.Collection;
import java.util.List;
import java.util.Properties;

import org.apache.commons.lang3.StringUtils;
import org.joda.time.LocalDate;

/**
 * Class for writing values in the database.
 */
public class DatabaseWriterUtils extends DatabaseUtils implements IDatabaseWriterUtils {
    /**
     * Keys of the string multimap form of PortfolioDefaults. writePortfolioDefaults edits existing
     * defaults through these keys, so they have to match the keys that toStringMultimap and
     * fromStringMultimap use.
     */
    private static final String DEFAULT_BENCHMARK_ID = "defaultBenchmarkId";
    private static final String BENCHMARK_IDS = "benchmarkIds";
    private static final String DEFAULT_RISK_MODEL_ID = "defaultRiskModelId";
    private static final String RISK_MODEL_IDS = "riskModelIds";
    private static final String BASE_CURRENCY = "baseCurrency";

    /**
     * Writes a portfolio to database.
     *
     * @param acct
     *            The portfolio to write.
     * @param conn
     *            The connection information to connect to the database.
     */
    private static void writeAccount(AbstractPortfolio acct, IDataConnection conn) {
        // Connect first, then clear caches, then save. The defaults writer below keeps the same
        // order.
        getDatabaseConnection(conn);
        dctx_.clearCaches();
        dctx_.savePortfolio(acct);
    }

    private static void writePortfolioDefaults(String portfolioName, PortfolioDefaults defaults, IDataConnection conn) {
        getDatabaseConnection(conn);
        dctx_.clearCaches();
        dctx_.savePortfolioDefaults(portfolioName, defaults);
    }

    /**
     * Writes a PP 6.x Account to database. The identity of the account will be used in the database.
     */
    public static void writeAccount(Account acct, IDataConnection conn) {
        // A null identity makes the account's own identity the portfolio name.
        writeAccount(acct, null, conn);
    }

    /**
     * Writes a PP 6.x Account to database. An identity can be specified in case the identity of the account has been
     * modified since reading it from server.
     *
     * @param acct
     *            The account value object.
     * @param identityToWrite
     *            The identity to write the account to. Must be a valid, unique identity.
     */
    public static void writeAccount(Account acct, String identityToWrite, IDataConnection conn) {
        // The base currency is looked up in the database because the converted portfolio stores
        // its reference size as a value in that currency.
        Currency curr = getCurrency(acct.getWorkspace().getBaseCurrencyCode(), conn);
        AbstractPortfolio port = convertAccountTo7x(acct, identityToWrite, curr);
        writeAccount(port, conn);
    }

    public static void writePortfolioDefaults(Account acct, IDataConnection conn) {
        writePortfolioDefaults(acct, null, conn);
    }

    /**
     * Writes the defaults used by an account to the database. An identity can be specified in case the identity of the
     * account has been modified since reading it from server. The assumption is that the account will be written
     * immediately before writing out the defaults, and so can rely on the same identity.
     *
     * @param acct
     *            The account value object.
     * @param identityToWrite
     *            The identity of the account to write. Must be a valid identity.
     */
    public static void writePortfolioDefaults(Account acct, String identityToWrite, IDataConnection conn) {
        // A null, empty or whitespace-only identityToWrite falls back to the account's identity,
        // which is the same name that writeAccount uses.
        String acctName = StringUtils.isBlank(identityToWrite) ? acct.getIdentity() : identityToWrite;

        // With no benchmark or risk model, an empty string is stored as the default and also
        // listed as an id.
        String defBenchmark = acct.getBenchmark() == null ? "" : acct.getBenchmark().getIdentity();
        List<String> benchmarkIds = Lists.newArrayList();
        benchmarkIds.add(defBenchmark);
        String defRiskModel = acct.getRiskModel() == null ? "" : acct.getRiskModel().getIdentity();
        List<String> riskModelIds = Lists.newArrayList();
        riskModelIds.add(defRiskModel);
        String baseCurrencyCode = acct.getWorkspace().getBaseCurrencyCode();

        getDatabaseConnection(conn);
        // Existing defaults are merged, not replaced. The default ids and base currency are
        // overwritten, while the id lists only gain the new default if it is missing. Example:
        // benchmarkIds [A, B] with default A and an account benchmark C give default C and ids [A,
        // B, C].
        PortfolioDefaults currentDefaults = dctx_.getPortfolioDefaults(acctName);
        if (currentDefaults != null) {
            // need to modify the existing defaults
            Multimap<String, String> defaultsMap = currentDefaults.toStringMultimap();

            // benchmarks
            defaultsMap.removeAll(DEFAULT_BENCHMARK_ID);
            defaultsMap.put(DEFAULT_BENCHMARK_ID, defBenchmark);
            // Guava's get returns an empty view when the key is absent, so contains is false and
            // the id is added under a new key.
            Collection<String> currentBenchmarks = defaultsMap
                .get(BENCHMARK_IDS);
            if (!currentBenchmarks.contains(defBenchmark)) {
                defaultsMap.put(BENCHMARK_IDS, defBenchmark);
            }

            // risk models
            defaultsMap.removeAll(DEFAULT_RISK_MODEL_ID);
            defaultsMap.put(DEFAULT_RISK_MODEL_ID, defRiskModel);
            Collection<String> currentRiskModels = defaultsMap
                .get(RISK_MODEL_IDS);
            if (!currentRiskModels.contains(defRiskModel)) {
                defaultsMap.put(RISK_MODEL_IDS, defRiskModel);
            }

            // base currency
            defaultsMap.removeAll(BASE_CURRENCY);
            defaultsMap.put(BASE_CURRENCY, baseCurrencyCode);

            // The edited multimap is turned back into a defaults object, so every other key in it
            // is kept unchanged.
            currentDefaults = PortfolioDefaults.fromStringMultimap(defaultsMap);
        }

        else {

            // need to create new defaults
            final PortfolioDefaults.PortfolioDefaultsBuilder builder = new PortfolioDefaults.PortfolioDefaultsBuilder();

            // New defaults list only the account's own benchmark and risk model, and each is also
            // the default.
            builder.benchmarkIds(benchmarkIds);
            builder.defaultBenchmarkId(defBenchmark);
            builder.riskModelIds(riskModelIds);
            builder.defaultRiskModelId(defRiskModel);
            builder.baseCurrency(baseCurrencyCode);

            currentDefaults = new PortfolioDefaults(builder);
        }

        writePortfolioDefaults(acctName, currentDefaults, conn);
    }

    public void writeAccount(IDataConnection conn, Account acct, boolean writePortfolioDefaults) {
        writeAccount(conn, acct, null, writePortfolioDefaults);
    }

    /**
     * Writes a portfolio and defaults (portfolio defaults if requested) to database. An identity can be specified in
     * case the identity of the account has been modified since reading it from server.
     *
     * @param acct
     *            The account value object.
     * @param identityToWrite
     *            The identity to write the account to. Must be a valid, unique identity.
     */
    public void writeAccount(IDataConnection conn, Account acct, String identityToWrite, boolean writePortfolioDefaults) {
        // The account is saved before its defaults, which are keyed by the same name.
        writeAccount(acct, identityToWrite, conn);
        if (writePortfolioDefaults) {
            writePortfolioDefaults(acct, identityToWrite, conn);
        }
    }

    public static AbstractPortfolio convertAccountTo7x(Account acct, String identityToWrite, Currency curr) {
        // copy the holdings (always save as a share-based portfolio)
        final String newPortfolioName = StringUtils.isBlank(identityToWrite) ? acct.getIdentity() : identityToWrite;
        // Every holding type is saved into a share-based portfolio, and each holding value is
        // passed unchanged to addAsset.
        ShareBasedPortfolio sbp = new ShareBasedPortfolio(newPortfolioName, acct.getDescription(),
                new LocalDate(acct.getDate()), null);
        Asset a;
        for (AssetValue av : acct.getHoldings()) {
            // Cash is tested first, so a cash asset is stored as cash whatever its subclass.
            if (av.getAsset().isCash()) {
                a = AssetFactory.getCashAsset(av.getAsset().getIdentity());
            } else if (av.getAsset() instanceof FutureAsset) {
                // convert the future asset to 7.x future asset
                FutureAsset fut = (FutureAsset) av.getAsset();
                String groupName = fut.getAssetCompositionGroup().getIdentity();
                // Either name may be null. StringUtils.contains then returns false, and with both
                // null the group name is kept as is.
                String bmName = fut.getBenchmarkContainingComposition();
                String compName = fut.getCompositeAssetContainingComposition();

                // clean up group name
                if (StringUtils.contains(groupName, bmName)) {
                    // The benchmark check wins over the composite check. Example: "Composition of
                    // Future X" with benchmark X becomes "X".
                    groupName = StringUtils.replace(groupName, "Composition of Future ", "");
                } else if (StringUtils.contains(groupName, compName)) {
                    groupName = StringUtils.replace(groupName, "Future ", "");
                }

                a = AssetFactory.getFutureAsset(fut.getIdentity(), bmName, compName, groupName);
            } else if (av.getAsset() instanceof CompositeAsset) {
                CompositeAsset ca = (CompositeAsset) av.getAsset();
                String groupName = ca.getAssetCompositionGroup().getIdentity();
                a = AssetFactory.getCompositeAsset(ca.getIdentity(), groupName);
            } else {
                a = AssetFactory.getSimpleAsset(av.getAsset().getIdentity());
            }
            sbp.addAsset(a, av.getValue());
        }
        // The reference size is stored as a value in the workspace base currency that the caller
        // looked up.
        sbp.setSpecificReferenceValue(new CurrencyValue(curr, acct.getReferenceSize()));
        return sbp;
    }

    /**
     * Deletes the account from the database.
     *
     * @param portfolioName
     *            The identity of the account to delete.
     * @param conn
     *            The connection info.
     */
    public void deleteAccount(String portfolioName, IDataConnection conn) {
        getDatabaseConnection(conn);
        try {
            dctx_.deletePortfolios(portfolioName);
        } catch (ModelObjectNotFoundException ex) {
            // A missing portfolio surfaces as IllegalArgumentException, with the original
            // exception as cause.
            throw new IllegalArgumentException(ex);
        }
    }

    /**
     * Returns the currency object with a specified identity
     *
     * @param currencyId
     *            of currency
     * @return currency object
     */
    private static Currency getCurrency(String currencyId, IDataConnection conn) {
        getDatabaseConnection(conn);
        Currency c;
        c = dctx_.getCurrency(currencyId);
        return c;
    }

    /**
     * Writes a PP 6.x Account to database. The identity of the account will be used in the database.
     * 
     * @deprecated The compataiblity layer no longer supports DataConnections with inline credentials. IDataConnection, used in
     *             the new interface calls, supports a broader range of connection mechanisms
     */
    @Deprecated
    public void writeAccount(String dburl, String userId, String pwd, Account acct) {
        // This overload always throws; only the IDataConnection overloads write.
        throw new UnsupportedOperationException("Using deprecated data connection. IDataConnection is now required.");
    }

    /**
     * Deletes the account from the database.
     *
     * @param portfolioName
     *            The identity of the account to delete.
     * @deprecated The compataiblity layer no longer supports DataConnections with inline credentials. IDataConnection, used in
     *             the new interface calls, supports a broader range of connection mechanisms
     */
    @Deprecated
    public void deleteAccount(String portfolioName, String dburl, String userId, String pwd) {
        throw new UnsupportedOperationException("Using deprecated data connection. IDataConnection is now required.");
    }

    /**
     * Saves a strategy to the database.
     *
     * @param stg
     *            The Strategy.
     * @param overwriteStg
     *            The boolean flag indicating whether database should overwrite current object or not.
     * @param isSaveStrategyWithReference
     *            indicates whether the HST is saved along with the Strategy or not.
     * @throws InvalidParameterException
     *             if the strategy already persists in the database and overwrite is set to false.
     */
    public void saveStrategy(IDataConnection conn, Strategy stg, boolean overwriteStg, boolean isSaveStrategyWithReference) {
        saveStrategyToDatabase(conn, stg, overwriteStg, isSaveStrategyWithReference);
    }

    /**
     * @see DatabaseWriterUtils#saveStrategy(IDataConnection, Strategy, boolean, boolean)
     */
    public static void saveStrategyToDatabase(IDataConnection conn, Strategy stg, boolean overwriteStg,
            boolean isSaveStrategyWithReference) {
        getDatabaseConnection(conn);
        // Write permission is checked before existence, so a user without permission gets
        // AccessControlException even when the strategy is new or overwrite is set.
        if (dctx_.userCanWriteStrategy(stg.getIdentity())) {
            boolean stgExists = dctx_.strategyExists(stg.getIdentity());
            // Without overwrite, an existing strategy is rejected before anything is converted or
            // saved.
            if (!overwriteStg) {
                if (stgExists) {
                    throw new InvalidParameterException("Strategy " + stg.getIdentity() + " already exists in the database.");
                }
            }
            StrategyToDatabase stgProvider = new StrategyToDatabase();
            com.axioma.model.strategy.Strategy stg7x = stgProvider.convertStrategyTo7x(stg, isSaveStrategyWithReference);
            dctx_.saveStrategy(stg7x);

            // If saved from database, set the provider and processor
            Workspace ws = stg.getWorkspace();
            Provider provider = ws.getAssetProvider();
            // A processor is created only after the save, and only when the workspace asset
            // provider is database-backed and the strategy has no provider yet. Its properties
            // name this strategy.
            if ((provider instanceof DatabaseProviderDAO) && stg.getProvider() == null) {
                Properties stgProps = provider.getExternalReference().getReferenceProperties();
                Properties props = StrategyFromDatabase.createProperties(stgProps);
                props.setProperty("strategies", stg.getIdentity());

                StrategyFromDatabase.createDAOProcessor(provider.getClass(), props, ws);
            }

        } else {
            throw new AccessControlException("You do not have permission to write the strategy " + stg.getIdentity()
                    + " to the database.");
        }
    }

    /**
     * Return strategy in json format.
     * 
     * @param stgName
     *            the strategy name
     * @param conn
     *            the database connection to use
     * @return json that strategy converted to
     */
    public String getStrategyJson(String stgName, IDataConnection conn) {
        Preconditions.checkNotNull(stgName, "Strategy name can't be null");
        getDatabaseConnection(conn);
        com.axioma.model.strategy.Strategy stg7x = dctx_.getStrategy(stgName);
        // Without serializeSpecialFloatingPointValues, Gson throws on NaN or infinite doubles.
        // With it, they are written as NaN, Infinity and -Infinity.
        GsonBuilder gsonBuilder = new GsonBuilder().serializeSpecialFloatingPointValues();
        gsonBuilder.setPrettyPrinting();
        Gson gson = gsonBuilder.create();
        return gson.toJson(stg7x);
    }

    /**
     * Deletes a strategy from the database.
     *
     * @param stgName
     *            The strategy name.
     * @param conn
     *            The DataConnection to the database.
     */
    public void deleteStrategy(String stgName, IDataConnection conn) {
        deleteStrategyFromDatabase(stgName, conn);
    }

    /**
     * Delete a strategy from the database.
     *
     * @param stgName
     *            The strategy name.
     * @param conn
     *            The DataConnection to the database.
     * @see DatabaseWriterUtils#deleteStrategy(String, IDataConnection)
     */
    public static void deleteStrategyFromDatabase(String stgName, IDataConnection conn) {
        getDatabaseConnection(conn);
        if (dctx_.userCanWriteStrategy(stgName)) {
            dctx_.deleteStrategy(stgName);
        } else {
            throw new AccessControlException("You do not have permission to write the strategy " + stgName
                    + " to the database.");
        }
    }

    /**
     * Saves the access model for a strategy to the database.
     * 
     * @param conn
     *            The DataConnection to the database.
     * @param strategyName
     *            The strategy name.
     * @param strategyAccessModel
     *            The strategy's access model object.
     */
    public void saveStrategyAccessModel(IDataConnection conn, String strategyName, AccessModel strategyAccessModel) {
        getDatabaseConnection(conn);
        if (dctx_.userCanWriteStrategy(strategyName)) {
            // Access models are saved only for strategies that already exist; any other name
            // raises IllegalArgumentException.
            if (dctx_.strategyExists(strategyName)) {
                // The permission type crosses between the two enums by name, so the name has to be
                // one that fromName accepts.
                dctx_.saveStrategyAccessModel(strategyName,
                        new com.axioma.idatacontroller.model.AccessModel(strategyAccessModel.getOwner(), strategyAccessModel
                                .getSharedGroup(),
                                PermissionType.fromName(strategyAccessModel.getPermissionType().getPermissionTypeName())));
            } else {
                throw new IllegalArgumentException("The strategy '" + strategyName + "' does not exist in the database.");
            }
        } else {
            throw new AccessControlException("You do not have permission to write the strategy '" + strategyName
                    + "' to the database.");
        }
    }

    /**
     * Rename a Strategy stored in the Database.
     * 
     * @param conn
     *            DataConnection
     * @param stg
     *            Strategy object to be saved
     * @param newStgName
     *            New name for this strategy
     */
    public void renameStrategy(IDataConnection conn, Strategy stg, String newStgName) {
        getDatabaseConnection(conn);
        if (dctx_.userCanWriteStrategy(stg.getIdentity())) {
            StrategyToDatabase stgProvider = new StrategyToDatabase();
            // The strategy is converted without the reference, as saveStrategy does when
            // isSaveStrategyWithReference is false.
            com.axioma.model.strategy.Strategy stg7x = stgProvider.convertStrategyTo7x(stg, false);
            dctx_.renameStrategy(stg7x, newStgName);
        } else {
            throw new AccessControlException("You do not have permission to rename the strategy " + stg.getIdentity()
                    + " in the database.");
        }
    }

    /**
     * Clones the database strategy with the name <strategyName> to the clone strategy name provided.
     */
    public void cloneDatabaseStrategy(IDataConnection conn, String strategyName, String cloneStrategyName) {
        getDatabaseConnection(conn);
        // The target name is checked before read permission on the source. A name that is already
        // taken also raises AccessControlException.
        if (!dctx_.strategyExists(cloneStrategyName)) {
            if (dctx_.userCanReadStrategy(strategyName)) {
                com.axioma.model.strategy.Strategy strategy = dctx_.getStrategy(strategyName);
                // The clone receives the name, description and date here, plus only the parts set
                // on the next lines.
                com.axioma.model.strategy.Strategy cloneStrategy = new com.axioma.model.strategy.Strategy(cloneStrategyName,
                        strategy.getDescription(), strategy.getDate());

                cloneStrategy.setOptions(strategy.getOptions());
                cloneStrategy.setLocalUniverse(strategy.getLocalUniverse());
                cloneStrategy.addObjectiveTerms(strategy.getObjectiveTerms());
                cloneStrategy.addObjectives(strategy.getObjectives());
                cloneStrategy.addConstraints(strategy.getConstraints());

                dctx_.saveStrategy(cloneStrategy);
            } else {
                throw new AccessControlException("You do not have permission to read the strategy " + strategyName
                        + " in the database.");
            }
        } else {
            throw new AccessControlException(
                    String.format("Cannot clone the strategy [%s] as a strategy already exists in the database with name [%s]",
                            strategyName, cloneStrategyName));
        }
    }
}
