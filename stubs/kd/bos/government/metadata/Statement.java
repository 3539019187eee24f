/*
 * Stand-in for the platform's metadata statement: runs the query through JDBC against the database of the
 * JDBC URL in the system property metadata.db.url.
 */
package kd.bos.government.metadata;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import kd.bos.government.metadata.db.DBRequest;

public class Statement {

    public static final String URL_KEY = "metadata.db.url";

    public List<Result> executeQuery(DBRequest request) throws SQLException {
        DBRequest.QueryRequest query = request.getQueryRequest();
        List<Result> results = new ArrayList<>();
        try (Connection connection = DriverManager.getConnection(System.getProperty(URL_KEY));
             PreparedStatement statement = connection.prepareStatement(query.getSql())) {
            Object[] params = query.getParams();
            for (int i = 0; params != null && i < params.length; i++) {
                statement.setObject(i + 1, params[i]);
            }
            try (ResultSet rs = statement.executeQuery()) {
                ResultSetMetaData meta = rs.getMetaData();
                while (rs.next()) {
                    Map<String, String> row = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
                    for (int i = 1; i <= meta.getColumnCount(); i++) {
                        row.put(meta.getColumnLabel(i), rs.getString(i));
                    }
                    results.add(new Result(row));
                }
            }
        }
        return results;
    }
}
