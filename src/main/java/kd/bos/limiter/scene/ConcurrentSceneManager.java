/*
 * Loads concurrency-limit scene rows from the database into a static in-memory map keyed by scene
 * code, and serves lookups from that map. init must run before getScene or getScenes can return
 * anything. It writes straight into the shared ConcurrentHashMap rather than building a new map,
 * so it only adds or overwrites entries. Scenes deleted from the table stay in the map, and
 * readers can see a partly loaded set while init runs.
 */
package kd.bos.limiter.scene;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.government.metadata.MetadataFactory;
import kd.bos.government.metadata.Result;
import kd.bos.government.metadata.db.DBRequest;
import kd.bos.limiter.constant.SceneType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.login.utils.DateUtils;
import kd.bos.util.StringUtils;

public class ConcurrentSceneManager {

    /**
     * Public and mutable, so any code can add or remove entries; a later row with the same scene
     * code replaces the earlier one.
     */
    public static ConcurrentHashMap<String, ConcurrentScene> scenes = new ConcurrentHashMap<>();
    private static final Log log = LogFactory.getLog(ConcurrentSceneManager.class);


    /**
     * Returns null for a null or empty code without touching the map, and also null when no scene
     * with that code was loaded.
     */
    public static ConcurrentScene getScene(String sceneCode) {
        if (StringUtils.isEmpty(sceneCode)) {
            return null;
        }
        return scenes.get(sceneCode);
    }

    /**
     * Builds a new list on each call by scanning every cached scene; it is empty when nothing
     * matches. A null sceneType throws only once the map holds at least one entry.
     */
    public static List<ConcurrentScene> getScenes(SceneType sceneType) {
        List<ConcurrentScene> ret = new ArrayList<>();
        scenes.values().forEach(scene -> {
            if (sceneType.getCode() == scene.getSceneType()) {
                ret.add(scene);
            }
        });
        return ret;
    }

    public static void init(){
        try {
            // Reads at most 1000 rows; there is no ORDER BY, so the database decides which rows
            // fall inside that limit.
            String selectSql = "select top 1000 fid,fscene_name,fscene_code,fscene_type,flimit_type,frange,ftenant_isolation,fconcurrency,flock_timeout,ftimeout_kill_sql,fsingle_user_limit_1,fslow_time,fduplicate_window_time,flimit_enable,fcreated,fupdated from T_MONITOR_RATELIMITER_SCENE";
            DBRequest dbRequest = new DBRequest();
            dbRequest.setQueryRequest(new DBRequest.QueryRequest(selectSql, null));
            List<Result> returnList = MetadataFactory.getStatement().executeQuery(dbRequest);
            // A single try wraps the whole loop. One bad row stops the remaining rows from
            // loading, while rows already put stay in the map. A bad row is non-numeric text, a
            // null flag column, or a null scene code, which ConcurrentHashMap.put rejects.
            for (Result row : returnList) {
                ConcurrentScene concurrentScene = new ConcurrentScene();
                concurrentScene.setFid(Long.parseLong(row.getString("fid")));
                concurrentScene.setSceneName(row.getString("fscene_name"));
                String sceneCode = row.getString("fscene_code");
                concurrentScene.setSceneCode(sceneCode);
                concurrentScene.setSceneType(Integer.parseInt(row.getString("fscene_type")));
                concurrentScene.setLimitType(Integer.parseInt(row.getString("flimit_type")));
                concurrentScene.setRange(Integer.parseInt(row.getString("frange")));
                // equals is called on the column value, so a null in any of these flag columns
                // throws and ends the load.
                concurrentScene.setTenantIsolation(row.getString("ftenant_isolation").equals("1"));
                concurrentScene.setConcurrency(Long.parseLong(row.getString("fconcurrency")));
                concurrentScene.setLockTimeout(Long.parseLong(row.getString("flock_timeout")));
                concurrentScene.setTimeoutKillSQL(row.getString("ftimeout_kill_sql").equals("1"));
                concurrentScene.setSingleUserLimit1(row.getString("fsingle_user_limit_1").equals("0"));
                concurrentScene.setSlowThreshold(Long.parseLong(row.getString("fslow_time")));
                concurrentScene.setDuplicateWindowTime(Long.parseLong(row.getString("fduplicate_window_time")));
                concurrentScene.setLimitEnable(row.getString("flimit_enable").equals("1"));
                concurrentScene.setCreated(DateUtils.parseDateTime(row.getString("fcreated"), "yyyy-MM-dd HH:mm:ss"));
                // A null fupdated simply leaves updated null; fcreated has no such guard.
                concurrentScene.setUpdated( row.getString("fupdated") == null ? null:DateUtils.parseDateTime(row.getString("fupdated"), "yyyy-MM-dd HH:mm:ss"));
                scenes.put(sceneCode, concurrentScene);
            }
            // The count is the map's size, which includes entries kept from earlier init calls,
            // not only the rows read now.
            log.info("ConcurrentSceneManager init success, Loaded scene total = " + scenes.size());
        } catch (Exception e) {
            log.warn("ConcurrentSceneManager init error", e);
        }
    }

}
