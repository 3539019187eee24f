/*
 * Stand-in for the platform's DBConfig: where a route's database instance is.
 */
package kd.bos.db.datasource;

import kd.bos.util.StringUtils;

public class DBConfig {

    private final String clusterDbUrl;
    private final String ip;
    private final int port;

    DBConfig(String clusterDbUrl, String ip, int port) {
        this.clusterDbUrl = clusterDbUrl;
        this.ip = ip;
        this.port = port;
    }

    public boolean isCluster() {
        return !StringUtils.isEmpty(clusterDbUrl);
    }

    public String getClusterDbUrl() {
        return clusterDbUrl;
    }

    public String getIp() {
        return ip;
    }

    public int getPort() {
        return port;
    }
}
