/*
 * Stand-in for the platform's database access (kd.bos.db): one in-memory H2 database for the whole process, reached
 * through one connection in auto-commit.
 */
package kd.bos.db;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.RowMeta;
import kd.bos.xdb.QueryTimeout;

public class DB {
    private static final Connection CONNECTION = open();

    private static Connection open() {
        try {
            return DriverManager.getConnection("jdbc:h2:mem:mrp;DB_CLOSE_DELAY=-1", "sa", "");
        } catch (SQLException e) {
            throw new IllegalStateException("cannot open the stand-in database", e);
        }
    }

    public static QueryTimeout timeout(int seconds) {
        return new QueryTimeout(seconds);
    }

    public static synchronized void execute(DBRoute route, String sql, Object[] params) {
        List<Object[]> one = new ArrayList<>(1);
        one.add(params);
        executeBatch(route, sql, one);
    }

    public static synchronized int[] executeBatch(DBRoute route, String sql, List<Object[]> params) {
        try (PreparedStatement ps = prepare(sql)) {
            for (Object[] row : params) {
                bind(ps, row);
                ps.addBatch();
            }
            return ps.executeBatch();
        } catch (SQLException e) {
            throw new IllegalStateException(e.getMessage() + " [" + sql + "]", e);
        }
    }

    /** Runs a query; the rows come under the labels given, in their order. */
    public static synchronized DataSet queryDataSet(String algoKey, DBRoute route, String sql, Object[] params, String[] labels) {
        try (PreparedStatement ps = prepare(sql)) {
            bind(ps, params);
            List<Object[]> rows = new ArrayList<>();
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    Object[] row = new Object[labels.length];
                    for (int i = 0; i < row.length; i++) {
                        row[i] = rs.getObject(i + 1);
                    }
                    rows.add(row);
                }
            }
            return new DataSet(new RowMeta(labels), rows);
        } catch (SQLException e) {
            throw new IllegalStateException(e.getMessage() + " [" + sql + "]", e);
        }
    }

    private static PreparedStatement prepare(String sql) throws SQLException {
        PreparedStatement ps = CONNECTION.prepareStatement(sql);
        ps.setQueryTimeout(QueryTimeout.current());
        return ps;
    }

    private static void bind(PreparedStatement ps, Object[] params) throws SQLException {
        for (int i = 0; i < params.length; i++) {
            Object v = params[i];
            ps.setObject(i + 1, v instanceof java.util.Date && !(v instanceof java.sql.Timestamp)
                    ? new java.sql.Timestamp(((java.util.Date) v).getTime()) : v);
        }
    }
}
