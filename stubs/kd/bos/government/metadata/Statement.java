/*
 * Stand-in for the platform's metadata statement: runs the query through JDBC against the database of the
 * JDBC URL in the system property metadata.db.url.
 */
package kd.bos.government.metadata;

import java.sql.ResultSetMetaData;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import kd.bos.db.DB;
import kd.bos.government.metadata.db.DBRequest;

public class Statement {

    public static final String URL_KEY = "metadata.db.url";

    public List<Result> executeQuery(DBRequest request) {
        DBRequest.QueryRequest query = request.getQueryRequest();
        return DB.query(System.getProperty(URL_KEY), query.getSql(), query.getParams(), rs -> {
            List<Result> results = new ArrayList<>();
            ResultSetMetaData meta = rs.getMetaData();
            while (rs.next()) {
                Map<String, String> row = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
                for (int i = 1; i <= meta.getColumnCount(); i++) {
                    row.put(meta.getColumnLabel(i), rs.getString(i));
                }
                results.add(new Result(row));
            }
            return results;
        });
    }
}
