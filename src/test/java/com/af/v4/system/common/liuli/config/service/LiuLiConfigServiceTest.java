/*
 * Tests LiuLiConfigService against a live Redis and an in-process LiuLiStubServer whose JSON data
 * the tests edit directly. setUp fills configs, starts the server on a free port, then builds the
 * Spring context through LiuLiConfigExample.start. Namespace app has parent base, so mq exists
 * only through inheritance. tearDown closes the context before stopping the server.
 */
package com.af.v4.system.common.liuli.config.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.af.v4.system.common.core.exception.ServiceException;
import com.af.v4.system.common.liuli.example.LiuLiConfigExample;
import com.af.v4.system.common.redis.RedisService;
import com.af.v4.system.stubs.LiuLiStubServer;

import java.io.IOException;
import java.util.Set;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

/**
 * 对真实 Redis 与替身服务测试 LiuLiConfigService；每个测试使用自己的租户，缓存键互不相干。
 */
class LiuLiConfigServiceTest {
    private final String tenant = "test" + System.nanoTime();
    /**
     * The server reads this same object on every request, so edits made after start show at once.
     */
    private final JSONObject data = new JSONObject().put("namespaces", new JSONObject().put("app", "base"));
    private LiuLiStubServer stub;
    private AnnotationConfigApplicationContext context;
    private LiuLiConfigService service;
    private RedisService redisService;

    @BeforeEach
    void setUp() throws IOException {
        putConfig("app", "prod", "db", "db-1");
        putConfig("base", "prod", "mq", "mq-1");
        putConfig("app", "dev", "db", "db-dev");
        // Port 0 lets the system choose a free port, read back through getPort.
        stub = new LiuLiStubServer(0, data);
        start("prod");
    }

    @AfterEach
    void tearDown() {
        context.close();
        stub.stop();
    }

    private void start(String profile) {
        // These system properties feed the @Value constructors of ApplicationUtils, LiuLiUtil and
        // DynamicFeignClientFactory, so they must be set before the context starts; both URLs
        // point at the same server.
        System.setProperty("tenant.name", tenant);
        System.setProperty("spring.application.name", "app");
        System.setProperty("spring.profiles.active", profile);
        System.setProperty("liuli.cloud-url", "http://127.0.0.1:" + stub.getPort());
        System.setProperty("feign.gateway-url", "http://127.0.0.1:" + stub.getPort());
        context = LiuLiConfigExample.start();
        service = context.getBean(LiuLiConfigService.class);
        redisService = context.getBean(RedisService.class);
    }

    private void putConfig(String namespace, String environment, String name, String url) {
        // Reuses the existing configs object when present, so calls accumulate; e.g.
        // <tenant>/app/prod/db maps to a version 1 JSON config whose content is {"url":"db-1"}.
        data.put("configs", data.optJSONObject("configs", new JSONObject())
                .put(tenant + "/" + namespace + "/" + environment + "/" + name, new JSONObject()
                        .put("type", "JSON").put("version", 1).put("content", new JSONObject().put("url", url))));
    }

    private String cacheKey(String environment, String name) {
        // The Redis key format the tests expect the service to use, e.g.
        // LiuLiConfigCache@test123_app_prod_db.
        return "LiuLiConfigCache@" + tenant + "_app_" + environment + "_" + name;
    }

    private String url(JSONObject config) {
        return config.getString("url");
    }

    @Test
    void getFindsConfigInNamespaceThenParent() {
        // mq exists only in base, and the result is expected to name that namespace under
        // $globalProp.namespaceName.
        assertEquals("db-1", url(service.get("db")));
        JSONObject mq = service.get("mq");
        assertEquals("mq-1", url(mq));
        assertEquals("base", mq.getJSONObject("$globalProp").getString("namespaceName"));
    }

    @Test
    void getBySelfSkipsParent() {
        assertEquals("db-1", url(service.getBySelf("db")));
        assertNull(service.getBySelf("mq"));
    }

    @Test
    void getAllGivesConfigsByName() {
        JSONObject all = service.getAll();
        assertEquals(Set.of("db", "mq"), all.keySet());
        assertEquals("mq-1", url(all.getJSONObject("mq")));
    }

    @Test
    void getAllOfEmptyNamespaceIsEmpty() {
        // An empty configs object makes the server answer 404 for the namespace group, which
        // getAll is expected to turn into an empty object.
        data.put("configs", new JSONObject());
        assertTrue(service.getAll().isEmpty());
    }

    @Test
    void nativeConfigIsNotCachedAndMissingThrows() {
        // No Redis entry is expected to appear, and the server's 404 for an unknown name is
        // expected to surface as ServiceException.
        assertEquals("db-1", url(service.getNativeConfigByRequest("db")));
        assertNull(redisService.get(cacheKey("prod", "db")));
        assertThrows(ServiceException.class, () -> service.getNativeConfigByRequest("nope"));
    }

    @Test
    void addCacheReplacesWhatGetGives() {
        service.get("db");
        // 再取一次，使本地缓存必定持有旧配置
        service.get("db");
        service.addCache(tenant, "app", "prod", "db", new JSONObject().put("url", "db-2"));
        assertEquals("db-2", url(service.get("db")));
    }

    @Test
    void addDatabaseStoresCopyThatGetUses() {
        // kept is absent from configs, so get can only find it through the copy sent to
        // addLiuLiConfig under stored.
        service.addDatabase(tenant, "app", "prod", "kept", new JSONObject().put("url", "kept-1"));
        assertEquals("kept-1", url(service.get("kept")));
    }

    @Test
    void cachedConfigIsServedWithoutCenterUntilRemoveCache() {
        service.get("db");
        putConfig("app", "prod", "db", "db-2");
        // Wiping stored too means db-1 can only come from the cache.
        data.put("stored", new JSONObject());
        assertEquals("db-1", url(service.get("db")));
        service.removeCache("app", "prod", "db");
        assertNull(redisService.get(cacheKey("prod", "db")));
        assertEquals("db-2", url(service.get("db")));
    }

    @Test
    void configLostFromRedisIsServedLocally() {
        // A value written straight into Redis is expected to be served, and then still served
        // locally after the key is deleted.
        redisService.set(cacheKey("prod", "db"), new JSONObject().put("url", "shared"));
        assertEquals("shared", url(service.get("db")));
        redisService.delete(cacheKey("prod", "db"));
        assertEquals("shared", url(service.get("db")));
    }

    @Test
    void missingConfigThrowsOrGivesNullAndHoldsBreaker() {
        // With the flag true a missing config throws code 404; without it, null is returned even
        // after the config appears, so the miss is expected to be remembered.
        ServiceException exception = assertThrows(ServiceException.class, () -> service.get("nope", true));
        assertEquals(404, exception.getCode());
        assertNull(service.get("nope"));
        putConfig("app", "prod", "nope", "late");
        assertNull(service.get("nope"));
    }

    @Test
    void devSkipsRedisAndStoredCopy() {
        context.close();
        start("dev");
        assertEquals("db-dev", url(service.get("db")));
        assertNull(redisService.get(cacheKey("dev", "db")));
        // In dev nothing is expected to reach Redis or stored, and a changed config shows on the
        // next get.
        assertFalse(data.has("stored"));
        putConfig("app", "dev", "db", "db-dev-2");
        assertEquals("db-dev-2", url(service.get("db")));
    }
}
