/*
 * Running environments; getValue gives the lowercase profile name, e.g. PROD gives prod.
 */
package com.af.v4.system.common.core.enums;

/**
 * 运行环境
 */
public enum EnvType {
    DEV("dev"),
    PROD("prod");

    private final String value;

    EnvType(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
