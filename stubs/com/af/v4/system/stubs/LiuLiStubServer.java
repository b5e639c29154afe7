package com.af.v4.system.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 替身服务（stand-in）：代替无法获得的配置中心与系统服务，仅供测试与示例运行。
 * <p>
 * 数据为一个 JSON 对象：namespaces 为命名空间到父命名空间的映射；configs 以
 * "租户/命名空间/环境/配置名称" 为键，值含 type、version、module、content；
 * stored 为系统服务保存的配置（同样的键，值为配置 JSON 文本）。全部在内存中。
 */
public class LiuLiStubServer {
    private final JSONObject data;
    private final HttpServer server;

    public LiuLiStubServer(int port, JSONObject data) throws IOException {
        this.data = data;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public static void main(String[] args) throws IOException {
        JSONObject data = new JSONObject(Files.readString(Path.of(args[1])));
        LiuLiStubServer stub = new LiuLiStubServer(Integer.parseInt(args[0]), data);
        System.out.println("替身服务已启动：http://127.0.0.1:" + stub.getPort());
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        JSONObject params = new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        JSONObject reply = switch (exchange.getRequestURI().getPath()) {
            case "/af-liuli/logic/openapi/getConfigByClient" -> getConfigByClient(params);
            case "/af-system/logic/getLiuLiConfig", "/af-system/logic/addLiuLiConfig" ->
                    "inner".equals(exchange.getRequestHeaders().getFirst("from-source"))
                            ? systemLogic(exchange.getRequestURI().getPath(), params)
                            : error(401, "仅限内部调用");
            default -> error(404, "路径不存在：" + exchange.getRequestURI().getPath());
        };
        byte[] body = reply.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private JSONObject getConfigByClient(JSONObject params) {
        String tenant = params.getString("tenantUUID");
        String environment = params.getString("environment");
        String namespace = params.getString("namespaceName");
        String parent = params.getBoolean("shouldGetConfigByParent")
                ? part("namespaces").optString(namespace, null) : null;
        JSONObject result = new JSONObject()
                .put("environment", environment)
                .put("tenant", new JSONObject().put("f_tenant_uuid", tenant));
        String configName = params.optString("configName", null);
        if (configName == null) {
            // 命名空间分组：父命名空间的配置在前，自身同名配置覆盖之
            JSONObject byName = new JSONObject();
            int version = 0;
            for (String ns : new String[]{parent, namespace}) {
                String prefix = tenant + "/" + ns + "/" + environment + "/";
                for (String key : part("configs").keySet()) {
                    if (ns != null && key.startsWith(prefix)) {
                        JSONObject config = part("configs").getJSONObject(key);
                        byName.put(key.substring(prefix.length()), config.get("content"));
                        version = Math.max(version, config.getInt("version"));
                    }
                }
            }
            if (byName.isEmpty()) {
                return error(404, "命名空间下没有配置：" + namespace);
            }
            JSONArray value = new JSONArray();
            byName.keySet().forEach(name -> value.put(new JSONObject().put("name", name).put("content", byName.get(name))));
            return ok(result.put("value", value).put("version", version)
                    .put("namespace", new JSONObject().put("f_namespace_name", namespace)));
        }
        for (String ns : new String[]{namespace, parent}) {
            JSONObject config = ns == null ? null
                    : part("configs").optJSONObject(tenant + "/" + ns + "/" + environment + "/" + configName);
            if (config != null) {
                return ok(result.put("content", config.get("content"))
                        .put("type", config.get("type"))
                        .put("version", config.get("version"))
                        .put("module", config.opt("module"))
                        .put("namespace", new JSONObject().put("f_namespace_name", ns)));
            }
        }
        return error(404, "配置不存在：" + configName);
    }

    private JSONObject systemLogic(String path, JSONObject params) {
        JSONObject stored = part("stored");
        String key = params.getString("tenantName") + "/" + params.getString("namespaceName") + "/"
                + params.getString("environment") + "/" + params.getString("configName");
        if (path.endsWith("/addLiuLiConfig")) {
            stored.put(key, params.get("configContent").toString());
            return ok(new JSONObject());
        }
        return ok(new JSONObject().put("content", stored.opt(key)));
    }

    private JSONObject part(String name) {
        if (!data.has(name)) {
            data.put(name, new JSONObject());
        }
        return data.getJSONObject(name);
    }

    private static JSONObject ok(JSONObject data) {
        return new JSONObject().put("code", 200).put("msg", "成功").put("data", data);
    }

    private static JSONObject error(int code, String msg) {
        return new JSONObject().put("code", code).put("msg", msg);
    }
}
