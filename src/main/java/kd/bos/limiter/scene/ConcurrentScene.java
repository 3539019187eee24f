/*
 * Mutable record of one concurrency-limit scene row. ConcurrentSceneManager.init fills it field by
 * field from the scene table and keeps it in that manager's static map. Apart from getters,
 * setters and a shallow clone it has no logic, so values are stored exactly as given, with no
 * range or null checks.
 */
package kd.bos.limiter.scene;

import java.util.Date;

public class ConcurrentScene implements Cloneable {

    /**
     * Row key from the fid column; the loader parses it with Long.parseLong, so a non-numeric
     * column ends that load before an instance is stored.
     */
    private long fid;

    private String sceneName;

    private String sceneCode;

    /**
     * Numeric type code; ConcurrentSceneManager.getScenes keeps a scene only when this equals
     * SceneType.getCode() of the requested type.
     */
    private int sceneType;

    private int limitType;

    private int range;

    /**
     * Like timeoutKillSQL and limitEnable, the loader sets this true only when the column text is
     * exactly 1; any other text, such as 0 or 2, gives false.
     */
    private boolean tenantIsolation;

    private long concurrency;

    private long lockTimeout;

    private boolean timeoutKillSQL;

    private boolean singleUserLimit1;

    private long slowThreshold;

    private long duplicateWindowTime;

    private boolean limitEnable;

    private Date created;

    private Date updated;

    public long getFid() {
        return this.fid;
    }

    public void setFid(long fid) {
        this.fid = fid;
    }

    public String getSceneName() {
        return this.sceneName;
    }

    public void setSceneName(String sceneName) {
        this.sceneName = sceneName;
    }

    public String getSceneCode() {
        return this.sceneCode;
    }

    public void setSceneCode(String sceneCode) {
        this.sceneCode = sceneCode;
    }

    public int getSceneType() {
        return this.sceneType;
    }

    public void setSceneType(int sceneType) {
        this.sceneType = sceneType;
    }

    public int getLimitType() {
        return this.limitType;
    }

    public void setLimitType(int limitType) {
        this.limitType = limitType;
    }

    public int getRange() {
        return this.range;
    }

    public void setRange(int range) {
        this.range = range;
    }

    public boolean isTenantIsolation() {
        return this.tenantIsolation;
    }

    public void setTenantIsolation(boolean tenantIsolation) {
        this.tenantIsolation = tenantIsolation;
    }

    public long getConcurrency() {
        return this.concurrency;
    }

    public void setConcurrency(long concurrency) {
        this.concurrency = concurrency;
    }

    public long getLockTimeout() {
        return this.lockTimeout;
    }

    public void setLockTimeout(long lockTimeout) {
        this.lockTimeout = lockTimeout;
    }

    public boolean isTimeoutKillSQL() {
        return this.timeoutKillSQL;
    }

    public void setTimeoutKillSQL(boolean timeoutKillSQL) {
        this.timeoutKillSQL = timeoutKillSQL;
    }

    public boolean isSingleUserLimit1() {
        return this.singleUserLimit1;
    }

    public void setSingleUserLimit1(boolean singleUserLimit1) {
        this.singleUserLimit1 = singleUserLimit1;
    }

    public long getSlowThreshold() {
        return this.slowThreshold;
    }

    public void setSlowThreshold(long slowThreshold) {
        this.slowThreshold = slowThreshold;
    }

    public long getDuplicateWindowTime() {
        return this.duplicateWindowTime;
    }

    public void setDuplicateWindowTime(long duplicateWindowTime) {
        this.duplicateWindowTime = duplicateWindowTime;
    }

    public boolean isLimitEnable() {
        return this.limitEnable;
    }

    public void setLimitEnable(boolean limitEnable) {
        this.limitEnable = limitEnable;
    }

    public Date getCreated() {
        return this.created;
    }

    public void setCreated(Date created) {
        this.created = created;
    }

    public Date getUpdated() {
        return this.updated;
    }

    public void setUpdated(Date updated) {
        this.updated = updated;
    }


    /**
     * Shallow copy from Object.clone: primitives and strings are copied, but the created and
     * updated Date objects are shared with the original, so mutating a Date through the copy also
     * changes it in the original.
     */
    @Override
    public Object clone() throws CloneNotSupportedException {
        return super.clone();
    }
}
