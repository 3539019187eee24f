/*
 * Loads rate-limit scenes for every account in the current environment and caches them in a
 * two-level map from account id to scene code to Scene. load walks the accounts one by one and
 * creates a request context for each. Through DBRoute.base it reads license groups, then scene
 * rows, resolving each license scene's maximum by a reflective call into the license service.
 * getScene reads the cache for whatever account the current request context carries, so load must
 * have run for that account first.
 */
package kd.bos.limiter.scene;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import kd.bos.context.RequestContext;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.dc.api.model.Account;
import kd.bos.dc.utils.AccountUtils;
import kd.bos.limiter.constant.Algorithm;
import kd.bos.limiter.constant.LimitType;
import kd.bos.limiter.constant.Range;
import kd.bos.thread.ThreadLifeCycleManager;
import kd.bos.trace.util.TraceIdUtil;
import kd.bos.util.StringUtils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SceneManager {

    private static final Logger LOGGER = LoggerFactory.getLogger(SceneManager.class);
    /**
     * Each account's inner map is replaced whole on reload and never edited in place.
     */
    private static Map<String, Map<String, Scene>> ALL_SCENES = new ConcurrentHashMap<>();
    /**
     * Caps on rows read per account: at most 500 scenes here and 10000 license groups below.
     */
    private static final int MAX_LOAD_COUNT = 500;
    private static final int MAX_LOAD_LIC = 10000;
    /**
     * Prefix stripped from license scene codes to get the license group number; for example,
     * LICENCE_ABC looks up group ABC.
     */
    public static final String CODE_PREFIX = "LICENCE_";

    /**
     * Holds the context created for the account being loaded; cleared to null after each account.
     */
    private static RequestContext context = null;

    public static void load() {
        LOGGER.info("Limit scene load start...");
        List<Account> accounts;
        try {
            // If the account list cannot be fetched, load logs and returns, leaving any existing
            // cache untouched.
            accounts = AccountUtils.getAllAccountsOfCurrentEnv();
        } catch (Exception e) {
            LOGGER.error("An error was encountered when getting the accounts.", e);
            return;
        }

        accounts.forEach(account -> {
            ThreadLifeCycleManager.start();
            // Each account has its own try, so a failure for one account is logged and the next
            // account still loads.
            try {
                context = RequestContext.create();
                context.setAccountId(account.getAccountId());
                context.setTenantId(account.getTenantId());
                context.setTraceId(TraceIdUtil.getCurrentTraceIdString());

                // The cache key is read back from the current RequestContext rather than taken
                // from account directly.
                String accountId = RequestContext.get().getAccountId();
                // License
                String sql = "SELECT TOP " + MAX_LOAD_LIC + " fid, fnumber  FROM t_lic_group" + " ORDER BY fid";

                // Maps license group number to fid. A number that appears twice keeps the higher
                // fid, because rows arrive in fid order and later puts win. Empty numbers are
                // skipped.
                Map<String, Long> licGroups = new HashMap<>();
                DB.query(DBRoute.base, sql, null, rs -> {
                    while (rs.next()) {
                        try {
                            String number = rs.getString("fnumber");
                            if (StringUtils.isEmpty(number)) {
                                continue;
                            }
                            licGroups.put(number, rs.getLong("fid"));
                        } catch (Exception e) {
                            LOGGER.error(e.getMessage());
                        }
                    }
                    return null;
                });

                sql = "SELECT TOP " + MAX_LOAD_COUNT + " fid, fcode, fname, flimit_enable, fwarn_enable, fwarn_threshold, frange, ftype, fis_async, "
                        + "falgorithm, fmax_count, fmax_size, fwindow_time, fwindow_time_unit, flimit_time, flimit_time_unit, fdescription, finclude_package, "
                        + "fexclude_package, fcreated, fupdated FROM t_cbs_limit_scene" + " ORDER BY fid";

                Set<Scene> scenes = new HashSet<>();
                DB.query(DBRoute.base, sql, null, rs -> {
                    while (rs.next()) {
                        // Per-row try: a row that throws is logged and skipped while the rest
                        // still load. Examples are an unsupported time unit code or a license
                        // scene with no matching group.
                        try {
                            Scene scene1 = new Scene();
                            scene1.setId(rs.getLong("fid"));
                            scene1.setCode(rs.getString("fcode"));
                            scene1.setName(rs.getString("fname"));
                            // Any text except exactly 0, including a null column, counts as
                            // enabled; the same holds for fwarn_enable and fis_async.
                            scene1.setLimitEnable(!"0".equals(rs.getString("flimit_enable")));
                            scene1.setWarnEnable(!"0".equals(rs.getString("fwarn_enable")));

                            int threshold = rs.getInt("fwarn_threshold");
                            // The percent becomes a fraction: 80 is stored as 0.8, and zero or
                            // negative leaves the default 0.
                            if (threshold > 0) {
                                scene1.setWarnThreshold(threshold / 100f);
                            }

                            String range = rs.getString("frange");
                            if (!StringUtils.isEmpty(range)) {
                                scene1.setRange(Range.getRange(range));
                            }

                            scene1.setLimitType(LimitType.getLimitType(rs.getString("ftype")));
                            scene1.setAlgorithm(Algorithm.getAlgorithm(rs.getString("falgorithm")));

                            if (scene1.getLimitType() == LimitType.LICENSE) {
                                // licGroups.get returns null when no group number matches;
                                // unboxing that into long throws, and the row catch skips the
                                // scene.
                                long groupId = licGroups.get(convertCode(scene1.getCode()));
                                Class<?> clz = Class.forName("kd.bos.license.service.LicenseServiceImpl");
                                Method m = clz.getMethod("getTotalNumber", Object.class);
                                // A new service instance is built for each license scene. Its
                                // result must be an Integer, or the cast throws and the row is
                                // skipped; it is then widened to the long max count.
                                scene1.setMaxCount((int) m.invoke(clz.newInstance(), groupId));
                            } else {
                                scene1.setMaxCount(rs.getLong("fmax_count"));
                            }

                            scene1.setAsync(!"0".equals(rs.getString("fis_async")));
                            scene1.setMaxSize(rs.getLong("fmax_size"));
                            scene1.setWindowTime(rs.getLong("fwindow_time"));

                            // A null or empty unit leaves the unit null; a non-empty one must be 0
                            // to 3, or getTimeUnit throws and the row is dropped.
                            String windowTimeUnit = rs.getString("fwindow_time_unit");
                            if (!StringUtils.isEmpty(windowTimeUnit)) {
                                scene1.setWindowTimeUnit(getTimeUnit(windowTimeUnit));
                            }

                            String limitTimeUnit = rs.getString("flimit_time_unit");
                            if (!StringUtils.isEmpty(limitTimeUnit)) {
                                scene1.setLimitTimeUnit(getTimeUnit(limitTimeUnit));
                            }

                            String description = rs.getString("fdescription");
                            if (!StringUtils.isEmpty(description)) {
                                scene1.setDescription(description);
                            }

                            String includePackage = rs.getString("finclude_package");
                            if (!StringUtils.isEmpty(includePackage)) {
                                scene1.setIncludePackage(includePackage);
                            }

                            String excludePackage = rs.getString("fexclude_package");
                            if (!StringUtils.isEmpty(excludePackage)) {
                                scene1.setExcludePackage(excludePackage);
                            }

                            scene1.setCreated(rs.getTimestamp("fcreated"));
                            scene1.setUpdated(rs.getTimestamp("fupdated"));
                            scenes.add(scene1);
                        } catch (Exception e2) {
                            LOGGER.error("An error was encountered when a Scene was added.", e2);
                        }
                    }
                    return null;
                });

                // An account whose query yields no usable scenes keeps its previously cached map
                // instead of being cleared.
                if (scenes.size() > 0) {
                    // 全量替换
                    Map<String, Scene> sceneMap = new HashMap<>(16);
                    // Scene does not override equals or hashCode, so rows sharing a code are
                    // distinct set members; whichever the HashSet yields last wins in the map.
                    for (Scene scene : scenes) {
                        sceneMap.put(scene.getCode(), scene);
                    }
                    ALL_SCENES.put(accountId, sceneMap);
                }
            } catch (Exception e1) {
                LOGGER.error("An error was encountered when loading scenes.", e1);
            } finally {
                context = null;
            }
        });

        LOGGER.info("Limit scene load end.");
    }

    /**
     * Returns null when nothing is cached for the current account or when the code is unknown.
     */
    public static Scene getScene(String code) {
        Map<String, Scene> map = ALL_SCENES.get(RequestContext.get().getAccountId());
        if (map == null) {
            return null;
        }
        return map.get(code);
    }

    /**
     * Maps the stored unit code: 0 is seconds, 1 minutes, 2 hours and 3 days; any other code
     * throws.
     */
    private static TimeUnit getTimeUnit(String code) {
        TimeUnit ret;
        switch (code) {
            case "0":
                ret = TimeUnit.SECONDS;
                break;
            case "1":
                ret = TimeUnit.MINUTES;
                break;
            case "2":
                ret = TimeUnit.HOURS;
                break;
            case "3":
                ret = TimeUnit.DAYS;
                break;
            default:
                throw new RuntimeException("TimeUnit not supported, code = " + code);
        }
        return ret;
    }

    /**
     * Strips the prefix only when present and returns other codes unchanged; code must not be
     * null.
     */
    private static String convertCode(String code) {
        if (code.startsWith(CODE_PREFIX)) {
            code = code.substring(CODE_PREFIX.length());
        }
        return code;
    }
}
