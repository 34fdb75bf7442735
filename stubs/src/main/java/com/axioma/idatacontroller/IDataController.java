/* Stand-in for the data platform's library: the data-controller API (implemented over PostgreSQL by com.axioma.datacontroller.JdbcDataController). */
package com.axioma.idatacontroller;

import com.axioma.datacontroller.DataControllerContext;
import com.axioma.idatacontroller.enums.AssetType;
import com.axioma.idatacontroller.model.AccessModel;
import com.axioma.idatacontroller.model.Group;
import com.axioma.idatacontroller.model.User;
import com.axioma.model.Tag;
import com.axioma.model.UnitType;
import com.axioma.model.account.AbstractPortfolio;
import com.axioma.model.account.PortfolioDefaults;
import com.axioma.model.asset.Asset;
import com.axioma.model.asset.CompositeAsset;
import com.axioma.model.attribute.Attribute;
import com.axioma.model.classification.Classification;
import com.axioma.model.classification.ClassificationScheme;
import com.axioma.model.currency.Currency;
import com.axioma.model.currency.CurrencyAttribute;
import com.axioma.model.riskmodel.FactorAttribute;
import com.axioma.model.riskmodel.FactorRiskModel;
import com.axioma.model.strategy.Strategy;
import com.axioma.model.task.Task;
import com.axioma.model.task.TaskInstance;
import com.axioma.model.task.TaskType;
import java.util.Collection;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import org.joda.time.LocalDate;

/**
 * Reads return null (or an empty set) when nothing is stored for the name and date; date ranges include both ends,
 * and a null start means no lower bound. A null name filter means all names.
 */
public interface IDataController {
    DataControllerContext getContext();

    boolean isDataSourceValid();

    void clearCaches();

    // users, groups, permissions (every user may read and write everything)
    SortedSet<User> getAllUsers();

    SortedSet<Group> getAllGroups();

    boolean userCanReadAttribute(String name);

    boolean userCanWriteAttribute(String name);

    boolean userCanReadClassification(String name);

    boolean userCanReadFactorRiskModel(String name);

    boolean userCanReadPortfolio(String name);

    boolean userCanWritePortfolio(String name);

    boolean userCanReadStrategy(String name);

    boolean userCanWriteStrategy(String name);

    Boolean userCanWriteStrategyAccessModel(String name);

    // assets and currencies
    Asset getAsset(String symbol);

    SortedSet<Asset> getAssetSet(AssetType type);

    SortedSet<Asset> getAssetSet(LocalDate from, LocalDate to);

    Currency getCurrency(String iso);

    CurrencyAttribute getCurrencyAttribute(String name, LocalDate date);

    // attributes
    boolean attributeExists(String name);

    @SuppressWarnings("rawtypes")
    Attribute getAttribute(String name, LocalDate date);

    /** Values of the given assets only (all when null). */
    @SuppressWarnings("rawtypes")
    Attribute getAttribute(String name, LocalDate date, Set<Asset> assets);

    Set<Attribute<?>> getAttributes(Set<String> names, LocalDate date);

    Set<Attribute<?>> getAttributes(Set<String> names, LocalDate date, Set<Asset> assets);

    SortedSet<LocalDate> getAttributeDates(String name, LocalDate from, LocalDate to);

    SortedSet<Attribute<?>> getAttributeHeaders(String name, LocalDate from, LocalDate to);

    SortedSet<Attribute<?>> getAttributeHeadersForTag(Tag tag, LocalDate from, LocalDate to);

    SortedSet<String> getAttributeNamesForTag(Tag tag);

    Set<String> getAttributeNamesForUnitType(UnitType unit);

    Set<String> getActiveAttributeNames(LocalDate from, LocalDate to);

    Set<String> getActiveAttributeNamesForTag(Tag tag, LocalDate from, LocalDate to);

    Set<Tag> getTagsForAttributeName(String name);

    void saveAttribute(Attribute<?> attribute);

    /** The attribute that holds the constituents of the future's underlying (benchmark or composite) on the date or within the roll-forward days. */
    Attribute<?> getUnderlyingCompositionAttributeForFutureAsset(CompositeAsset future, LocalDate date, int rollForwardDays,
            Map<CompositeAsset, RuntimeException> skipped);

    // classifications
    boolean classificationExists(String name);

    Set<String> getClassificationSchemeNames();

    ClassificationScheme getClassificationScheme(String name, LocalDate date);

    Classification getClassification(String name, LocalDate date);

    /** Constituents of the given assets only. */
    Classification getClassification(String name, LocalDate date, Set<Asset> assets);

    SortedSet<LocalDate> getClassificationDates(String name, LocalDate from, LocalDate to);

    Set<Classification> getClassificationHeadersForTag(Tag tag, LocalDate from, LocalDate to);

    // risk models and factor attributes
    boolean factorRiskModelExists(String name);

    SortedSet<String> getFactorRiskModelNames();

    Set<String> getActiveFactorRiskModelNames(LocalDate from, LocalDate to);

    SortedSet<LocalDate> getFactorRiskModelDates(String name, LocalDate from, LocalDate to);

    Set<FactorRiskModel> getFactorRiskModelHeaders(Set<String> names, LocalDate from, LocalDate to);

    FactorRiskModel getFactorRiskModel(String name, LocalDate date);

    /** Asset data of the given symbols only. */
    FactorRiskModel getFactorRiskModel(String name, LocalDate date, HashSet<String> symbols);

    /** Asset data of the given assets only. */
    FactorRiskModel getFactorRiskModel(String name, LocalDate date, Set<Asset> assets);

    SortedSet<LocalDate> getFactorExposureDates(String model, String factor, LocalDate from, LocalDate to);

    FactorAttribute getFactorAttribute(String name, LocalDate date);

    Set<FactorAttribute> getFactorAttributeHeaders(Set<String> names, LocalDate from, LocalDate to);

    Set<FactorAttribute> getFactorAttributeHeadersForTag(Tag tag, LocalDate from, LocalDate to);

    // portfolios
    boolean portfolioExists(String name);

    Set<String> getPortfolioNames();

    AbstractPortfolio getPortfolio(String name, LocalDate date);

    SortedSet<LocalDate> getPortfolioDates(String name, LocalDate from, LocalDate to);

    SortedSet<LocalDate> getPortfolioDateRange(String name, LocalDate from, LocalDate to);

    Set<AbstractPortfolio> getPortfolioHeaders(Set<String> names, LocalDate from, LocalDate to);

    void savePortfolio(AbstractPortfolio portfolio);

    /** Deletes the portfolio on all dates; ModelObjectNotFoundException when there is none. */
    void deletePortfolios(String name);

    PortfolioDefaults getPortfolioDefaults(String name);

    void savePortfolioDefaults(String name, PortfolioDefaults defaults);

    // strategies
    boolean strategyExists(String name);

    Collection<String> getStrategyNames();

    Strategy getStrategy(String name);

    void saveStrategy(Strategy strategy);

    void renameStrategy(Strategy strategy, String newName);

    void deleteStrategy(String name);

    AccessModel getStrategyAccessModel(String name);

    void saveStrategyAccessModel(String name, AccessModel model);

    // tasks
    boolean taskExists(String name, TaskType type);

    Task getTask(Task task);

    void saveTask(Task task);

    void saveTaskInstance(TaskInstance instance);

    /** Deletes the task, and its runs when 'withInstances'. */
    void deleteTask(Task task, boolean withInstances);
}
