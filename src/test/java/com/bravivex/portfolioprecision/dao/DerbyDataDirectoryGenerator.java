package com.bravivex.portfolioprecision.dao;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.log4j.Logger;

/**
 * Writes a tiny data directory for {@link com.bravivex.portfolioprecision.dao.util.DbWorkspaceFactory}:
 * a {@code DbMeta.xml} catalogue and, for each date, the jar files the Db providers open. The Derby
 * databases in the jars are encrypted with the boot password that {@link DbProviderDAO#getConnection(String)}
 * appends, because they are created through that same method.
 * <p>
 * Data: five assets (three in USD, two in EUR), one factor model {@value #MODEL} with two factors, one
 * index {@value #INDEX} of family {@value #INDEX_FAMILY} and one classification {@value #CLASSIFICATION}
 * with two sectors. Prices, exchange rates and cumulative returns grow smoothly with the date, so two
 * dates give a period return.
 */
public class DerbyDataDirectoryGenerator {
    private static final Logger LOG = Logger.getLogger(DerbyDataDirectoryGenerator.class);

    /** The factor model, which is also the region part of the master, model and asset file names. */
    public static final String MODEL = "DEMO-RM";
    /** The index family, the middle part of the index file name. */
    public static final String INDEX_FAMILY = "DEMO";
    /** The one index (benchmark) of {@value #INDEX_FAMILY}. */
    public static final String INDEX = "DEMO5";
    /** The classification family, the middle part of the classification file name. */
    public static final String CLASSIFICATION = "GICS";

    /**
     * DbProviderDAO.getConnection first checks that the path between '(' and ')' exists (it expects a
     * jar URL). Creating a database has no such path, so an attribute carries the work directory;
     * Derby ignores attributes it does not know.
     */
    private static final String PATH_ATTRIBUTE = "generatorWorkDir";

    private static final DateTimeFormatter DAY = DateTimeFormatter.BASIC_ISO_DATE;
    /** Prices and levels below are those of this day; other days follow the growth rates. */
    private static final LocalDate REFERENCE_DAY = LocalDate.of(2024, 1, 1);
    private static final double DAYS_PER_YEAR = 365.25;

    private static final String[] IDS = {"DEMO00001", "DEMO00002", "DEMO00003", "DEMO00004", "DEMO00005"};
    private static final String[] TICKERS = {"DMA", "DMB", "DMC", "DMD", "DME"};
    private static final String[] NAMES = {"Demo Alpha Corp", "Demo Beta Inc", "Demo Gamma Bank", "Demo Delta AG", "Demo Epsilon Bank"};
    private static final String[] CURRENCIES = {"USD", "USD", "USD", "EUR", "EUR"};
    private static final String[] COUNTRIES = {"US", "US", "US", "DE", "FR"};
    private static final double[] PRICES = {50.0, 120.0, 35.0, 80.0, 20.0};
    /** Annual price growth. */
    private static final double[] GROWTH = {0.08, 0.12, 0.03, 0.06, 0.02};
    /** Shares outstanding, in millions. */
    private static final double[] SHARES = {400.0, 250.0, 900.0, 300.0, 1500.0};
    /** Exposures to FACTORS, in the same order. */
    private static final double[][] EXPOSURES = {{1.0, -0.8}, {1.2, -1.1}, {0.9, 1.0}, {1.0, 0.3}, {0.8, 1.3}};
    private static final double[] SPECIFIC_RISK = {0.25, 0.30, 0.20, 0.22, 0.28};
    private static final double[] HISTORICAL_BETA = {1.05, 1.25, 0.85, 0.95, 0.80};
    /** Index into SECTORS. */
    private static final int[] SECTOR = {0, 0, 1, 0, 1};
    /** Price to book, price to earnings, dividend yield, debt to equity. */
    private static final double[][] FUNDAMENTALS = {{4.0, 22.0, 1.1, 0.4}, {6.5, 30.0, 0.5, 0.2},
        {1.1, 11.0, 3.5, 1.8}, {2.2, 15.0, 2.4, 0.7}, {0.9, 9.0, 4.2, 2.1}};

    private static final String[] FACTORS = {"Global Market", "Value"};
    private static final int[] FACTOR_TYPES = {1, 2};
    private static final String[] FACTOR_TYPE_NAMES = {"Market", "Style"};
    /** Annual factor covariances (volatilities 18% and 7%, correlation 0.14): positive definite. */
    private static final double[][] COVARIANCE = {{0.0324, 0.0018}, {0.0018, 0.0049}};
    /** Annual factor returns. */
    private static final double[] FACTOR_RETURNS = {0.07, 0.02};

    private static final String[] SECTORS = {"Technology-S", "Financials-S"};

    /** Currency codes with exchange rate to USD on the reference day, its annual drift and the risk-free rate. */
    private static final String[] CURRENCY_CODES = {"USD", "EUR"};
    private static final String[] CURRENCY_NAMES = {"US Dollar", "Euro"};
    private static final double[] EXCHANGE_RATES = {1.0, 1.08};
    private static final double[] EXCHANGE_DRIFT = {0.0, 0.01};
    private static final double[] RISK_FREE = {0.045, 0.030};

    /**
     * A database filler: creates and fills the tables of one new database.
     */
    private interface Filler {
        void fill(Connection con) throws SQLException;
    }

    /**
     * Writes DbMeta.xml into dir and the jar files of each date.
     *
     * @param dir the data directory; created if missing
     * @param days the dates, yyyyMMdd
     * @throws IOException if a file cannot be written
     * @throws SQLException if a database cannot be created
     */
    public static void generate(File dir, String... days) throws IOException, SQLException {
        Files.createDirectories(dir.toPath());
        writeDbMeta(new File(dir, "DbMeta.xml"));
        for (String yyyyMMdd : days) {
            generateDay(dir, yyyyMMdd);
        }
    }

    private static void generateDay(File dir, String yyyyMMdd) throws IOException, SQLException {
        final LocalDate day = LocalDate.parse(yyyyMMdd, DAY);
        final double years = (day.toEpochDay() - REFERENCE_DAY.toEpochDay()) / DAYS_PER_YEAR;

        final double[] prices = new double[IDS.length];
        final double[] mcaps = new double[IDS.length];
        double totalUsdCap = 0.0;
        for (int i = 0; i < IDS.length; i++) {
            prices[i] = PRICES[i] * Math.pow(1.0 + GROWTH[i], years);
            mcaps[i] = prices[i] * SHARES[i] * 1.0e6;
            totalUsdCap += mcaps[i] * exchangeRate(CURRENCIES[i], years);
        }
        final double[] capWeights = new double[IDS.length];
        for (int i = 0; i < IDS.length; i++) {
            capWeights[i] = mcaps[i] * exchangeRate(CURRENCIES[i], years) / totalUsdCap;
        }

        final File work = Files.createTempDirectory("derbygen").toFile();
        try {
            writeMasterJar(new File(dir, "DbMaster-" + MODEL + "-" + yyyyMMdd + ".jar"), day, years);
            writeDatabaseJar(dir, work, "DbModel-" + MODEL, yyyyMMdd, con -> fillModel(con, years, mcaps, capWeights));
            writeDatabaseJar(dir, work, "DbAsset-" + MODEL, yyyyMMdd, con -> fillAsset(con, prices, mcaps));
            writeDatabaseJar(dir, work, "DbFundamental-" + MODEL, yyyyMMdd, DerbyDataDirectoryGenerator::fillFundamental);
            writeDatabaseJar(dir, work, "DbIndex-" + INDEX_FAMILY, yyyyMMdd, con -> fillIndex(con, capWeights));
            writeDatabaseJar(dir, work, "DbClassification-" + CLASSIFICATION, yyyyMMdd, DerbyDataDirectoryGenerator::fillClassification);
        } finally {
            delete(work.toPath());
        }
        LOG.info("Wrote the data of " + yyyyMMdd + " into " + dir);
    }

    /**
     * Usage: {@code DerbyDataDirectoryGenerator <dir> <yyyyMMdd> [<yyyyMMdd> ...]}.
     *
     * @param args the data directory and one or more dates
     * @throws Exception if the data cannot be written
     */
    public static void main(String[] args) throws Exception {
        if (args.length < 2) {
            System.err.println("Usage: DerbyDataDirectoryGenerator <dir> <yyyyMMdd> [<yyyyMMdd> ...]");
            System.exit(1);
        }
        generate(new File(args[0]), Arrays.copyOfRange(args, 1, args.length));
    }

    private static double exchangeRate(String currency, double years) {
        for (int c = 0; c < CURRENCY_CODES.length; c++) {
            if (CURRENCY_CODES[c].equals(currency)) {
                return EXCHANGE_RATES[c] * Math.pow(1.0 + EXCHANGE_DRIFT[c], years);
            }
        }
        throw new IllegalArgumentException(currency);
    }

    private static void writeDbMeta(File file) throws IOException {
        final String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
            + "<DbMeta>\n"
            + "  <FactorModel name=\"" + MODEL + "\" region=\"World\" description=\"Demo factor model\""
            + " fromDate=\"2000-01-01\" thruDate=\"2099-12-31\"/>\n"
            + "  <IndexFamily name=\"" + INDEX_FAMILY + "\">\n"
            + "    <Index name=\"" + INDEX + "\" fromDate=\"2000-01-01\" thruDate=\"2099-12-31\">\n"
            + "      <IndexName officialName=\"Demo Five\" thruDate=\"2099-12-31\"/>\n"
            + "    </Index>\n"
            + "  </IndexFamily>\n"
            + "  <Classification name=\"" + CLASSIFICATION + "\" fromDate=\"2000-01-01\" thruDate=\"2099-12-31\"/>\n"
            + "</DbMeta>\n";
        Files.write(file.toPath(), xml.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * The master jar is no database: it holds the entries "version" (2.1), "Master" and "Currency"
     * in the binary layouts MasterFileHelper and CurrencyFileHelper read.
     */
    private static void writeMasterJar(File jar, LocalDate day, double years) throws IOException {
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(jar))) {
            addEntry(zip, "version", version(2, 1));
            addEntry(zip, "Master", master(day));
            addEntry(zip, CurrencyFileHelper.CURRENCY_FILE_NAME, currency(years));
        }
    }

    private static byte[] version(int major, int minor) throws IOException {
        final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        final DataOutputStream out = new DataOutputStream(bytes);
        out.writeInt(major);
        out.writeInt(minor);
        out.flush();
        return bytes.toByteArray();
    }

    /**
     * Header: file day (2 bytes, days since 1970), map count, reserved byte count (0), then per map
     * its id, name length, name and value length (0: each value has its own length byte). Records:
     * the 9-byte id, valid from and to days, the map count, then per map its id, value length, value
     * and valid from and to days.
     */
    private static byte[] master(LocalDate day) throws IOException {
        final String[] maps = {"Ticker", MasterFileHelper.DESC, MasterFileHelper.CURRENCY_ID, MasterFileHelper.COUNTRY_ID,
            MasterFileHelper.ASSET_CLASS_ID, MasterFileHelper.ASSET_TYPE_ID};
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        writeDay(out, (int) day.toEpochDay());
        out.write(maps.length);
        out.write(0);
        for (int m = 0; m < maps.length; m++) {
            out.write(m + 1);
            writeText(out, maps[m]);
            out.write(0);
        }
        for (int i = 0; i < IDS.length; i++) {
            out.write(IDS[i].getBytes(StandardCharsets.UTF_8));
            writeDay(out, 0);
            writeDay(out, 0xFFFF);
            out.write(maps.length);
            final String[] values = {TICKERS[i], NAMES[i], CURRENCIES[i], COUNTRIES[i], "Equity", "Common Stock"};
            for (int m = 0; m < maps.length; m++) {
                out.write(m + 1);
                writeText(out, values[m]);
                writeDay(out, 0);
                writeDay(out, 0xFFFF);
            }
        }
        return out.toByteArray();
    }

    /**
     * Per currency: the code padded with NUL to 5 bytes, the name with a length byte, then the
     * exchange rate to USD, the risk-free rate and the cumulative risk-free rate as doubles.
     */
    private static byte[] currency(double years) throws IOException {
        final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        final DataOutputStream out = new DataOutputStream(bytes);
        for (int c = 0; c < CURRENCY_CODES.length; c++) {
            final byte[] code = new byte[5];
            final byte[] text = CURRENCY_CODES[c].getBytes(StandardCharsets.UTF_8);
            System.arraycopy(text, 0, code, 0, text.length);
            out.write(code);
            writeText(out, CURRENCY_NAMES[c]);
            out.writeDouble(exchangeRate(CURRENCY_CODES[c], years));
            out.writeDouble(RISK_FREE[c]);
            out.writeDouble(Math.pow(1.0 + RISK_FREE[c], years));
        }
        out.flush();
        return bytes.toByteArray();
    }

    private static void writeDay(OutputStream out, int daysSince1970) throws IOException {
        out.write(daysSince1970 >> 8);
        out.write(daysSince1970 & 0xFF);
    }

    /** Writes the text's length in one byte, then the text. */
    private static void writeText(OutputStream out, String text) throws IOException {
        final byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        out.write(bytes.length);
        out.write(bytes);
    }

    /**
     * Creates the encrypted database dbName in the work directory, fills it, shuts it down and packs
     * its folder into dir/dbName-yyyyMMdd.jar, where the providers open it as
     * jdbc:derby:jar:(dir/dbName-yyyyMMdd.jar)dbName.
     */
    private static void writeDatabaseJar(File dir, File work, String dbName, String yyyyMMdd, Filler filler)
            throws IOException, SQLException {
        final File dbDir = new File(work, dbName);
        final String url = "jdbc:derby:" + dbDir.getPath();
        // getConnection appends the project's boot password, so the new database is encrypted with it.
        final Connection con = DbProviderDAO.getConnection(
            url + ";create=true;dataEncryption=true;" + PATH_ATTRIBUTE + "=(" + work.getPath() + ")");
        DbProviderDAO.removeConnection(con);
        try {
            filler.fill(con);
        } finally {
            con.close();
        }
        try {
            DriverManager.getConnection(url + ";shutdown=true");
        } catch (SQLException e) {
            // Derby reports a clean shutdown of one database with SQLState 08006.
            if (!"08006".equals(e.getSQLState())) {
                throw e;
            }
        }
        final File jar = new File(dir, dbName + "-" + yyyyMMdd + ".jar");
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(jar));
                Stream<Path> files = Files.walk(dbDir.toPath())) {
            final List<Path> paths = new ArrayList<>();
            files.sorted().forEach(paths::add);
            for (Path path : paths) {
                final String name = work.toPath().relativize(path).toString().replace(File.separatorChar, '/');
                if (Files.isDirectory(path)) {
                    addEntry(zip, name + "/", new byte[0]);
                } else {
                    addEntry(zip, name, Files.readAllBytes(path));
                }
            }
        }
    }

    private static void addEntry(ZipOutputStream zip, String name, byte[] content) throws IOException {
        zip.putNextEntry(new ZipEntry(name));
        zip.write(content);
        zip.closeEntry();
    }

    private static void delete(Path root) throws IOException {
        try (Stream<Path> files = Files.walk(root)) {
            final List<Path> paths = new ArrayList<>();
            files.sorted(Comparator.reverseOrder()).forEach(paths::add);
            for (Path path : paths) {
                Files.delete(path);
            }
        }
    }

    private static void execute(Connection con, String ddl) throws SQLException {
        try (Statement statement = con.createStatement()) {
            statement.execute(ddl);
        }
    }

    /**
     * Inserts the rows into a table whose columns take the row values in order; null gives SQL NULL.
     */
    private static void insert(Connection con, String table, List<Object[]> rows) throws SQLException {
        final StringBuilder sql = new StringBuilder("INSERT INTO ").append(table).append(" VALUES (?");
        for (int c = 1; c < rows.get(0).length; c++) {
            sql.append(", ?");
        }
        try (PreparedStatement ps = con.prepareStatement(sql.append(')').toString())) {
            for (Object[] row : rows) {
                for (int c = 0; c < row.length; c++) {
                    if (row[c] == null) {
                        ps.setNull(c + 1, ps.getParameterMetaData().getParameterType(c + 1));
                    } else {
                        ps.setObject(c + 1, row[c]);
                    }
                }
                ps.executeUpdate();
            }
        }
    }

    private static List<Object[]> rows() {
        return new ArrayList<>();
    }

    /**
     * FACTOR ids run from 0, since COVARIANCE rows are read as zero-based matrix indices. EXPOSURE
     * holds the axioma id, one (factor id, exposure) pair per factor and the market cap last.
     */
    private static void fillModel(Connection con, double years, double[] mcaps, double[] capWeights)
            throws SQLException {
        execute(con, "CREATE TABLE FACTOR_TYPE (id INT, name VARCHAR(64), description VARCHAR(128))");
        execute(con, "CREATE TABLE FACTOR (id INT, name VARCHAR(64), description VARCHAR(128), factor_type_id INT,"
            + " return DOUBLE, cumulative_return DOUBLE)");
        execute(con, "CREATE TABLE COVARIANCE (factor1_id INT, factor2_id INT, covariance DOUBLE)");
        execute(con, "CREATE TABLE EXPOSURE (axioma_id VARCHAR(9), factor1_id INT, exposure1 DOUBLE,"
            + " factor2_id INT, exposure2 DOUBLE, mcap DOUBLE)");
        execute(con, "CREATE TABLE CHARACTERISTIC (axioma_id VARCHAR(9), risk_spec DOUBLE, beta_pred DOUBLE,"
            + " beta_hist DOUBLE, est_univ_flag BOOLEAN, mcap DOUBLE, estu_weight DOUBLE)");
        execute(con, "CREATE TABLE CLASSIFICATION (id INT, name VARCHAR(64), description VARCHAR(128), isLeaf BOOLEAN)");
        execute(con, "CREATE TABLE CLASSIFICATION_HIERARCHY (parent_classification_id INT,"
            + " child_classification_id INT, weight DOUBLE)");

        final List<Object[]> types = rows();
        for (int t = 0; t < FACTOR_TYPE_NAMES.length; t++) {
            types.add(new Object[] {t + 1, FACTOR_TYPE_NAMES[t], FACTOR_TYPE_NAMES[t] + " factors"});
        }
        insert(con, "FACTOR_TYPE", types);

        final List<Object[]> factors = rows();
        final List<Object[]> covariances = rows();
        final List<Object[]> classifications = rows();
        final List<Object[]> hierarchy = rows();
        classifications.add(new Object[] {1, "All Factors", "All factors of the model", Boolean.FALSE});
        for (int f = 0; f < FACTORS.length; f++) {
            final double daily = Math.pow(1.0 + FACTOR_RETURNS[f], 1.0 / DAYS_PER_YEAR) - 1.0;
            factors.add(new Object[] {f, FACTORS[f], FACTORS[f] + " factor", FACTOR_TYPES[f], daily,
                Math.pow(1.0 + FACTOR_RETURNS[f], years)});
            for (int g = f; g < FACTORS.length; g++) {
                covariances.add(new Object[] {f, g, COVARIANCE[f][g]});
            }
            // Leaf names are the factor names, so they resolve to the model's factor groups.
            classifications.add(new Object[] {f + 2, FACTORS[f], FACTORS[f] + " factor", Boolean.TRUE});
            hierarchy.add(new Object[] {1, f + 2, 1.0});
        }
        insert(con, "FACTOR", factors);
        insert(con, "COVARIANCE", covariances);
        insert(con, "CLASSIFICATION", classifications);
        insert(con, "CLASSIFICATION_HIERARCHY", hierarchy);

        final List<Object[]> exposures = rows();
        final List<Object[]> characteristics = rows();
        for (int i = 0; i < IDS.length; i++) {
            exposures.add(new Object[] {IDS[i], 0, EXPOSURES[i][0], 1, EXPOSURES[i][1], mcaps[i]});
            characteristics.add(new Object[] {IDS[i], SPECIFIC_RISK[i], EXPOSURES[i][0], HISTORICAL_BETA[i],
                Boolean.TRUE, mcaps[i], capWeights[i]});
        }
        insert(con, "EXPOSURE", exposures);
        insert(con, "CHARACTERISTIC", characteristics);
    }

    /**
     * Returns are in percent, as the provider's percent groups hold them; prices and market caps in
     * the asset's own currency.
     */
    private static void fillAsset(Connection con, double[] prices, double[] mcaps) throws SQLException {
        execute(con, "CREATE TABLE ASSET (axioma_id VARCHAR(9), price_ucp DOUBLE, market_cap DOUBLE, adv_5d DOUBLE,"
            + " adv_20d DOUBLE, return_1d DOUBLE, return_5d DOUBLE, return_20d DOUBLE, return_60d DOUBLE,"
            + " roll_over_flag INT)");
        final List<Object[]> assets = rows();
        for (int i = 0; i < IDS.length; i++) {
            assets.add(new Object[] {IDS[i], prices[i], mcaps[i], 0.0045 * mcaps[i], 0.004 * mcaps[i],
                periodReturn(GROWTH[i], 1), periodReturn(GROWTH[i], 5), periodReturn(GROWTH[i], 20),
                periodReturn(GROWTH[i], 60), 0});
        }
        // Cash rows have no price; the next-period price reader then takes 1 in the cash currency.
        for (String code : CURRENCY_CODES) {
            assets.add(new Object[] {"CSH_" + code + "__", null, null, null, null, null, null, null, null, null});
        }
        insert(con, "ASSET", assets);
    }

    private static double periodReturn(double annualGrowth, int days) {
        return 100.0 * (Math.pow(1.0 + annualGrowth, days / DAYS_PER_YEAR) - 1.0);
    }

    private static void fillFundamental(Connection con) throws SQLException {
        execute(con, "CREATE TABLE FUNDAMENTAL (axioma_id VARCHAR(9), p2book DOUBLE, p2earn DOUBLE,"
            + " div_yield DOUBLE, debt2equity DOUBLE)");
        final List<Object[]> fundamentals = rows();
        for (int i = 0; i < IDS.length; i++) {
            fundamentals.add(new Object[] {IDS[i], FUNDAMENTALS[i][0], FUNDAMENTALS[i][1], FUNDAMENTALS[i][2],
                FUNDAMENTALS[i][3]});
        }
        insert(con, "FUNDAMENTAL", fundamentals);
    }

    /**
     * One cap-weighted index; the weights are in percent, the index unit.
     */
    private static void fillIndex(Connection con, double[] capWeights) throws SQLException {
        execute(con, "CREATE TABLE INDEX (id INT, name VARCHAR(64), description VARCHAR(128), unit VARCHAR(16))");
        execute(con, "CREATE TABLE INDEX_EXPOSURE (index_id INT, axioma_id VARCHAR(9), value DOUBLE)");
        final List<Object[]> indexes = rows();
        indexes.add(new Object[] {1, INDEX, "Demo Five, capitalisation weighted", "PERCENT"});
        insert(con, "INDEX", indexes);
        final List<Object[]> constituents = rows();
        for (int i = 0; i < IDS.length; i++) {
            constituents.add(new Object[] {1, IDS[i], 100.0 * capWeights[i]});
        }
        insert(con, "INDEX_EXPOSURE", constituents);
    }

    /**
     * Row 1 is the top level, whose name selects the level names of its children; the sectors are
     * the leaves, which hold the assets.
     */
    private static void fillClassification(Connection con) throws SQLException {
        execute(con, "CREATE TABLE CLASSIFICATION (id INT, name VARCHAR(64), description VARCHAR(128), isLeaf BOOLEAN)");
        execute(con, "CREATE TABLE CLASSIFICATION_HIERARCHY (parent_classification_id INT,"
            + " child_classification_id INT, weight DOUBLE)");
        execute(con, "CREATE TABLE ASSET_CLASSIFICATION (axioma_id VARCHAR(9), classification_id INT, weight DOUBLE)");
        final List<Object[]> classifications = rows();
        final List<Object[]> hierarchy = rows();
        classifications.add(new Object[] {1, CLASSIFICATION, "Demo sector classification", Boolean.FALSE});
        for (int s = 0; s < SECTORS.length; s++) {
            classifications.add(new Object[] {s + 2, SECTORS[s], SECTORS[s] + " sector", Boolean.TRUE});
            hierarchy.add(new Object[] {1, s + 2, 1.0});
        }
        insert(con, "CLASSIFICATION", classifications);
        insert(con, "CLASSIFICATION_HIERARCHY", hierarchy);
        final List<Object[]> members = rows();
        for (int i = 0; i < IDS.length; i++) {
            members.add(new Object[] {IDS[i], SECTOR[i] + 2, 1.0});
        }
        insert(con, "ASSET_CLASSIFICATION", members);
    }
}
