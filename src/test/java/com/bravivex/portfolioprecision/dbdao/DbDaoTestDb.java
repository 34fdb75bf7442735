package com.bravivex.portfolioprecision.dbdao;

import static org.junit.Assert.fail;

import com.bravivex.portfolioprecision.Workspace;
import com.bravivex.portfolioprecision.dbdao.util.DatabaseConnection;
import com.bravivex.portfolioprecision.dbdao.util.IDataConnection;
import com.bravivex.portfolioprecision.io.ProcessingInfo;
import com.bravivex.portfolioprecision.io.xml.WorkspaceReader;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;

import org.junit.Assume;

/**
 * The PostgreSQL server of the DbDao tests (.ci/start-postgres.sh): host, port and database from the system
 * properties dbdao.host, dbdao.port, dbdao.db or PGHOST, PGPORT, PGDATABASE (localhost 5432 pptest), role
 * axioma/axioma. The database gets a fresh schema with /dbdao/data.sql once a JVM.
 */
final class DbDaoTestDb {

    static final String HOST = get("dbdao.host", "PGHOST", "localhost");
    static final String PORT = get("dbdao.port", "PGPORT", "5432");
    static final String DB = get("dbdao.db", "PGDATABASE", "pptest");

    private static String error_;
    private static boolean loaded_;

    private DbDaoTestDb() {
    }

    private static String get(String prop, String env, String def) {
        String v = System.getProperty(prop, System.getenv(env));
        return v == null || v.isEmpty() ? def : v;
    }

    /** Loads the data once; without a server the test fails under CI=true and is skipped otherwise. */
    static synchronized void require() throws Exception {
        if (!loaded_ && error_ == null) {
            try (Connection c = jdbc(); Statement st = c.createStatement()) {
                st.execute("DROP SCHEMA public CASCADE; CREATE SCHEMA public");
                st.execute(resource("/datacontroller-schema.sql"));
                st.execute(resource("/dbdao/data.sql"));
                loaded_ = true;
            } catch (SQLException e) {
                error_ = "no PostgreSQL server for the DbDao tests (.ci/start-postgres.sh): " + e.getMessage();
            }
        }
        if (error_ != null) {
            if ("true".equals(System.getenv("CI"))) {
                fail(error_);
            }
            Assume.assumeTrue(error_, false);
        }
    }

    /** A JDBC connection to the test database as its owner. */
    static Connection jdbc() throws SQLException {
        return DriverManager.getConnection("jdbc:postgresql://" + HOST + ":" + PORT + "/" + DB, "axioma", "axioma");
    }

    static String resource(String name) throws Exception {
        try (InputStream in = DbDaoTestDb.class.getResourceAsStream(name)) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /** The connection the reader and writer utilities take. */
    static IDataConnection connection() {
        return new DatabaseConnection(HOST, PORT, DB, "postgresql", "axioma", "analyst", "secret");
    }

    /**
     * Writes /dbdao/workspace.xml into dir with its ${...} filled: the server, then name-value pairs (conn, date,
     * account, strategy, reports).
     */
    static File workspace(File dir, String... pairs) throws Exception {
        String xml = resource("/dbdao/workspace.xml").replace("${host}", HOST).replace("${port}", PORT).replace("${db}", DB);
        for (int i = 0; i < pairs.length; i += 2) {
            xml = xml.replace("${" + pairs[i] + "}", pairs[i + 1]);
        }
        File f = File.createTempFile("dbdao", ".xml", dir);
        Files.write(f.toPath(), xml.getBytes(StandardCharsets.UTF_8));
        return f;
    }

    /** Loads a workspace file the way XmlSolve does. */
    static Workspace load(File f) throws Exception {
        WorkspaceReader wsr = new WorkspaceReader(false);
        wsr.loadWorkspace(f.toURI().toURL(), new ProcessingInfo());
        return wsr.getWorkspace();
    }

    /**
     * The minimum-variance weight of AAA in a budget of AAA and BBB, by hand from risk model M of data.sql:
     * exposures (Value, Size) AAA (0.3, 1.1), BBB (-0.2, 0.9), factor covariance, specific risks 0.25 and 0.30,
     * specific covariance 0.002.
     */
    static double minVarianceWeightOfAAA() {
        double[][] x = {{0.3, 1.1}, {-0.2, 0.9}};
        double[][] f = {{0.04, 0.01}, {0.01, 0.09}};
        double[][] c = {{0.25 * 0.25, 0.002}, {0.002, 0.30 * 0.30}};
        for (int i = 0; i < 2; i++) {
            for (int j = 0; j < 2; j++) {
                for (int k = 0; k < 2; k++) {
                    for (int l = 0; l < 2; l++) {
                        c[i][j] += x[i][k] * f[k][l] * x[j][l];
                    }
                }
            }
        }
        return (c[1][1] - c[0][1]) / (c[0][0] + c[1][1] - 2 * c[0][1]);
    }
}
