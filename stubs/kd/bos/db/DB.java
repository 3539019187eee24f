/*
 * Stand-in for the platform's DB: runs the SQL through JDBC against the database of the JDBC URL in the
 * system property db.url.<accountId> of the current account, or else db.url.
 */
package kd.bos.db;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import kd.bos.context.RequestContext;

public class DB {

    public static <T> T query(DBRoute route, String sql, Object[] params, ResultSetHandler<T> handler) {
        String url = System.getProperty("db.url." + RequestContext.get().getAccountId(), System.getProperty("db.url"));
        return query(url, sql, params, handler);
    }

    /**
     * 在 JDBC 地址为 url 的库上执行查询，结果集交给 handler
     */
    public static <T> T query(String url, String sql, Object[] params, ResultSetHandler<T> handler) {
        try (Connection connection = DriverManager.getConnection(url);
             PreparedStatement statement = connection.prepareStatement(sql)) {
            for (int i = 0; params != null && i < params.length; i++) {
                statement.setObject(i + 1, params[i]);
            }
            try (ResultSet rs = statement.executeQuery()) {
                return handler.handle(rs);
            }
        } catch (Exception e) {
            throw new RuntimeException("query failed: " + sql, e);
        }
    }
}
