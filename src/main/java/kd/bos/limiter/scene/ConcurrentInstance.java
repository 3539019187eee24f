/*
 * Plain holder for four strings: a scene code, a business code, a tenant ID and a unique ID. It
 * only stores and returns them through getters and setters, with no checks, so each field stays
 * null until set.
 */
package kd.bos.limiter.scene;

public class ConcurrentInstance {
    private String sceneCode;
    private String bizCode;
    private String tenantID;
    private String uniqueID;



    public String getSceneCode() {
        return sceneCode;
    }

    public void setSceneCode(String sceneCode) {
        this.sceneCode = sceneCode;
    }

    public String getBizCode() {
        return bizCode;
    }

    public void setBizCode(String bizCode) {
        this.bizCode = bizCode;
    }

    public String getTenantID() {
        return tenantID;
    }

    public void setTenantID(String tenantID) {
        this.tenantID = tenantID;
    }

    public String getUniqueID() {
        return uniqueID;
    }

    public void setUniqueID(String uniqueID) {
        this.uniqueID = uniqueID;
    }

}
