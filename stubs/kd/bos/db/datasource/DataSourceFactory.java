/*
 * Stand-in for the platform's DataSourceFactory: a route's database instance from the system properties
 * db.<routeKey>.clusterUrl, or else db.<routeKey>.ip and db.<routeKey>.port.
 */
package kd.bos.db.datasource;

public class DataSourceFactory {

    public static DataSourceInfo getDataSource(String tenantId, String routeKey, String accountId, boolean readOnly) {
        String prefix = "db." + routeKey + ".";
        return new DataSourceInfo(new DBConfig(System.getProperty(prefix + "clusterUrl"),
                System.getProperty(prefix + "ip"), Integer.getInteger(prefix + "port", 0)));
    }
}
