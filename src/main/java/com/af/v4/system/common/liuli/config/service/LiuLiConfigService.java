/*
 * Resolves a named configuration for the current tenant, application and environment through a
 * chain of lookups. The chain runs in order: a 100-entry in-process LRU cache, Redis, the
 * "af-system" logic service over Feign, and finally an HTTP POST to the configuration centre. A
 * value fetched from a later source is written back into the earlier stores so the next call stops
 * sooner. When a lookup fails without throwing, a Redis "blow" key pauses further centre requests
 * for ten minutes. In the DEV environment every cache and database step is skipped, so each call
 * goes straight to the centre. Callers read single entries, a whole namespace group, or raw
 * unparsed content, and can invalidate by namespace, environment and name.
 */
package com.af.v4.system.common.liuli.config.service;

import cn.hutool.cache.Cache;
import cn.hutool.cache.CacheUtil;

import com.af.v4.system.api.RemoteLogicService;
import com.af.v4.system.api.factory.DynamicFeignClientFactory;
import com.af.v4.system.common.core.domain.R;
import com.af.v4.system.common.core.enums.EnvType;
import com.af.v4.system.common.core.exception.ServiceException;
import com.af.v4.system.common.liuli.config.ConfigParser;
import com.af.v4.system.common.liuli.config.enums.LiuLiConfigTypeEnum;
import com.af.v4.system.common.liuli.utils.ApplicationUtils;
import com.af.v4.system.common.liuli.utils.LiuLiUtil;
import com.af.v4.system.common.plugins.http.RestTools;
import com.af.v4.system.common.redis.RedisService;

import java.util.Objects;
import java.util.function.Function;
import java.util.function.Supplier;

import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

/**
 * 流沥配置服务
 *
 * @Description 用于获取远程中心（配置中心）的配置信息
 */

@Service
public class LiuLiConfigService {
    /**
     * Appended to the cloud URL from LiuLiUtil to form the centre endpoint that getConfigByRequest
     * posts to.
     */
    private static final String GET_CONFIG_PATH = "/af-liuli/logic/openapi/getConfigByClient";
    /**
     * Sentinel config name: when passed to getConfigByRequest, no configName parameter is sent and
     * the whole response data is returned instead of its "content" field.
     */
    private static final String NAMESPACE_CONFIGS_KEY = "_nameSpaceGroup_";
    /**
     * 配置在当前环境的本地缓存，防止频繁调用 redis
     */
    private static final Cache<String, JSONObject> LIULI_CONFIG_LOCAL_CACHE = CacheUtil.newLRUCache(100);
    // 单位：ms
    private static final Long BLOW_INTERVAL_VALUE = 10 * 60 * 1000L;
    private static final Logger LOGGER = LoggerFactory.getLogger(LiuLiConfigService.class);
    /**
     * Static but assigned in the constructor, so it stays null until the first instance is built
     * and is overwritten by each later construction; getConfigByCache and the DEV checks read it.
     */
    private static EnvType envType = null;
    private final LiuLiUtil liuLiUtil;
    private final ApplicationUtils applicationUtils;
    private final RedisService redisService;
    private final DynamicFeignClientFactory<RemoteLogicService> dynamicFeignClientFactory;

    /**
     * Captures the environment type once here; the cache and DEV checks below use this captured
     * value rather than asking ApplicationUtils again.
     */
    public LiuLiConfigService(LiuLiUtil liuLiUtil, ApplicationUtils applicationUtils, RedisService redisService,
                              DynamicFeignClientFactory<RemoteLogicService> dynamicFeignClientFactory) {
        this.liuLiUtil = liuLiUtil;
        this.applicationUtils = applicationUtils;
        this.redisService = redisService;
        this.dynamicFeignClientFactory = dynamicFeignClientFactory;
        envType = applicationUtils.getEnvType();
    }

    /**
     * 获取指定命名空间配置信息
     *
     * @param configName 配置名称
     * @return 解析后的配置信息
     */
    public JSONObject get(String configName) {
        // Not-found does not throw and parent lookup is on, because this goes through get(name,
        // false), which passes true for shouldGetConfigByParent.
        return get(configName, false);
    }

    /**
     * Same as get(configName) but asks the centre not to fall back to parent configuration, so
     * only the application's own entry can be found.
     */
    public JSONObject getBySelf(String configName) {
        return get(configName, false, false);
    }

    /**
     * 获取当前命名空间下的全部配置，以配置名称为键
     *
     */
    public JSONObject getAll() {
        // A missing namespace group yields an empty object rather than an exception.
        return getAll(false);
    }

    /**
     * Returns the cached or fetched content. It returns null when the blow window is active or the
     * config is missing without throwing, and it throws ServiceException when missing and
     * isThrowExceptionOnConfigNotFound is true.
     */
    public JSONObject get(String configName, Boolean isThrowExceptionOnConfigNotFound, Boolean shouldGetConfigByParent) {
        // The outer cache check runs without the lock. On a miss, the rest runs inside
        // redisService.lock on the cache key and checks the cache again first, so a caller that
        // waited can pick up a value another caller stored instead of calling the database and
        // centre again.
        return getConfigByCache(
                configName,
                key -> redisService.lock(
                        key,
                        () -> getConfigByCache(
                                configName,
                                key2 -> getConfigByDatabase(
                                        configName,
                                        () -> getConfigByRequest(
                                                configName,
                                                shouldGetConfigByParent,
                                                result -> {
                                                    // Not-found without throwing opens the blow window
                                                    // so that later misses return null without an HTTP
                                                    // call until it expires.
                                                    if (!isThrowExceptionOnConfigNotFound) {
                                                        LOGGER.warn("获取配置失败，相关信息：" + result);
                                                        String tenantName = applicationUtils.getTenantName();
                                                        String namespaceName = applicationUtils.getApplicationName();
                                                        String environment = applicationUtils.getEnvType().getValue();
                                                        String configCacheKey = getConfigCacheKey(
                                                                tenantName,
                                                                namespaceName,
                                                                environment,
                                                                configName
                                                        );
                                                        // For example, a failure at 1,000,000 ms stores
                                                        // 1,600,000; getConfigByRequest returns null for any
                                                        // call before that time, and addCache deletes the
                                                        // key as soon as a value is stored.
                                                        Long nextGetTime = System.currentTimeMillis() + BLOW_INTERVAL_VALUE;
                                                        redisService.set(
                                                                getConfigCacheBlowKey(configCacheKey),
                                                                nextGetTime
                                                        );
                                                        return null;
                                                    } else {
                                                        // Only a non-200 centre reply reaches here; a
                                                        // missing value from the database step does not
                                                        // throw by itself.
                                                        throw new ServiceException(result.getMsg(), result.getCode());
                                                    }
                                                },
                                                true
                                        )
                                )
                        )
                )
        );
    }

    /**
     * 获取指定命名空间配置信息
     *
     * @param configName                       配置名称
     * @param isThrowExceptionOnConfigNotFound 是否在配置未找到时抛出异常
     * @return 解析后的配置信息
     */
    public JSONObject get(String configName, Boolean isThrowExceptionOnConfigNotFound) {
        // Parent lookup is always on for this overload.
        return get(configName, isThrowExceptionOnConfigNotFound, true);
    }

    /**
     * 获取当前命名空间下的全部配置，以配置名称为键
     *
     * @param isThrowExceptionOnConfigNotFound 是否在配置未找到时抛出异常
     * @return 配置名称到配置内容的映射
     */
    public JSONObject getAll(Boolean isThrowExceptionOnConfigNotFound) {
        // The namespace group is always fetched with parent lookup on. If the fetch yields null
        // (breaker active, or not found without throwing), the result is empty.
        JSONObject namespaceConfigs = get(NAMESPACE_CONFIGS_KEY, isThrowExceptionOnConfigNotFound, true);
        // Expects the group's data to carry a "value" array of objects, each with "name" and
        // "content".
        JSONArray configs = namespaceConfigs == null ? new JSONArray() : namespaceConfigs.getJSONArray("value");
        JSONObject result = new JSONObject();
        // If two entries share a name, the later one replaces the earlier in the result.
        configs.forEach(value -> {
            JSONObject valueObj = (JSONObject) value;
            result.put(valueObj.getString("name"), valueObj.getJSONObject("content"));
        });
        return result;
    }

    /**
     * Builds the cache key and, outside DEV, tries the local LRU and then Redis, promoting a Redis
     * hit into the local cache. On a miss it hands the key to notFoundFun, which lets get() lock
     * on exactly that key.
     */
    private JSONObject getConfigByCache(String configName, Function<String, JSONObject> notFoundFun) {
        // 根据租户、命名空间、环境、配置名称，获取配置缓存
        String tenantName = applicationUtils.getTenantName();
        String namespaceName = applicationUtils.getApplicationName();
        String configCacheKey = getConfigCacheKey(
                tenantName, namespaceName,
                envType.getValue(),
                configName
        );
        // 非开发环境使用二级缓存获取数据
        JSONObject configContent = null;
        // In DEV configContent stays null, so notFoundFun is always invoked.
        if (envType != EnvType.DEV) {
            // 先从本地获取
            configContent = LIULI_CONFIG_LOCAL_CACHE.get(configCacheKey);
            if (configContent == null) {
                // 没有再从 redis 缓存获取，取到则放入本地缓存
                configContent = (JSONObject) redisService.get(configCacheKey);
                if (configContent != null) {
                    LIULI_CONFIG_LOCAL_CACHE.put(configCacheKey, configContent);
                }
            }
        }
        // A null from notFoundFun is returned as-is; nothing is cached for it here.
        return configContent != null
                // 缓存中存在配置，直接返回
                ? configContent
                // 缓存中不存在配置，交由后续方式获取
                : notFoundFun.apply(configCacheKey);
    }

    /**
     * Asks the "af-system" service's "getLiuLiConfig" logic for stored content. A hit is cached
     * and returned; any non-200 code, missing content or thrown error falls through to the centre
     * request.
     */
    private JSONObject getConfigByDatabase(String configName, Supplier<JSONObject> notFoundFun) {
        if (envType == EnvType.DEV) {
            return notFoundFun.get();
        }
        // 获取缓存不存在的信息，从 feign 获取数据库数据
        String tenantName = applicationUtils.getTenantName();
        String namespaceName = applicationUtils.getApplicationName();
        String environment = applicationUtils.getEnvType().getValue();
        JSONObject params = new JSONObject();
        params.put("tenantName", tenantName);
        params.put("namespaceName", namespaceName);
        params.put("environment", environment);
        params.put("configName", configName);
        try {
            RemoteLogicService remoteLogicService = dynamicFeignClientFactory.getFeignClient(
                    RemoteLogicService.class,
                    "af-system"
            );
            R<Object> result = remoteLogicService.run("getLiuLiConfig", params.toString(), "inner");
            // A non-200 code is only logged, then control reaches the fallback below.
            if (result.getCode() != 200) {
                LOGGER.error("服务请求出错，状态码：{}，错误原因：{}", result.getCode(), result.getMsg());
            } else {
                // The content arrives as a JSON string, and a missing field becomes null, so the
                // next check sends it to the fallback.
                String contentStr = result.parseResponseJson().getJSONObject("data").optString("content", null);
                if (contentStr != null) {
                    JSONObject content = new JSONObject(contentStr);
                    addCache(tenantName, namespaceName, environment, configName, content);
                    return content;
                }
            }
        } catch (Throwable e) {
            // Catching Throwable means even errors from the Feign client or JSON parsing lead to
            // the centre request instead of failing the call.
            LOGGER.error("服务请求失败:" + e.getMessage());
        }
        return notFoundFun.get();
    }

    /**
     * Posts to the configuration centre and attaches a "$globalProp" object with module,
     * environment, version, namespace and tenant alias. Content is parsed, cached and persisted
     * only when isPrecompile is true and a single named config was requested.
     */
    private JSONObject getConfigByRequest(String configName, Boolean shouldGetConfigByParent,
                                          Function<R<JSONObject>, JSONObject> notFoundFun, Boolean isPrecompile) {
        // 获取缓存不存在的信息，通过 HTTP 从配置中心获取
        String tenantName = applicationUtils.getTenantName();
        String namespaceName = applicationUtils.getApplicationName();
        String environment = applicationUtils.getEnvType().getValue();
        String configCacheKey = getConfigCacheKey(tenantName, namespaceName, environment, configName);
        // 判断是否需要触发熔断
        Long nextGetTime = (Long) redisService.get(getConfigCacheBlowKey(configCacheKey));
        // The blow window is checked before any HTTP call, so getNativeConfigByRequest can also
        // return null while it is active.
        if (nextGetTime != null && nextGetTime > System.currentTimeMillis()) {
            LOGGER.info("触发熔断，暂停从配置中心获取");
            return null;
        }
        // False only for the namespace-group sentinel.
        boolean hasConfigName = !Objects.equals(configName, NAMESPACE_CONFIGS_KEY);
        JSONObject params = new JSONObject();
        // The tenant name is sent under the key "tenantUUID".
        params.put("tenantUUID", tenantName);
        params.put("namespaceName", namespaceName);
        params.put("environment", environment);
        params.put("shouldGetConfigByParent", shouldGetConfigByParent);
        if (hasConfigName) {
            params.put("configName", configName);
        }
        String requestPath = liuLiUtil.getCloudUrl() + GET_CONFIG_PATH;
        String cloudConfig = RestTools.post(requestPath, params);
        R<JSONObject> result = R.build(new JSONObject(cloudConfig));
        if (result.getCode() == 200) {
            JSONObject data = result.getData();
            // For the namespace group, the whole data object is used, so "$globalProp" is added to
            // it alongside its "value" array.
            JSONObject content = hasConfigName ? data.getJSONObject("content") : data;
            // Null when absent; org.json drops a key that is put with a null value, so "module" is
            // then missing from "$globalProp".
            String module = data.optString("module", null);
            String env = data.getString("environment");
            // toString lets the version arrive either as a number or as a string.
            String version = data.get("version").toString();
            String tenantAlias = data.getJSONObject("tenant").getString("f_tenant_uuid");
            String configNamespaceName = data.getJSONObject("namespace").getString("f_namespace_name");
            content.put("$globalProp", new JSONObject()
                    .put("module", module)
                    .put("environment", env)
                    .put("version", version)
                    .put("namespaceName", configNamespaceName)
                    .put("tenantAlias", tenantAlias)
            );
            // The namespace group and native requests skip this branch, so their results are
            // neither parsed nor cached.
            if (isPrecompile && hasConfigName) {
                // 获取配置类型
                LiuLiConfigTypeEnum type = LiuLiConfigTypeEnum.toType(data.getString("type"));
                // 预处理配置
                content = ConfigParser.build(type).parse(content);
                addCache(tenantName, namespaceName, environment, configName, content);
                addDatabase(tenantName, namespaceName, environment, configName, content);
            }
            return content;
        }
        // The callback decides between returning a value, typically null, and throwing.
        return notFoundFun.apply(result);
    }


    /**
     * Fetches unparsed content straight from the centre with parent lookup on, bypassing every
     * cache; a non-200 reply throws ServiceException, and nothing is stored.
     */
    public JSONObject getNativeConfigByRequest(String configName) {
        return getConfigByRequest(configName, true, result -> {
            throw new ServiceException(result.getMsg(), result.getCode());
        }, false);
    }

    /**
     * 新增配置信息缓存
     *
     * @param tenantName    租户名称
     * @param namespaceName 命名空间名称
     * @param environment   环境
     * @param configName    配置名称
     * @param configContent 配置内容
     */
    public void addCache(String tenantName, String namespaceName,
                         String environment, String configName,
                         JSONObject configContent) {
        // DEV never stores configuration, matching getConfigByCache never reading it there.
        if (envType == EnvType.DEV) {
            return;
        }
        String configCacheKey = getConfigCacheKey(
                tenantName, namespaceName, environment, configName
        );
        // Redis and the local cache receive the same object, and the blow key is then removed so
        // the next miss may query the centre at once.
        redisService.set(configCacheKey, configContent);
        LIULI_CONFIG_LOCAL_CACHE.put(configCacheKey, configContent);
        // 获取到配置信息，删除熔断缓存
        redisService.delete(getConfigCacheBlowKey(configCacheKey));
    }

    /**
     * 新增配置信息数据库
     *
     * @param tenantName    租户名称
     * @param namespaceName 命名空间名称
     * @param environment   环境
     * @param configName    配置名称
     * @param configContent 配置内容
     */
    public void addDatabase(String tenantName, String namespaceName,
                            String environment, String configName,
                            JSONObject configContent) {
        // Writes the parsed content through the "addLiuLiConfig" logic; the reply is ignored and
        // failures are only logged, so the caller still gets its value.
        if (envType == EnvType.DEV) {
            return;
        }
        JSONObject params = new JSONObject();
        params.put("tenantName", tenantName);
        params.put("namespaceName", namespaceName);
        params.put("environment", environment);
        params.put("configName", configName);
        params.put("configContent", configContent);
        try {
            RemoteLogicService remoteLogicService = dynamicFeignClientFactory.getFeignClient(
                    RemoteLogicService.class,
                    "af-system"
            );
            // The result of the remote call is not inspected.
            remoteLogicService.run("addLiuLiConfig", params.toString(), "inner");
        } catch (Throwable e) {
            LOGGER.error("服务请求失败:" + e.getMessage());
        }
    }

    /**
     * 删除配置信息缓存
     *
     * @param namespaceName 命名空间名称
     * @param environment   环境
     * @param configName    配置名称
     */
    public void removeCache(String namespaceName, String environment, String configName) {
        // 根据命名空间，获取配置缓存
        String configCacheKey = getConfigCacheKey(
                "*",
                namespaceName,
                environment,
                configName
        );
        // The "*" tenant turns the key into a pattern that getKeys expands, so matching entries
        // for every tenant are removed, along with their blow keys via the same pattern plus
        // "_BLOW".
        redisService.lock(
                configCacheKey,
                () -> {
                    redisService.delete(NAMESPACE_CONFIGS_KEY);
                    redisService.deleteList(redisService.getKeys(configCacheKey));
                    redisService.deleteList(
                            redisService.getKeys(getConfigCacheBlowKey(configCacheKey))
                    );
                }
        );
        // The local cache is keyed by exact strings and cannot match the "*" pattern, so it is
        // cleared whole.
        LIULI_CONFIG_LOCAL_CACHE.clear();
    }

    /**
     * For example, tenant "t1", namespace "app", environment "test" and config "db" give
     * "LiuLiConfigCache@t1_app_test_db".
     */
    private String getConfigCacheKey(String tenantName, String namespaceName, String environment, String configName) {
        return "LiuLiConfigCache@" + tenantName + "_" + namespaceName + "_" + environment + "_" + configName;
    }

    private String getConfigCacheBlowKey(String configCacheKey) {
        // Holds the next allowed centre request time, in epoch milliseconds, for the given cache
        // key.
        return configCacheKey + "_BLOW";
    }
}
