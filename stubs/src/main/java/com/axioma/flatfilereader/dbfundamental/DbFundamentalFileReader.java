/* Stand-in for the vendor's data-directory reader library (com.axioma.flatfilereader): statements on a DbFundamental database (table in the README). */
package com.axioma.flatfilereader.dbfundamental;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.SortedSet;

/**
 * Reads fundamental values per asset from the table FUNDAMENTAL of a DbFundamental database: the column
 * AXIOMA_ID and one numeric column per fundamental.
 */
public class DbFundamentalFileReader {

    private static final String ID_COLUMN = "AXIOMA_ID";

    /**
     * Prepares the statements on a DbFundamental connection.
     *
     * @param conn an open connection
     * @return "Single" (rows of one asset id) and "Multi" (rows with ids in a range)
     * @throws SQLException if a statement cannot be prepared
     */
    public Map<String, PreparedStatement> getPreparedStmts(Connection conn) throws SQLException {
        Map<String, PreparedStatement> stmts = new HashMap<>();
        stmts.put("Single", conn.prepareStatement("SELECT * FROM FUNDAMENTAL WHERE axioma_id = ?"));
        stmts.put("Multi", conn.prepareStatement("SELECT * FROM FUNDAMENTAL WHERE axioma_id BETWEEN ? AND ?"));
        return stmts;
    }

    /**
     * Runs a statement from {@link #getPreparedStmts} and collects the non-null values.
     *
     * @param ps the "Single" statement when size is 1, otherwise the "Multi" one
     * @param size number of assets asked for
     * @param identity the asset id when size is 1
     * @param minId lowest asset id of the range
     * @param maxId highest asset id of the range
     * @param assetIds ids to keep; null keeps every row
     * @return asset id to (column name to value)
     * @throws SQLException if the query fails
     */
    public Map<String, Map<String, Double>> getFundmentalMap(PreparedStatement ps, int size, String identity,
            String minId, String maxId, SortedSet<String> assetIds) throws SQLException {
        Map<String, Map<String, Double>> result = new HashMap<>();
        bind(ps, size, identity, minId, maxId);
        try (ResultSet rs = ps.executeQuery()) {
            List<String> columns = valueColumns(rs.getMetaData());
            while (rs.next()) {
                String id = rs.getString(ID_COLUMN);
                if (assetIds != null && !assetIds.contains(id)) {
                    continue;
                }
                Map<String, Double> values = new HashMap<>();
                for (String column : columns) {
                    double v = rs.getDouble(column);
                    if (!rs.wasNull()) {
                        values.put(column, v);
                    }
                }
                result.put(id, values);
            }
        }
        return result;
    }

    /**
     * @param ps a statement from {@link #getPreparedStmts}
     * @param size number of assets asked for
     * @param identity the asset id when size is 1
     * @param minId lowest asset id of the range
     * @param maxId highest asset id of the range
     * @return the fundamental column names, in table order, without AXIOMA_ID
     * @throws SQLException if the query fails
     */
    public List<String> getFundamentalColumns(PreparedStatement ps, int size, String identity, String minId,
            String maxId) throws SQLException {
        ResultSetMetaData md = ps.getMetaData();
        if (md != null) {
            return valueColumns(md);
        }
        bind(ps, size, identity, minId, maxId);
        try (ResultSet rs = ps.executeQuery()) {
            return valueColumns(rs.getMetaData());
        }
    }

    private static void bind(PreparedStatement ps, int size, String identity, String minId, String maxId)
            throws SQLException {
        if (size == 1 && identity != null) {
            ps.setString(1, identity);
        } else {
            ps.setString(1, minId);
            ps.setString(2, maxId);
        }
    }

    private static List<String> valueColumns(ResultSetMetaData md) throws SQLException {
        List<String> columns = new ArrayList<>();
        for (int i = 1; i <= md.getColumnCount(); i++) {
            if (!ID_COLUMN.equalsIgnoreCase(md.getColumnName(i))) {
                columns.add(md.getColumnName(i));
            }
        }
        return columns;
    }
}
