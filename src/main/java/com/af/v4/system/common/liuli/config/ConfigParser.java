/*
 * Maps each config type to a parser that prepares config content; JSON, the only type, returns the
 * content object unchanged.
 */
package com.af.v4.system.common.liuli.config;

import com.af.v4.system.common.liuli.config.enums.LiuLiConfigTypeEnum;

import org.json.JSONObject;

/**
 * 配置解析器，按配置类型预处理配置内容
 */
public interface ConfigParser {
    JSONObject parse(JSONObject content);

    /**
     * 获取配置类型对应的解析器
     *
     * @param type 配置类型
     * @return 解析器
     */
    static ConfigParser build(LiuLiConfigTypeEnum type) {
        return switch (type) {
            case JSON -> content -> content;
        };
    }
}
