/*
 * Creates Feign clients at run time for a given interface, each aimed at the feign.gateway-url
 * property plus "/" and a service name. For example, serviceName af-system with
 * RemoteLogicService.run("getLiuLiConfig", ...) posts to {gateway}/af-system/logic/getLiuLiConfig.
 */
package com.af.v4.system.api.factory;

import com.af.v4.system.common.core.domain.R;

import feign.Feign;
import feign.Util;

import java.nio.charset.StandardCharsets;

import org.json.JSONObject;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * 按服务名称动态创建 Feign 客户端，经网关访问
 *
 * @param <T> 客户端类型
 */
@Component
public class DynamicFeignClientFactory<T> {
    private final String gatewayUrl;

    public DynamicFeignClientFactory(@Value("${feign.gateway-url}") String gatewayUrl) {
        this.gatewayUrl = gatewayUrl;
    }

    /**
     * 获取 Feign 客户端
     *
     * @param type        客户端类型
     * @param serviceName 服务名称
     * @return 指向 {网关地址}/{服务名称} 的客户端
     */
    public T getFeignClient(Class<T> type, String serviceName) {
        // Every reply body is read as UTF-8 JSON and handed to R.build, whatever the HTTP status
        // or declared return type, so a body without an integer code fails the call.
        return Feign.builder()
                .decoder((response, bodyType) -> R.build(new JSONObject(
                        Util.toString(response.body().asReader(StandardCharsets.UTF_8)))))
                .target(type, gatewayUrl + "/" + serviceName);
    }
}
