/*
 * Mutable description of one rate-limit scene. It holds switch flags, a warning threshold, range,
 * limit type, algorithm, counts, time windows with their units, and package include and exclude
 * filters. SceneManager.load builds one instance per table row and caches it per account. Setting
 * the include or exclude package text also rebuilds the matching parsed list, so the text and the
 * list match only when both are changed through those setters.
 */
package kd.bos.limiter.scene;

import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import kd.bos.limiter.constant.Algorithm;
import kd.bos.limiter.constant.LimitType;
import kd.bos.limiter.constant.Range;
import kd.bos.util.StringUtils;

public class Scene implements Cloneable {

    /**
     * 主键 ID
     */
    private long id;
    /**
     * 场景标识
     */
    private String code;
    /**
     * 场景名称
     */
    private String name;
    /**
     * 限流开关：0 关闭，1 开启
     */
    private boolean limitEnable;
    /**
     * 告警开关：0 关闭，1 开启
     */
    private boolean warnEnable;
    /**
     * 告警百分比阈值
     */
    private float warnThreshold;
    /**
     * 应用范围
     */
    private Range range;
    /**
     * 限流类型
     */
    private LimitType limitType;
    /**
     * 同步异步：0 同步，1 异步
     */
    private boolean isAsync;
    /**
     * 算法
     */
    private Algorithm algorithm;
    /**
     * 最大值
     */
    private long maxCount;
    /**
     * 缓存队列容量
     */
    private long maxSize;
    /**
     * 时间窗口
     */
    private long windowTime;
    /**
     * 时间窗口单位
     */
    private TimeUnit windowTimeUnit;
    /**
     * 受限时间
     */
    private long limitTime;
    /**
     * 受限时间单位
     */
    private TimeUnit limitTimeUnit;
    /**
     * 描述
     */
    private String description;
    /**
     * 扫描包含
     */
    private String includePackage;
    /**
     * 扫描排除
     */
    private String excludePackage;

    /**
     * 创建时间
     */
    private Date created;
    /**
     * 修改时间
     */
    private Date updated;

    /**
     * Parsed form of includePackage; null until setIncludePackage runs with non-empty text, and
     * null again if it is later called with null or an empty string.
     */
    private List<String> includePackages;
    /**
     * Parsed form of excludePackage, kept in step by setExcludePackage in the same way.
     */
    private List<String> excludePackages;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public boolean isLimitEnable() {
        return limitEnable;
    }

    public void setLimitEnable(boolean limitEnable) {
        this.limitEnable = limitEnable;
    }

    public boolean isWarnEnable() {
        return warnEnable;
    }

    public void setWarnEnable(boolean warnEnable) {
        this.warnEnable = warnEnable;
    }

    /**
     * Stored as a fraction: SceneManager turns 80 from the table into 0.8, and leaves 0 when the
     * column is zero or negative.
     */
    public float getWarnThreshold() {
        return warnThreshold;
    }

    public void setWarnThreshold(float warnThreshold) {
        this.warnThreshold = warnThreshold;
    }

    public Range getRange() {
        return range;
    }

    public void setRange(Range range) {
        this.range = range;
    }

    public LimitType getLimitType() {
        return limitType;
    }

    public void setLimitType(LimitType limitType) {
        this.limitType = limitType;
    }

    public boolean isAsync() {
        return isAsync;
    }

    public void setAsync(boolean async) {
        isAsync = async;
    }

    public Algorithm getAlgorithm() {
        return algorithm;
    }

    public void setAlgorithm(Algorithm algorithm) {
        this.algorithm = algorithm;
    }

    /**
     * For license scenes SceneManager fills this from the license service's total instead of the
     * fmax_count column.
     */
    public long getMaxCount() {
        return maxCount;
    }

    public void setMaxCount(long maxCount) {
        this.maxCount = maxCount;
    }

    public long getMaxSize() {
        return maxSize;
    }

    public void setMaxSize(long maxSize) {
        this.maxSize = maxSize;
    }

    /**
     * Raw amount that depends on windowTimeUnit, which stays null when the table gives no unit.
     */
    public long getWindowTime() {
        return windowTime;
    }

    public void setWindowTime(long windowTime) {
        this.windowTime = windowTime;
    }

    public TimeUnit getWindowTimeUnit() {
        return windowTimeUnit;
    }

    public void setWindowTimeUnit(TimeUnit windowTimeUnit) {
        this.windowTimeUnit = windowTimeUnit;
    }

    public long getLimitTime() {
        return limitTime;
    }

    public void setLimitTime(long limitTime) {
        this.limitTime = limitTime;
    }

    public TimeUnit getLimitTimeUnit() {
        return limitTimeUnit;
    }

    public void setLimitTimeUnit(TimeUnit limitTimeUnit) {
        this.limitTimeUnit = limitTimeUnit;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getIncludePackage() {
        return includePackage;
    }

    /**
     * Rebuilds includePackages on every call, so passing null or an empty string also clears the
     * parsed list.
     */
    public void setIncludePackage(String includePackage) {
        this.includePackage = includePackage;
        this.includePackages = getPackageList(includePackage);
    }

    public String getExcludePackage() {
        return excludePackage;
    }

    public void setExcludePackage(String excludePackage) {
        this.excludePackage = excludePackage;
        this.excludePackages = getPackageList(excludePackage);
    }

    public Date getCreated() {
        return created;
    }

    public void setCreated(Date created) {
        this.created = created;
    }

    public Date getUpdated() {
        return updated;
    }

    public void setUpdated(Date updated) {
        this.updated = updated;
    }

    /**
     * Returns the stored list object rather than a copy; a scene made with clone() refers to the
     * same list.
     */
    public List<String> getIncludePackages() {
        return includePackages;
    }

    public List<String> getExcludePackages() {
        return excludePackages;
    }

    /**
     * Splits on commas and trims each part: " a.b , c.d" gives [a.b, c.d]. Empty middle pieces are
     * kept, so "a.b,,c.d" yields three entries with an empty one. Trailing empty pieces are
     * dropped by String.split.
     */
    private List<String> getPackageList(String pack) {
        if (StringUtils.isEmpty(pack)) {
            return null;
        }
        return Arrays.stream(pack.split(",")).map(String::trim).collect(Collectors.toList());
    }


    /**
     * Shallow copy: the clone shares the Date objects and both parsed package lists with the
     * original, while enum, string and primitive fields are copied.
     */
    @Override
    public Object clone() throws CloneNotSupportedException {
        return super.clone();
    }
}
