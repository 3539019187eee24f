/*
 * Stand-in for the platform's DataSourceInfo.
 */
package kd.bos.db.datasource;

public class DataSourceInfo {

    private final DBConfig dbConfig;

    DataSourceInfo(DBConfig dbConfig) {
        this.dbConfig = dbConfig;
    }

    public DBConfig getDBConfig() {
        return dbConfig;
    }
}
