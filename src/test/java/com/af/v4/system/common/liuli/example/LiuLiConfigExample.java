/*
 * Builds a Spring context as the application would and prints each config named on the command
 * line through LiuLiConfigService.get; the tests reuse start to get a ready context.
 */
package com.af.v4.system.common.liuli.example;

import com.af.v4.system.common.liuli.config.service.LiuLiConfigService;

import org.redisson.Redisson;
import org.redisson.api.RedissonClient;
import org.redisson.config.Config;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

/**
 * 示例：像应用一样创建 Spring 容器，获取命令行给出的各个配置并打印。
 * <p>
 * 设置以 -D 系统属性给出：tenant.name、spring.application.name、spring.profiles.active、
 * liuli.cloud-url、feign.gateway-url、redis.address（默认 redis://127.0.0.1:6379）。
 */
public class LiuLiConfigExample {

    public static void main(String[] args) {
        try (AnnotationConfigApplicationContext context = start()) {
            LiuLiConfigService liuLiConfigService = context.getBean(LiuLiConfigService.class);
            for (String configName : args) {
                System.out.println(configName + " = " + liuLiConfigService.get(configName));
            }
        }
    }

    /**
     * 创建容器：注册 RedissonClient，扫描 com.af.v4.system
     *
     * @return 已启动的容器
     */
    public static AnnotationConfigApplicationContext start() {
        Config config = new Config();
        config.useSingleServer().setAddress(System.getProperty("redis.address", "redis://127.0.0.1:6379"));
        AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext();
        // Registered through a supplier, so Redisson connects only when refresh creates the bean,
        // and shutdown runs when the context closes, e.g. at the end of the try block in main.
        context.registerBean(RedissonClient.class, () -> Redisson.create(config),
                definition -> definition.setDestroyMethodName("shutdown"));
        // Scanning must come before refresh, which creates the found components and resolves their
        // @Value placeholders from system properties.
        context.scan("com.af.v4.system");
        context.refresh();
        return context;
    }
}
