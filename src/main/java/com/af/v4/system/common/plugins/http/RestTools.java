/*
 * Sends JSON POST requests through one shared HttpClient and returns the reply body as text,
 * turning I/O failure and interruption into IllegalStateException.
 */
package com.af.v4.system.common.plugins.http;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;

import org.json.JSONObject;

/**
 * HTTP 请求工具
 */
public class RestTools {
    private static final HttpClient CLIENT = HttpClient.newHttpClient();

    /**
     * 以 JSON 请求体发送 POST 请求
     *
     * @param url    请求地址
     * @param params 请求参数
     * @return 响应体文本
     */
    public static String post(String url, JSONObject params) {
        HttpRequest request = HttpRequest.newBuilder(URI.create(url))
                .header("Content-Type", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString(params.toString()))
                .build();
        try {
            // The status code is not checked; the body is returned for any status, so error codes
            // must be read from the body.
            return CLIENT.send(request, HttpResponse.BodyHandlers.ofString()).body();
        } catch (IOException e) {
            throw new IllegalStateException("请求失败：" + url, e);
        } catch (InterruptedException e) {
            // Restores the interrupt flag before rethrowing, so code further up the thread can
            // still see the interruption.
            Thread.currentThread().interrupt();
            throw new IllegalStateException("请求被中断：" + url, e);
        }
    }
}
