/*
 * Stand-in for the platform's metadata DBRequest.
 */
package kd.bos.government.metadata.db;

public class DBRequest {

    private QueryRequest queryRequest;

    public QueryRequest getQueryRequest() {
        return queryRequest;
    }

    public void setQueryRequest(QueryRequest queryRequest) {
        this.queryRequest = queryRequest;
    }

    public static class QueryRequest {
        private final String sql;
        private final Object[] params;

        public QueryRequest(String sql, Object[] params) {
            this.sql = sql;
            this.params = params;
        }

        public String getSql() {
            return sql;
        }

        public Object[] getParams() {
            return params;
        }
    }
}
