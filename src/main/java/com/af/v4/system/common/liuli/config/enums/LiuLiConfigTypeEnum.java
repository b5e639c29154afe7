package com.af.v4.system.common.liuli.config.enums;

/**
 * 配置类型
 */
public enum LiuLiConfigTypeEnum {
    /**
     * 普通配置，内容即 JSON 对象
     */
    JSON;

    /**
     * 按配置中心给出的类型名称获取类型
     *
     * @param type 类型名称
     * @return 配置类型，未知名称抛出 IllegalArgumentException
     */
    public static LiuLiConfigTypeEnum toType(String type) {
        // Case-sensitive, so only exactly JSON matches; null throws NullPointerException.
        return valueOf(type);
    }
}
