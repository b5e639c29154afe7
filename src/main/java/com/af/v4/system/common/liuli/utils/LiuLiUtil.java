/*
 * Holds the base URL of the LiuLi config center, read once from the liuli.cloud-url property.
 */
package com.af.v4.system.common.liuli.utils;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * 流沥配置中心的信息
 */
@Component
public class LiuLiUtil {
    private final String cloudUrl;

    public LiuLiUtil(@Value("${liuli.cloud-url}") String cloudUrl) {
        this.cloudUrl = cloudUrl;
    }

    public String getCloudUrl() {
        return cloudUrl;
    }
}
