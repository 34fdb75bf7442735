/* Stand-in for the data platform's library: the data controller, over PostgreSQL through JDBC with the schema of /datacontroller-schema.sql. */
package com.axioma.datacontroller;

import com.axioma.idatacontroller.IDataController;
import com.axioma.idatacontroller.enums.AssetType;
import com.axioma.idatacontroller.enums.PermissionType;
import com.axioma.idatacontroller.exception.ModelObjectNotFoundException;
import com.axioma.idatacontroller.model.AccessModel;
import com.axioma.idatacontroller.model.Group;
import com.axioma.idatacontroller.model.User;
import com.axioma.model.Tag;
import com.axioma.model.UnitType;
import com.axioma.model.account.AbstractPortfolio;
import com.axioma.model.account.PortfolioDefaults;
import com.axioma.model.account.ReferenceValueType;
import com.axioma.model.asset.Asset;
import com.axioma.model.asset.AssetFactory;
import com.axioma.model.asset.CashAsset;
import com.axioma.model.asset.CompositeAsset;
import com.axioma.model.asset.FutureAsset;
import com.axioma.model.attribute.Attribute;
import com.axioma.model.classification.Classification;
import com.axioma.model.classification.ClassificationNode;
import com.axioma.model.classification.ClassificationScheme;
import com.axioma.model.currency.Currency;
import com.axioma.model.currency.CurrencyAttribute;
import com.axioma.model.currency.CurrencyValue;
import com.axioma.model.exception.IncompatibleSchemaException;
import com.axioma.model.riskmodel.FactorAttribute;
import com.axioma.model.riskmodel.FactorRiskModel;
import com.axioma.model.riskmodel.SpecificCovariance;
import com.axioma.model.strategy.Strategy;
import com.axioma.model.task.Task;
import com.axioma.model.task.TaskInstance;
import com.axioma.model.task.TaskType;
import com.axioma.utils.DataSourceProperties;
import com.axioma.utils.exception.ValidationException;
import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Multimap;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.stream.Collectors;
import org.apache.commons.math3.linear.Array2DRowRealMatrix;
import org.joda.time.DateTime;
import org.joda.time.LocalDate;

public class JdbcDataController implements IDataController {
    /** Version of /datacontroller-schema.sql, kept in dc_schema_version. */
    static final int SCHEMA_VERSION = 1;
    private static final LocalDate FIRST = new LocalDate(1, 1, 1);
    private static final LocalDate LAST = new LocalDate(9999, 12, 31);
    private static final String ASSET = "a.kind, a.composition, a.benchmark, a.composite";
    private static final Gson GSON = new GsonBuilder().serializeSpecialFloatingPointValues().create();

    private final Connection conn;
    private final DataControllerContext context;

    @FunctionalInterface
    private interface Row<T> {
        T get(ResultSet r) throws SQLException;
    }

    private JdbcDataController(Connection conn, DataControllerContext context) {
        this.conn = conn;
        this.context = context;
    }

    /** Logs in with the data source's user and password, creates missing tables and checks the schema version. */
    public static JdbcDataController connect(DataSourceProperties dsp, UserCredentials user)
            throws ValidationException, IncompatibleSchemaException {
        JdbcDataController dc;
        try {
            dc = new JdbcDataController(DriverManager.getConnection(dsp.getUrl(), dsp.getUser(), dsp.getPass()),
                    new DataControllerContext(user, dsp));
        } catch (SQLException e) {
            throw new ValidationException("Cannot connect to " + dsp.getUrl() + ": " + e.getMessage());
        }
        dc.createSchema();
        return dc;
    }

    private void createSchema() throws IncompatibleSchemaException {
        try (InputStream in = getClass().getResourceAsStream("/datacontroller-schema.sql"); Statement st = conn.createStatement()) {
            String sql = new String(in.readAllBytes(), StandardCharsets.UTF_8).replaceAll("(?m)^--.*$", "");
            for (String s : sql.split(";")) {
                if (!s.isBlank()) {
                    st.execute(s);
                }
            }
        } catch (IOException | SQLException e) {
            throw new IllegalStateException("Cannot create the data controller schema: " + e.getMessage(), e);
        }
        List<Integer> v = query("SELECT version FROM dc_schema_version", r -> r.getInt(1));
        if (v.isEmpty()) {
            update("INSERT INTO dc_schema_version (version) VALUES (?)", SCHEMA_VERSION);
        } else if (v.get(0) != SCHEMA_VERSION) {
            throw new IncompatibleSchemaException("Schema version " + v.get(0) + " found, " + SCHEMA_VERSION + " expected");
        }
    }

    /** Throws unless the application user is in dc_user with this password. */
    public void checkPassword() throws ValidationException {
        UserCredentials u = context.getUserCredentials();
        if (!query("SELECT password FROM dc_user WHERE name = ?", r -> r.getString(1), u.getUsername()).contains(u.getPassword())) {
            try {
                conn.close();
            } catch (SQLException e) {
                // the login failed anyway
            }
            throw new ValidationException("Unknown user or wrong password: " + u.getUsername());
        }
    }

    // ---- JDBC helpers: every value goes in as a parameter

    private PreparedStatement prepare(String sql, Object... args) throws SQLException {
        PreparedStatement ps = conn.prepareStatement(sql);
        for (int i = 0; i < args.length; i++) {
            Object a = args[i];
            if (a instanceof LocalDate) {
                a = java.sql.Date.valueOf(a.toString());
            } else if (a instanceof DateTime) {
                a = new Timestamp(((DateTime) a).getMillis());
            } else if (a instanceof String[]) {
                a = conn.createArrayOf("text", (String[]) a);
            }
            ps.setObject(i + 1, a);
        }
        return ps;
    }

    private <T> List<T> query(String sql, Row<T> row, Object... args) {
        try (PreparedStatement ps = prepare(sql, args); ResultSet r = ps.executeQuery()) {
            List<T> list = new ArrayList<>();
            while (r.next()) {
                list.add(row.get(r));
            }
            return list;
        } catch (SQLException e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

    private int update(String sql, Object... args) {
        try (PreparedStatement ps = prepare(sql, args)) {
            return ps.executeUpdate();
        } catch (SQLException e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

    private boolean exists(String sql, Object... args) {
        return !query(sql, r -> true, args).isEmpty();
    }

    private SortedSet<LocalDate> dates(String sql, Object... args) {
        return new TreeSet<>(query(sql, r -> date(r, 1), args));
    }

    /** Runs the writes in one transaction. */
    private void tx(Runnable writes) {
        try {
            conn.setAutoCommit(false);
            try {
                writes.run();
                conn.commit();
            } catch (RuntimeException e) {
                conn.rollback();
                throw e;
            } finally {
                conn.setAutoCommit(true);
            }
        } catch (SQLException e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

    private static LocalDate date(ResultSet r, int col) throws SQLException {
        java.sql.Date d = r.getDate(col);
        return d == null ? null : LocalDate.parse(d.toString());
    }

    private static LocalDate lo(LocalDate d) {
        return d == null ? FIRST : d;
    }

    private static LocalDate hi(LocalDate d) {
        return d == null ? LAST : d;
    }

    private static Set<Tag> tags(ResultSet r, int col) throws SQLException {
        Set<Tag> tags = new LinkedHashSet<>();
        java.sql.Array a = r.getArray(col);
        if (a != null) {
            for (String s : (String[]) a.getArray()) {
                tags.add(new Tag(s));
            }
        }
        return tags;
    }

    private static String[] tagArray(Set<Tag> tags) {
        return tags.stream().map(Tag::getName).toArray(String[]::new);
    }

    /** The asset whose symbol is in column 'symbol' and whose kind, composition, benchmark, composite start at 'kind'. */
    private static Asset asset(ResultSet r, int symbol, int kind) throws SQLException {
        String s = r.getString(symbol);
        String k = r.getString(kind);
        if (AssetType.CASH.name().equals(k)) {
            return AssetFactory.getCashAsset(s);
        } else if (AssetType.COMPOSITE.name().equals(k)) {
            return AssetFactory.getCompositeAsset(s, r.getString(kind + 1));
        } else if (AssetType.FUTURE.name().equals(k)) {
            return AssetFactory.getFutureAsset(s, r.getString(kind + 2), r.getString(kind + 3), r.getString(kind + 1));
        }
        return AssetFactory.getSimpleAsset(s);
    }

    private static Set<String> symbols(Collection<Asset> assets) {
        return assets == null ? null : assets.stream().filter(Objects::nonNull).map(Asset::getSymbol).collect(Collectors.toSet());
    }

    // ---- connection, users, permissions

    @Override
    public DataControllerContext getContext() {
        return context;
    }

    @Override
    public boolean isDataSourceValid() {
        try {
            return conn.isValid(5);
        } catch (SQLException e) {
            return false;
        }
    }

    /** Nothing is cached: every read goes to the database. */
    @Override
    public void clearCaches() {
    }

    @Override
    public SortedSet<User> getAllUsers() {
        return new TreeSet<>(query("SELECT name FROM dc_user", r -> new User(r.getString(1))));
    }

    @Override
    public SortedSet<Group> getAllGroups() {
        return new TreeSet<>(query("SELECT name FROM dc_group", r -> new Group(r.getString(1))));
    }

    @Override
    public boolean userCanReadAttribute(String name) {
        return true;
    }

    @Override
    public boolean userCanWriteAttribute(String name) {
        return true;
    }

    @Override
    public boolean userCanReadClassification(String name) {
        return true;
    }

    @Override
    public boolean userCanReadFactorRiskModel(String name) {
        return true;
    }

    @Override
    public boolean userCanReadPortfolio(String name) {
        return true;
    }

    @Override
    public boolean userCanWritePortfolio(String name) {
        return true;
    }

    @Override
    public boolean userCanReadStrategy(String name) {
        return true;
    }

    @Override
    public boolean userCanWriteStrategy(String name) {
        return true;
    }

    @Override
    public Boolean userCanWriteStrategyAccessModel(String name) {
        return Boolean.TRUE;
    }

    // ---- assets and currencies

    @Override
    public Asset getAsset(String symbol) {
        List<Asset> l = query("SELECT a.symbol, " + ASSET + " FROM dc_asset a WHERE a.symbol = ?", r -> asset(r, 1, 2), symbol);
        return l.isEmpty() ? null : l.get(0);
    }

    @Override
    public SortedSet<Asset> getAssetSet(AssetType type) {
        return new TreeSet<>(query("SELECT a.symbol, " + ASSET + " FROM dc_asset a WHERE a.kind = ?", r -> asset(r, 1, 2), type.name()));
    }

    @Override
    public SortedSet<Asset> getAssetSet(LocalDate from, LocalDate to) {
        return new TreeSet<>(query("SELECT a.symbol, " + ASSET + " FROM dc_asset a WHERE (a.from_date IS NULL OR a.from_date <= ?)"
                + " AND (a.thru_date IS NULL OR a.thru_date >= ?)", r -> asset(r, 1, 2), hi(to), lo(from)));
    }

    private void saveAsset(Asset a) {
        AssetType kind = a instanceof FutureAsset ? AssetType.FUTURE : a instanceof CompositeAsset ? AssetType.COMPOSITE
                : a instanceof CashAsset ? AssetType.CASH : AssetType.SIMPLE;
        update("INSERT INTO dc_asset (symbol, kind, composition, benchmark, composite) VALUES (?, ?, ?, ?, ?) ON CONFLICT (symbol) DO NOTHING",
                a.getSymbol(), kind.name(), a instanceof CompositeAsset ? ((CompositeAsset) a).getCompositionAttributeName() : null,
                a instanceof FutureAsset ? ((FutureAsset) a).getBenchmarkContainingComposition() : null,
                a instanceof FutureAsset ? ((FutureAsset) a).getCompositeAssetContainingComposition() : null);
    }

    @Override
    public Currency getCurrency(String iso) {
        List<Currency> l = query("SELECT iso, description FROM dc_currency WHERE iso = ?", r -> new Currency(r.getString(1), r.getString(2)), iso);
        return l.isEmpty() ? null : l.get(0);
    }

    @Override
    public CurrencyAttribute getCurrencyAttribute(String name, LocalDate date) {
        CurrencyAttribute a = new CurrencyAttribute(name);
        List<Object> l = query("SELECT iso, value FROM dc_currency_value WHERE name = ? AND date = ?", r -> {
            a.put(new Currency(r.getString(1), null), r.getDouble(2));
            return null;
        }, name, date);
        return l.isEmpty() ? null : a;
    }

    // ---- attributes

    @Override
    public boolean attributeExists(String name) {
        return exists("SELECT 1 FROM dc_attribute WHERE name = ?", name);
    }

    /** The attribute's name, description, unit and tags, or null. */
    private Attribute<Object> header(String name, LocalDate date) {
        List<Attribute<Object>> l = query("SELECT description, unit, tags FROM dc_attribute WHERE name = ?", r -> {
            Attribute<Object> a = new Attribute<>(name, r.getString(1), date, UnitType.valueOf(r.getString(2)));
            tags(r, 3).forEach(a::addTag);
            return a;
        }, name);
        return l.isEmpty() ? null : l.get(0);
    }

    /** The values on the date of the given symbols (all when null), or null when the date has no value. */
    private Attribute<Object> attribute(String name, LocalDate date, Set<String> symbols) {
        Attribute<Object> a = header(name, date);
        if (a == null) {
            return null;
        }
        List<Object> rows = query("SELECT v.symbol, " + ASSET + ", v.num_value, v.text_value, v.currency FROM dc_attribute_value v"
                + " LEFT JOIN dc_asset a ON a.symbol = v.symbol WHERE v.name = ? AND v.date = ?", r -> {
                    if (symbols == null || symbols.contains(r.getString(1))) {
                        Object v = r.getObject(6);
                        if (a.getUnitType() == UnitType.TEXT) {
                            v = r.getString(7);
                        } else if (UnitType.CURRENCY_VALUE_UNITS.contains(a.getUnitType())) {
                            v = new CurrencyValue(new Currency(r.getString(8), null), r.getDouble(6));
                        }
                        a.put(asset(r, 1, 2), v);
                    }
                    return null;
                }, name, date);
        return rows.isEmpty() ? null : a;
    }

    @SuppressWarnings("rawtypes")
    @Override
    public Attribute getAttribute(String name, LocalDate date) {
        return attribute(name, date, null);
    }

    @SuppressWarnings("rawtypes")
    @Override
    public Attribute getAttribute(String name, LocalDate date, Set<Asset> assets) {
        return attribute(name, date, symbols(assets));
    }

    @Override
    public Set<Attribute<?>> getAttributes(Set<String> names, LocalDate date) {
        return getAttributes(names, date, null);
    }

    @Override
    public Set<Attribute<?>> getAttributes(Set<String> names, LocalDate date, Set<Asset> assets) {
        Set<Attribute<?>> set = new LinkedHashSet<>();
        for (String n : names) {
            Attribute<?> a = attribute(n, date, symbols(assets));
            if (a != null) {
                set.add(a);
            }
        }
        return set;
    }

    @Override
    public SortedSet<LocalDate> getAttributeDates(String name, LocalDate from, LocalDate to) {
        return dates("SELECT DISTINCT date FROM dc_attribute_value WHERE name = ? AND date BETWEEN ? AND ?", name, lo(from), hi(to));
    }

    /** Names (with the tag, if given) that have values in the range, each with its latest date there. */
    private Map<String, LocalDate> active(Tag tag, LocalDate from, LocalDate to) {
        Map<String, LocalDate> map = new LinkedHashMap<>();
        String sql = "SELECT t.name, MAX(v.date) FROM dc_attribute t JOIN dc_attribute_value v ON v.name = t.name"
                + " WHERE v.date BETWEEN ? AND ?" + (tag == null ? "" : " AND ? = ANY(t.tags)") + " GROUP BY t.name ORDER BY t.name";
        Object[] args = tag == null ? new Object[] {lo(from), hi(to)} : new Object[] {lo(from), hi(to), tag.getName()};
        query(sql, r -> map.put(r.getString(1), date(r, 2)), args);
        return map;
    }

    @Override
    public SortedSet<Attribute<?>> getAttributeHeaders(String name, LocalDate from, LocalDate to) {
        SortedSet<Attribute<?>> set = new TreeSet<>();
        SortedSet<LocalDate> d = getAttributeDates(name, from, to);
        if (!d.isEmpty()) {
            set.add(header(name, d.last()));
        }
        return set;
    }

    @Override
    public SortedSet<Attribute<?>> getAttributeHeadersForTag(Tag tag, LocalDate from, LocalDate to) {
        SortedSet<Attribute<?>> set = new TreeSet<>();
        active(tag, from, to).forEach((n, d) -> set.add(header(n, d)));
        return set;
    }

    @Override
    public SortedSet<String> getAttributeNamesForTag(Tag tag) {
        return new TreeSet<>(query("SELECT name FROM dc_attribute WHERE ? = ANY(tags)", r -> r.getString(1), tag.getName()));
    }

    @Override
    public Set<String> getAttributeNamesForUnitType(UnitType unit) {
        return new TreeSet<>(query("SELECT name FROM dc_attribute WHERE unit = ?", r -> r.getString(1), unit.name()));
    }

    @Override
    public Set<String> getActiveAttributeNames(LocalDate from, LocalDate to) {
        return new TreeSet<>(active(null, from, to).keySet());
    }

    @Override
    public Set<String> getActiveAttributeNamesForTag(Tag tag, LocalDate from, LocalDate to) {
        return new TreeSet<>(active(tag, from, to).keySet());
    }

    @Override
    public Set<Tag> getTagsForAttributeName(String name) {
        Attribute<Object> a = header(name, null);
        return a == null ? new LinkedHashSet<>() : a.getTags();
    }

    @Override
    public void saveAttribute(Attribute<?> attribute) {
        tx(() -> writeAttribute(attribute));
    }

    /** Replaces the header and the values on the attribute's date. */
    private void writeAttribute(Attribute<?> a) {
        update("INSERT INTO dc_attribute (name, description, unit, tags) VALUES (?, ?, ?, ?) ON CONFLICT (name) DO UPDATE"
                + " SET description = EXCLUDED.description, unit = EXCLUDED.unit, tags = EXCLUDED.tags",
                a.getName(), a.getDescription(), a.getUnitType().name(), tagArray(a.getTags()));
        update("DELETE FROM dc_attribute_value WHERE name = ? AND date = ?", a.getName(), a.getDate());
        for (Map.Entry<Asset, ?> e : a.entrySet()) {
            saveAsset(e.getKey());
            Object v = e.getValue();
            CurrencyValue cv = v instanceof CurrencyValue ? (CurrencyValue) v : null;
            update("INSERT INTO dc_attribute_value (name, date, symbol, num_value, text_value, currency) VALUES (?, ?, ?, ?, ?, ?)",
                    a.getName(), a.getDate(), e.getKey().getSymbol(), cv != null ? cv.getValue() : v instanceof Number ? v : null,
                    v instanceof String ? v : null, cv != null ? cv.getCurrency().getID() : null);
        }
    }

    @Override
    public Attribute<?> getUnderlyingCompositionAttributeForFutureAsset(CompositeAsset future, LocalDate date, int rollForwardDays,
            Map<CompositeAsset, RuntimeException> skipped) {
        List<String> names = new ArrayList<>();
        if (future instanceof FutureAsset) {
            names.add(((FutureAsset) future).getBenchmarkContainingComposition());
            String c = ((FutureAsset) future).getCompositeAssetContainingComposition();
            Asset composite = c == null ? null : getAsset(c);
            if (composite instanceof CompositeAsset) {
                names.add(((CompositeAsset) composite).getCompositionAttributeName());
            }
        }
        names.add(future.getCompositionAttributeName());
        for (String n : names) {
            for (int i = 0; n != null && i <= rollForwardDays; i++) {
                Attribute<?> a = attribute(n, date.minusDays(i), null);
                if (a != null) {
                    return a;
                }
            }
        }
        return null;
    }

    // ---- classifications

    @Override
    public boolean classificationExists(String name) {
        return exists("SELECT 1 FROM dc_classification WHERE name = ?", name);
    }

    @Override
    public Set<String> getClassificationSchemeNames() {
        return new TreeSet<>(query("SELECT name FROM dc_classification", r -> r.getString(1)));
    }

    @Override
    public ClassificationScheme getClassificationScheme(String name, LocalDate date) {
        List<Object[]> head = query("SELECT description, levels FROM dc_classification WHERE name = ?",
                r -> new Object[] {r.getString(1), r.getArray(2) == null ? null : r.getArray(2).getArray()}, name);
        Map<String, ClassificationNode> nodes = new LinkedHashMap<>();
        List<String[]> links = new ArrayList<>();
        query("SELECT node, parent, weight, description FROM dc_classification_node WHERE name = ? AND date = ? ORDER BY node", r -> {
            nodes.put(r.getString(1), new ClassificationNode(r.getString(1), r.getString(4)));
            return links.add(new String[] {r.getString(1), r.getString(2), Double.toString(r.getDouble(3))});
        }, name, date);
        if (head.isEmpty() || nodes.isEmpty()) {
            return null;
        }
        ClassificationNode root = null;
        for (String[] l : links) {
            if (l[1] == null || !nodes.containsKey(l[1])) {
                root = root == null ? nodes.get(l[0]) : root;
            } else {
                nodes.get(l[1]).addChild(nodes.get(l[0]), Double.parseDouble(l[2]));
            }
        }
        List<String> levels = new ArrayList<>();
        if (head.get(0)[1] != null) {
            levels.addAll(List.of((String[]) head.get(0)[1]));
        }
        for (int i = levels.size(), n = depth(root); i < n; i++) {
            levels.add(i == 0 ? name : "Level " + i);
        }
        return new ClassificationScheme(name, (String) head.get(0)[0], root, levels);
    }

    private static int depth(ClassificationNode n) {
        int d = 0;
        for (ClassificationNode c : n.getChildren()) {
            d = Math.max(d, depth(c));
        }
        return d + 1;
    }

    @Override
    public Classification getClassification(String name, LocalDate date) {
        return classification(name, date, null);
    }

    @Override
    public Classification getClassification(String name, LocalDate date, Set<Asset> assets) {
        return classification(name, date, symbols(assets));
    }

    private Classification classification(String name, LocalDate date, Set<String> symbols) {
        ClassificationScheme scheme = getClassificationScheme(name, date);
        if (scheme == null) {
            return null;
        }
        Classification c = new Classification(name, scheme.getDescription(), scheme,
                query("SELECT tags FROM dc_classification WHERE name = ?", r -> tags(r, 1), name).get(0), date);
        query("SELECT m.symbol, " + ASSET + ", m.node, m.weight FROM dc_classification_member m LEFT JOIN dc_asset a"
                + " ON a.symbol = m.symbol WHERE m.name = ? AND m.date = ?", r -> {
                    if (symbols == null || symbols.contains(r.getString(1))) {
                        c.addConstituent(r.getString(6), asset(r, 1, 2), r.getDouble(7));
                    }
                    return null;
                }, name, date);
        return c;
    }

    @Override
    public SortedSet<LocalDate> getClassificationDates(String name, LocalDate from, LocalDate to) {
        return dates("SELECT DISTINCT date FROM dc_classification_node WHERE name = ? AND date BETWEEN ? AND ?", name, lo(from), hi(to));
    }

    @Override
    public Set<Classification> getClassificationHeadersForTag(Tag tag, LocalDate from, LocalDate to) {
        return new LinkedHashSet<>(query("SELECT c.name, c.description, c.tags FROM dc_classification c WHERE ? = ANY(c.tags) AND EXISTS"
                + " (SELECT 1 FROM dc_classification_node n WHERE n.name = c.name AND n.date BETWEEN ? AND ?) ORDER BY c.name",
                r -> new Classification(r.getString(1), r.getString(2), null, tags(r, 3), null), tag.getName(), lo(from), hi(to)));
    }

    // ---- risk models and factor attributes

    @Override
    public boolean factorRiskModelExists(String name) {
        return exists("SELECT 1 FROM dc_risk_model WHERE name = ?", name);
    }

    @Override
    public SortedSet<String> getFactorRiskModelNames() {
        return new TreeSet<>(query("SELECT name FROM dc_risk_model", r -> r.getString(1)));
    }

    @Override
    public Set<String> getActiveFactorRiskModelNames(LocalDate from, LocalDate to) {
        return new TreeSet<>(query("SELECT DISTINCT model FROM dc_factor_covariance WHERE date BETWEEN ? AND ?", r -> r.getString(1),
                lo(from), hi(to)));
    }

    @Override
    public SortedSet<LocalDate> getFactorRiskModelDates(String name, LocalDate from, LocalDate to) {
        return dates("SELECT DISTINCT date FROM dc_factor_covariance WHERE model = ? AND date BETWEEN ? AND ?", name, lo(from), hi(to));
    }

    @Override
    public Set<FactorRiskModel> getFactorRiskModelHeaders(Set<String> names, LocalDate from, LocalDate to) {
        List<FactorRiskModel> l = query("SELECT r.name, r.description, r.tags FROM dc_risk_model r WHERE EXISTS (SELECT 1 FROM"
                + " dc_factor_covariance c WHERE c.model = r.name AND c.date BETWEEN ? AND ?) ORDER BY r.name",
                r -> new FactorRiskModel(r.getString(1), r.getString(2), tags(r, 3), List.of(), null, null, Set.of()), lo(from), hi(to));
        return l.stream().filter(m -> names == null || names.contains(m.getName())).collect(Collectors.toCollection(LinkedHashSet::new));
    }

    @Override
    public FactorRiskModel getFactorRiskModel(String name, LocalDate date) {
        return riskModel(name, date, null);
    }

    @Override
    public FactorRiskModel getFactorRiskModel(String name, LocalDate date, HashSet<String> symbols) {
        return riskModel(name, date, symbols);
    }

    @Override
    public FactorRiskModel getFactorRiskModel(String name, LocalDate date, Set<Asset> assets) {
        return riskModel(name, date, symbols(assets));
    }

    /** The model on the date with the asset data of the given symbols (all when null), or null. */
    @SuppressWarnings("unchecked")
    private FactorRiskModel riskModel(String name, LocalDate date, Set<String> symbols) {
        List<Object[]> head = query("SELECT description, tags FROM dc_risk_model WHERE name = ?", r -> new Object[] {r.getString(1), tags(r, 2)},
                name);
        List<Object[]> cov = query("SELECT factor1, factor2, value FROM dc_factor_covariance WHERE model = ? AND date = ?",
                r -> new Object[] {r.getString(1), r.getString(2), r.getDouble(3)}, name, date);
        if (head.isEmpty() || cov.isEmpty()) {
            return null;
        }
        List<String> factors = new ArrayList<>(new TreeSet<>(cov.stream().flatMap(c -> List.of((String) c[0], (String) c[1]).stream())
                .collect(Collectors.toSet())));
        double[][] m = new double[factors.size()][factors.size()];
        for (Object[] c : cov) {
            int i = factors.indexOf(c[0]);
            int j = factors.indexOf(c[1]);
            m[i][j] = (Double) c[2];
            m[j][i] = (Double) c[2];
        }
        List<Attribute<Double>> exposures = new ArrayList<>();
        for (String f : factors) {
            Attribute<?> e = attribute(f, date, symbols);
            if (e == null) {
                e = header(f, date);
            }
            exposures.add((Attribute<Double>) (e != null ? e : new Attribute<Double>(f, f, date, UnitType.NUMBER)));
        }
        Attribute<?> specific = attribute(name + ".Specific Risk", date, symbols);
        Set<SpecificCovariance> spCov = new HashSet<>();
        query("SELECT s.symbol1, " + ASSET + ", s.symbol2, b.kind, b.composition, b.benchmark, b.composite, s.value FROM dc_specific_covariance s"
                + " LEFT JOIN dc_asset a ON a.symbol = s.symbol1 LEFT JOIN dc_asset b ON b.symbol = s.symbol2 WHERE s.model = ? AND s.date = ?",
                r -> (symbols == null || symbols.contains(r.getString(1)) && symbols.contains(r.getString(6)))
                        && spCov.add(new SpecificCovariance(asset(r, 1, 2), asset(r, 6, 7), r.getDouble(11))), name, date);
        return new FactorRiskModel(name, (String) head.get(0)[0], (Set<Tag>) head.get(0)[1], exposures, new Array2DRowRealMatrix(m, false),
                (Attribute<Double>) (specific != null ? specific : new Attribute<Double>(name + ".Specific Risk", null, date, UnitType.NUMBER)),
                spCov);
    }

    @Override
    public SortedSet<LocalDate> getFactorExposureDates(String model, String factor, LocalDate from, LocalDate to) {
        SortedSet<LocalDate> d = getAttributeDates(factor, from, to);
        d.retainAll(getFactorRiskModelDates(model, from, to));
        return d;
    }

    @Override
    public FactorAttribute getFactorAttribute(String name, LocalDate date) {
        List<FactorAttribute> head = query("SELECT name, description, tags FROM dc_factor_attribute WHERE name = ?",
                r -> new FactorAttribute(r.getString(1), r.getString(2), tags(r, 3)), name);
        if (head.isEmpty()) {
            return null;
        }
        FactorAttribute a = head.get(0);
        List<Object> l = query("SELECT factor, value FROM dc_factor_value WHERE name = ? AND date = ? ORDER BY factor", r -> {
            a.put(r.getString(1), r.getDouble(2));
            return null;
        }, name, date);
        return l.isEmpty() ? null : a;
    }

    @Override
    public Set<FactorAttribute> getFactorAttributeHeaders(Set<String> names, LocalDate from, LocalDate to) {
        return factorAttributes(names, null, from, to);
    }

    @Override
    public Set<FactorAttribute> getFactorAttributeHeadersForTag(Tag tag, LocalDate from, LocalDate to) {
        return factorAttributes(null, tag, from, to);
    }

    private Set<FactorAttribute> factorAttributes(Set<String> names, Tag tag, LocalDate from, LocalDate to) {
        return query("SELECT f.name, f.description, f.tags FROM dc_factor_attribute f WHERE EXISTS (SELECT 1 FROM dc_factor_value v"
                + " WHERE v.name = f.name AND v.date BETWEEN ? AND ?) ORDER BY f.name", r -> new FactorAttribute(r.getString(1), r.getString(2),
                tags(r, 3)), lo(from), hi(to)).stream().filter(f -> (names == null || names.contains(f.getName()))
                && (tag == null || f.getTags().contains(tag))).collect(Collectors.toCollection(LinkedHashSet::new));
    }

    // ---- portfolios

    @Override
    public boolean portfolioExists(String name) {
        return exists("SELECT 1 FROM dc_portfolio WHERE name = ?", name);
    }

    @Override
    public Set<String> getPortfolioNames() {
        return new TreeSet<>(query("SELECT DISTINCT name FROM dc_portfolio", r -> r.getString(1)));
    }

    @Override
    public AbstractPortfolio getPortfolio(String name, LocalDate date) {
        List<Object[]> l = query("SELECT description, reference_type, reference_value, reference_currency FROM dc_portfolio"
                + " WHERE name = ? AND date = ?", r -> new Object[] {r.getString(1), r.getString(2), r.getObject(3), r.getString(4)}, name, date);
        if (l.isEmpty()) {
            return null;
        }
        Object[] p = l.get(0);
        Attribute<?> holdings = attribute(name, date, null);
        if (holdings == null) {
            holdings = header(name, date);
        }
        AbstractPortfolio portfolio = AbstractPortfolio.of(name, (String) p[0], date,
                holdings != null ? holdings : new Attribute<Double>(name, (String) p[0], date, UnitType.SHARES));
        portfolio.setReferenceValueType(p[1] == null ? null : ReferenceValueType.valueOf((String) p[1]));
        if (p[2] != null) {
            portfolio.setSpecificReferenceValue(new CurrencyValue(new Currency((String) p[3], null), (Double) p[2]));
        }
        return portfolio;
    }

    @Override
    public SortedSet<LocalDate> getPortfolioDates(String name, LocalDate from, LocalDate to) {
        return dates("SELECT date FROM dc_portfolio WHERE name = ? AND date BETWEEN ? AND ?", name, lo(from), hi(to));
    }

    @Override
    public SortedSet<LocalDate> getPortfolioDateRange(String name, LocalDate from, LocalDate to) {
        return getPortfolioDates(name, from, to);
    }

    @Override
    public Set<AbstractPortfolio> getPortfolioHeaders(Set<String> names, LocalDate from, LocalDate to) {
        return query("SELECT DISTINCT ON (p.name) p.name, p.description, p.date, t.unit FROM dc_portfolio p LEFT JOIN dc_attribute t"
                + " ON t.name = p.name WHERE p.date BETWEEN ? AND ? ORDER BY p.name, p.date DESC", r -> AbstractPortfolio.of(r.getString(1),
                r.getString(2), date(r, 3), new Attribute<>(r.getString(1), r.getString(2), date(r, 3),
                r.getString(4) == null ? UnitType.SHARES : UnitType.valueOf(r.getString(4)))), lo(from), hi(to)).stream()
                .filter(p -> names == null || names.contains(p.getName())).collect(Collectors.toCollection(LinkedHashSet::new));
    }

    @SuppressWarnings("unchecked")
    @Override
    public void savePortfolio(AbstractPortfolio p) {
        Attribute<Object> h = new Attribute<>(p.getName(), p.getDescription(), p.getDate(), p.getHoldings().getUnitType());
        p.getTags().forEach(h::addTag);
        h.addTag(Tag.HOLDINGS);
        ((Attribute<Object>) p.getHoldings()).entrySet().forEach(e -> h.put(e.getKey(), e.getValue()));
        CurrencyValue ref = p.getSpecificReferenceValue();
        tx(() -> {
            writeAttribute(h);
            update("INSERT INTO dc_portfolio (name, date, description, reference_type, reference_value, reference_currency)"
                    + " VALUES (?, ?, ?, ?, ?, ?) ON CONFLICT (name, date) DO UPDATE SET description = EXCLUDED.description,"
                    + " reference_type = EXCLUDED.reference_type, reference_value = EXCLUDED.reference_value,"
                    + " reference_currency = EXCLUDED.reference_currency", p.getName(), p.getDate(), p.getDescription(),
                    p.getReferenceValueType() == null ? null : p.getReferenceValueType().name(), ref == null ? null : ref.getValue(),
                    ref == null ? null : ref.getCurrency().getID());
        });
    }

    @Override
    public void deletePortfolios(String name) {
        tx(() -> {
            if (update("DELETE FROM dc_portfolio WHERE name = ?", name) == 0) {
                throw new ModelObjectNotFoundException("No portfolio " + name);
            }
            update("DELETE FROM dc_attribute_value WHERE name = ?", name);
            update("DELETE FROM dc_attribute WHERE name = ?", name);
            update("DELETE FROM dc_portfolio_defaults WHERE name = ?", name);
        });
    }

    @Override
    public PortfolioDefaults getPortfolioDefaults(String name) {
        Multimap<String, String> m = ArrayListMultimap.create();
        query("SELECT key, value FROM dc_portfolio_defaults WHERE name = ? ORDER BY key, position", r -> m.put(r.getString(1), r.getString(2)),
                name);
        return m.isEmpty() ? null : PortfolioDefaults.fromStringMultimap(m);
    }

    @Override
    public void savePortfolioDefaults(String name, PortfolioDefaults defaults) {
        tx(() -> {
            update("DELETE FROM dc_portfolio_defaults WHERE name = ?", name);
            defaults.toStringMultimap().asMap().forEach((k, values) -> {
                int i = 0;
                for (String v : values) {
                    update("INSERT INTO dc_portfolio_defaults (name, key, position, value) VALUES (?, ?, ?, ?)", name, k, i++, v);
                }
            });
        });
    }

    // ---- strategies

    @Override
    public boolean strategyExists(String name) {
        return exists("SELECT 1 FROM dc_strategy WHERE name = ?", name);
    }

    @Override
    public Collection<String> getStrategyNames() {
        return query("SELECT name FROM dc_strategy ORDER BY name", r -> r.getString(1));
    }

    @Override
    public Strategy getStrategy(String name) {
        List<String> l = query("SELECT body FROM dc_strategy WHERE name = ?", r -> r.getString(1), name);
        return l.isEmpty() ? null : GSON.fromJson(l.get(0), Strategy.class);
    }

    @Override
    public void saveStrategy(Strategy strategy) {
        update("INSERT INTO dc_strategy (name, body) VALUES (?, ?) ON CONFLICT (name) DO UPDATE SET body = EXCLUDED.body", strategy.getName(),
                GSON.toJson(strategy));
    }

    /** Stores the strategy under the new name, in place of its old name (keeping the access model). */
    @Override
    public void renameStrategy(Strategy strategy, String newName) {
        JsonObject body = GSON.toJsonTree(strategy).getAsJsonObject();
        body.addProperty("name", newName);
        if (update("UPDATE dc_strategy SET name = ?, body = ? WHERE name = ?", newName, body.toString(), strategy.getName()) == 0) {
            update("INSERT INTO dc_strategy (name, body) VALUES (?, ?)", newName, body.toString());
        }
    }

    @Override
    public void deleteStrategy(String name) {
        update("DELETE FROM dc_strategy WHERE name = ?", name);
    }

    @Override
    public AccessModel getStrategyAccessModel(String name) {
        List<AccessModel> l = query("SELECT owner, shared_group, permission FROM dc_strategy WHERE name = ? AND permission IS NOT NULL",
                r -> new AccessModel(r.getString(1), r.getString(2), PermissionType.fromName(r.getString(3))), name);
        return l.isEmpty() ? null : l.get(0);
    }

    @Override
    public void saveStrategyAccessModel(String name, AccessModel model) {
        if (update("UPDATE dc_strategy SET owner = ?, shared_group = ?, permission = ? WHERE name = ?", model.getOwner(), model.getSharedGroup(),
                model.getPermissionType() == null ? null : model.getPermissionType().getPermissionTypeName(), name) == 0) {
            throw new ModelObjectNotFoundException("No strategy " + name);
        }
    }

    // ---- tasks

    @Override
    public boolean taskExists(String name, TaskType type) {
        return exists("SELECT 1 FROM dc_task WHERE name = ? AND type = ?", name, type.getName());
    }

    @Override
    public Task getTask(Task task) {
        List<Task> l = query("SELECT description, archived FROM dc_task WHERE name = ? AND type = ?",
                r -> new Task(task.getName(), task.getType(), r.getString(1), r.getBoolean(2)), task.getName(), task.getType().getName());
        return l.isEmpty() ? null : l.get(0);
    }

    @Override
    public void saveTask(Task task) {
        update("INSERT INTO dc_task (name, type, description, archived) VALUES (?, ?, ?, ?) ON CONFLICT (name, type) DO UPDATE"
                + " SET description = EXCLUDED.description, archived = EXCLUDED.archived", task.getName(), task.getType().getName(),
                task.getDescription(), task.isArchived());
    }

    @Override
    public void saveTaskInstance(TaskInstance i) {
        update("INSERT INTO dc_task_instance (task, type, description, archived, status, start_time, end_time, parameters)"
                + " VALUES (?, ?, ?, ?, ?, ?, ?, ?)", i.getName(), i.getType().getName(), i.getDescription(), i.isArchived(), i.getStatus(),
                i.getStartTime(), i.getEndTime(), i.getParameters() == null ? null : GSON.toJson(i.getParameters()));
    }

    @Override
    public void deleteTask(Task task, boolean withInstances) {
        tx(() -> {
            if (withInstances) {
                update("DELETE FROM dc_task_instance WHERE task = ? AND type = ?", task.getName(), task.getType().getName());
            }
            update("DELETE FROM dc_task WHERE name = ? AND type = ?", task.getName(), task.getType().getName());
        });
    }
}
