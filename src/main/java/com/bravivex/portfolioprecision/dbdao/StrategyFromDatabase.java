/*
 * Builds a workspace Strategy from a stored strategy model in two passes. The preview pass walks
 * the local universe, objective terms and constraints, and records under a category key each name
 * that the provider's data controller knows but the workspace lacks. If anything was recorded, an
 * instance of the provider's own class is run as a DAO processor with properties listing those
 * names, so they are loaded into the workspace. The conversion pass then creates the Strategy and
 * copies options, objectives, local universe, constraints and priorities, with lookup and priority
 * failures in this class kept as warnings. The loadElements multimap and the warnings list are
 * shared with the objective and constraint handlers.
 */
package com.bravivex.portfolioprecision.dbdao;

import com.axioma.model.Tag;
import com.axioma.model.strategy.Constraint;
import com.axioma.model.strategy.ElementType;
import com.axioma.model.strategy.LocalUniverse;
import com.axioma.model.strategy.Objective;
import com.axioma.model.strategy.ObjectiveTerm;
import com.axioma.model.strategy.StrategyOptions;
import com.bravivex.portfolioprecision.Account;
import com.bravivex.portfolioprecision.Asset;
import com.bravivex.portfolioprecision.AssetSet;
import com.bravivex.portfolioprecision.Group;
import com.bravivex.portfolioprecision.Metagroup;
import com.bravivex.portfolioprecision.ReferencedElement;
import com.bravivex.portfolioprecision.RiskModel;
import com.bravivex.portfolioprecision.Workspace;
import com.bravivex.portfolioprecision.io.dao.DAOProcessor;
import com.bravivex.portfolioprecision.modelutils.strategy.StrategyConstants;
import com.bravivex.portfolioprecision.optimization.ConstraintHierarchy;
import com.bravivex.portfolioprecision.optimization.Strategy;
import com.google.common.base.Joiner;
import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Lists;
import com.google.common.collect.Multimap;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

public class StrategyFromDatabase {

    private final Workspace ws;
    /**
     * Passed by reference to both handlers and returned as-is by getWarnings, so callers see every
     * warning added during conversion.
     */
    private final List<String> warnings = new ArrayList<>();
    private final ADataMasterProviderDAO provider;
    /**
     * Keys used here are "Groups", "Benchmarks", "Accounts", "Metagroups" and "RiskModels";
     * ArrayListMultimap keeps duplicate names, which are dropped later when each key is copied
     * into a HashSet.
     */
    private final Multimap<String, String> loadElements = ArrayListMultimap.<String, String>create();

    /**
     * Holds the Strategy created by convertStrategyTo6x for rollBack; rollBack sets it to null, so
     * it must run after conversion, not before.
     */
    private Collection<ReferencedElement> createdObjects_;

    public StrategyFromDatabase(final Workspace ws, final ADataMasterProviderDAO provider) {
        this.ws = ws;
        this.provider = provider;
        this.createdObjects_ = Lists.newArrayList();
    }

    public List<String> getWarnings() {
        return warnings;
    }

    /**
     * Preview runs first because the conversion steps look elements up in ws; anything loaded by
     * the DAO processor in between becomes visible to those lookups.
     */
    public Strategy convertStrategyTo6x(final com.axioma.model.strategy.Strategy stg7x) {

        previewLocalUniverse(stg7x.getLocalUniverse());

        final ObjectivesFromDatabase objHandler = new ObjectivesFromDatabase(ws,warnings, provider, loadElements);
        for (ObjectiveTerm objterm7x : stg7x.getObjectiveTerms()) {
            objHandler.previewObjectiveTerm(objterm7x);
        }

        final ConstraintsFromDatabase constHandler = new ConstraintsFromDatabase(ws,warnings, provider, loadElements);
        for (final Constraint con7x : stg7x.getConstraints()) {
            constHandler.previewConstraint(con7x);
        }


        // When the preview recorded nothing, no properties are built and no DAO processor runs.
        if (!loadElements.isEmpty()) {

            final Properties props = createProperties(provider.props_);

            // Multimap.get returns an empty collection for an absent key, so the emptiness test is
            // what skips the property; e.g. Groups ["A","B","A"] becomes user-atts "A,B" or "B,A",
            // since HashSet order is not fixed.
            final Set<String> groups = new HashSet(loadElements.get("Groups"));
            if (groups != null && !groups.isEmpty()) {
                props.setProperty("user-atts", Joiner.on(",").join(groups));
            }

            final Set<String> benchmarks = new HashSet(loadElements.get("Benchmarks"));
            if (benchmarks != null && !benchmarks.isEmpty()) {
                props.setProperty("benchmark-ids", Joiner.on(",").join(benchmarks));
            }

            final Set<String> accounts = new HashSet(loadElements.get("Accounts"));
            if (accounts != null && !accounts.isEmpty()) {
                props.setProperty("account-id", Joiner.on(",").join(accounts));
            }

            final Set<String> classifications = new HashSet(loadElements.get("Metagroups"));
            if (classifications != null && !classifications.isEmpty()) {
                props.setProperty("custom-classifications", Joiner.on(",").join(classifications));
            }

            final Set<String> riskModels = new HashSet(loadElements.get("RiskModels"));
            if (riskModels != null && !riskModels.isEmpty()) {
                props.setProperty("riskmodel-id", Joiner.on(",").join(riskModels));
            }

            // Uses the provider's runtime class as the processor type; any failure comes back as
            // IllegalArgumentException and ends the conversion.
            createDAOProcessor(provider.getClass(), props, ws);
        }

        // Created only after loading, so the handlers below can resolve the newly loaded groups,
        // benchmarks and other elements.
        Strategy stg = new Strategy(ws, stg7x.getName(), stg7x.getDescription(), stg7x.getDate().toDate());
        createdObjects_.add(stg);

        StrategyOptions stgOpts = stg7x.getOptions();

        stg.setAllowShorting(stgOpts.isAllowShorting());
        stg.setIgnoreCompliance(stgOpts.isIgnoreCompliance());
        stg.setIgnoreRoundLots(stgOpts.isIgnoreRoundLots());
        stg.setAllowGrandfathering(stgOpts.isAllowGrandfathering());
        stg.setAllowCrossover(stgOpts.isAllowCrossover());

        for (ObjectiveTerm objterm7x : stg7x.getObjectiveTerms()) {
            objHandler.convertObjectiveTermTo6x(objterm7x, stg);
        }

        for (Objective obj7x : stg7x.getObjectives()) {
            objHandler.convertObjectiveTo6x(obj7x, stg);
        }

        convertLocalUniverseTo6x(stg7x.getLocalUniverse(), stg);

        ConstraintHierarchy constraintHierarchy = stg.getConstraintHierarchy();
        // The hierarchy's enabled flag is set before any priorities are assigned in the loop
        // below.
        constraintHierarchy.setEnabled(stgOpts.isConstraintHierarchyEnabled());

        for (Constraint con7x : stg7x.getConstraints()) {
            constHandler.convertConstraintFrom7x(con7x, stg);

            Integer priority = con7x.getPriority();
            // A priority is applied only when it is positive and a constraint with that name now
            // exists in stg; e.g. priority 0 or null leaves the constraint out of the hierarchy,
            // and so does a constraint that conversion did not create.
            if (priority != null && priority >0 && stg.getConstraint(con7x.getName()) != null) {
                try {
                    constraintHierarchy.setPriority(stg.getConstraint(con7x.getName()), priority);
                } catch (IllegalArgumentException e) {
                    // A rejected priority is kept as a warning and the loop goes on with the next
                    // constraint.
                    warnings.add("error setting priority : " + con7x.getName() + " " + e.getMessage());
                }
            }
        }

        return stg;
    }

    /**
     * Only GROUP and METAGROUP entries can trigger loading; missing assets and sets are reported
     * later by convertLocalUniverseTo6x.
     */
    private void previewLocalUniverse(LocalUniverse lu7x) {
        for (LocalUniverse.Entry entry : lu7x.getActionEntries()) {
            ElementType type = entry.getType();
            String name = entry.getName();
            if (type.equals(ElementType.GROUP)) {
                addMissingAttributes(name, ws, provider, loadElements, false);
            } else if (type.equals(ElementType.METAGROUP)) {
                addMissingClassifications(name, ws, provider, loadElements);
            }
        }
    }

    /**
     * Records name only when ws has no group of that name, the name is not blank and the data
     * controller reports the attribute; otherwise nothing is added.
     */
    protected static void addMissingAttributes(String name, final Workspace ws, final ADataMasterProviderDAO provider, final Multimap<String, String> loadElements, final boolean isBenchmark) {
        // check if group already exists.
        Group g = ws.getGroup(name);
        if (g == null && StringUtils.isNotBlank(name)) {
            // Check to see if the attribute already exists in xpdb.
            boolean attrExists = provider.getDataController().attributeExists(name);
            if (attrExists) {
                    Set<Tag> tags = provider.getDataController().getTagsForAttributeName(name);
                    // The category is "Benchmarks" when the attribute carries the BENCHMARK tag or
                    // isBenchmark is true; e.g. empty tags with isBenchmark false give "Groups".
                    loadElements.put((!tags.contains(Tag.BENCHMARK) && !isBenchmark ) ? "Groups" : "Benchmarks", name);
            }
        }
    }

    /**
     * Same checks as addMissingAttributes, for metagroups; a name is recorded under "Metagroups"
     * only if the controller reports the classification.
     */
    protected static void addMissingClassifications(String name, final Workspace ws, final ADataMasterProviderDAO provider, final Multimap<String, String> loadElements) {
        // check if metagroup already exists.
        Metagroup mg = ws.getMetagroup(name);
        if (mg == null && StringUtils.isNotBlank(name)) {
            // Check to see if the classification already exists in xpdb.
            boolean classificationExists = provider.getDataController().classificationExists(name);
            if (classificationExists) {
                    loadElements.put("Metagroups", name);
            }
        }
    }

    /**
     * Records under "Accounts" a non-blank name that ws lacks and the controller reports as an
     * existing portfolio.
     */
    protected static void addMissingAccounts(String name, final Workspace ws, final ADataMasterProviderDAO provider, final Multimap<String, String> loadElements) {
        // check if account already exists.
        Account act = ws.getAccount(name);
        if (act == null && StringUtils.isNotBlank(name)) {
            // Check to see if the account already exists in xpdb.
            boolean acctExists = provider.getDataController().portfolioExists(name);
            if (acctExists) {
                    loadElements.put("Accounts", name);
            }
        }
    }

    /**
     * Records under "RiskModels" a non-blank name that ws lacks and the controller reports as an
     * existing factor risk model.
     */
    protected static void addMissingRiskModels(String name, final Workspace ws, final ADataMasterProviderDAO provider, final Multimap<String, String> loadElements) {
        // check if RiskModel already exists.
        RiskModel rm = ws.getRiskModel(name);
        if (rm == null && StringUtils.isNotBlank(name)) {
            // Check to see if the rm already exists in xpdb.
            boolean rmExists = provider.getDataController().factorRiskModelExists(name);
            if (rmExists) {
                    loadElements.put("RiskModels", name);
            }
        }
    }

    /**
     * Replays the action entries in order; an element missing from ws gives a warning and is
     * skipped, any action other than INCLUDE excludes, and types other than the four handled are
     * passed over silently.
     */
    private void convertLocalUniverseTo6x(final LocalUniverse lu7x, final Strategy strategy) {
        final com.bravivex.portfolioprecision.optimization.LocalUniverse lu = strategy.getLocalUniverse();
        // Cleared first so only the stored entries remain in the strategy's local universe.
        lu.reset();

        for (final LocalUniverse.Entry entry : lu7x.getActionEntries()) {
            final ElementType type = entry.getType();
            final String name = entry.getName();
            if (type.equals(ElementType.ASSET)) {
                final Asset a = ws.findAsset(name);
                if (a == null) {
                    warnings.add(StrategyConstants.handleFatalInvalidReference("Asset", name) + "in Local Universe");
                    continue;
                }
                try {
                    if (entry.getAction().equals(LocalUniverse.ActionType.INCLUDE)) {
                        lu.includeAsset(a);
                    } else {
                        lu.excludeAsset(a);
                    }
                } catch (IllegalArgumentException e) {
                    warnings.add("error adding asset : " + name + " in Local Universe " + e.getMessage());
                }
            } else if (type.equals(ElementType.GROUP)) {
                final Group g = ws.getGroup(name);
                if (g == null) {
                    warnings.add(StrategyConstants.handleFatalInvalidReference("Group", name) + "in Local Universe");
                    continue;
                }
                try {
                    if (entry.getAction().equals(LocalUniverse.ActionType.INCLUDE)) {
                        lu.includeGroup(g);
                    } else {
                        lu.excludeGroup(g);
                    }
                } catch (IllegalArgumentException e) {
                    warnings.add("error adding group : " + name + " in Local Universe " + e.getMessage());
                }
            } else if (type.equals(ElementType.METAGROUP)) {
                final Metagroup mg = ws.getMetagroup(name);
                if (mg == null) {
                    warnings.add(StrategyConstants.handleFatalInvalidReference("Metagroup", name) + "in Local Universe");
                    continue;
                }
                try {
                    if (entry.getAction().equals(LocalUniverse.ActionType.INCLUDE)) {
                        lu.includeMetagroup(mg);
                    } else {
                        lu.excludeMetagroup(mg);
                    }
                } catch (IllegalArgumentException e) {
                    warnings.add("error adding metagroup : " + name + " in Local Universe " + e.getMessage());
                }
            } else if (type.equals(ElementType.SET)) {
                final AssetSet as = ws.getAssetSet(name);
                if (as == null) {
                    warnings.add(StrategyConstants.handleFatalInvalidReference("Set", name) + "in Local Universe");
                    continue;
                }
                try {
                    if (entry.getAction().equals(LocalUniverse.ActionType.INCLUDE)) {
                        lu.includeAssetSet(as);
                    } else {
                        lu.excludeAssetSet(as);
                    }
                } catch (IllegalArgumentException e) {
                    warnings.add("error adding assetset : " + name + " in Local Universe " + e.getMessage());
                }
            }
        }
    }

    /**
     * The cast is unchecked, so a class that is not a DAOProcessor, one without a usable no-arg
     * constructor, or a failure inside process all end in the catch, which prints the trace and
     * rethrows with only the message.
     */
    public static void createDAOProcessor(final Class daoClass, final Properties props, final Workspace ws) {
        try {

            @SuppressWarnings("unchecked")
            Class<? extends DAOProcessor> c = (Class<? extends DAOProcessor>) daoClass;

            // create the processor.
            final DAOProcessor daop = c.newInstance();
            daop.process(props, ws);

        } catch (Exception e) {
            e.printStackTrace();
            throw new IllegalArgumentException("unable to create tool: " + e.getMessage());
        }
    }

    /**
     * Create properties needed for this loader.
     *
     * @param stgProps Reuse some properties (like the date) for this loader.
     * @return the properties for the loader
     */
    public static Properties createProperties(final Properties stgProps) {

        // Copies each required key with a non-blank value from stgProps, then date if present even
        // when blank, then lookback-days and do-lookback only when non-blank; e.g. date "" is
        // copied as "", lookback-days "" is not.
        Properties props = new Properties();

        Set<String> keys = ADataMasterProviderDAO.propsReq.keySet();

        //reuse from Properties File.
        for (String key : keys) {
            String val = stgProps.getProperty(key);
            if (StringUtils.isNotBlank(val)) {
                props.setProperty(key, val);
            }
        }

        //inherit date.
        String date = stgProps.getProperty("date");

        if (date != null) {
            props.setProperty("date", date);
        }

        //inherit lookback-days.
        String lookbackDays = stgProps.getProperty("lookback-days");
        if (StringUtils.isNotBlank(lookbackDays)) {
            props.setProperty("lookback-days", lookbackDays);
        }

        //inherit do-lookback
        String doLookback = stgProps.getProperty("do-lookback");
        if (StringUtils.isNotBlank(doLookback)) {
            props.setProperty("do-lookback", doLookback);
        }

        return props;

    }

    /**
     * Destroys each created Strategy that is no longer referenced; the warning fires when nothing
     * was destroyed, e.g. one created object and zero destroyed gives endSize 1 equal to startSize
     * 1, and an empty list also gives 0 equal to 0.
     */
    void rollBack() {
        try {
            int startSize = createdObjects_.size();
            int destroyed = 0;
            for (ReferencedElement obj : createdObjects_) {
                if (obj instanceof ReferencedElement) {
                    boolean referenced = obj.isReferenced();
                    if (!referenced) {
                        if (obj instanceof Strategy) {
                            Strategy str = (Strategy) obj;
                            str.destroy();
                            destroyed++;
                        }
                    }
                }
            }
            int endSize = createdObjects_.size() - destroyed;
            if (endSize == startSize) { //Nothing changed
                warnings.add("Could not rollback all of the created elements");
            }
        } finally {
            // Runs even if destroy throws, so the list is always dropped after a rollback attempt.
            createdObjects_ = null;
        }
    }
}
