/*
 * Stand-in for the platform's metadata query result: one row, its columns by name.
 */
package kd.bos.government.metadata;

import java.util.Map;

public class Result {

    private final Map<String, String> row;

    Result(Map<String, String> row) {
        this.row = row;
    }

    public String getString(String column) {
        return row.get(column);
    }
}
