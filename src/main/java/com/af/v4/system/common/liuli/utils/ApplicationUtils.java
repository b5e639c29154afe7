/*
 * Holds the tenant name, application name and environment of the running application, read once
 * from Spring properties when the bean is built.
 */
package com.af.v4.system.common.liuli.utils;

import com.af.v4.system.common.core.enums.EnvType;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * 当前应用的信息
 */
@Component
public class ApplicationUtils {
    private final String tenantName;
    private final String applicationName;
    private final EnvType envType;

    public ApplicationUtils(@Value("${tenant.name}") String tenantName,
                            @Value("${spring.application.name}") String applicationName,
                            @Value("${spring.profiles.active}") String profile) {
        this.tenantName = tenantName;
        this.applicationName = applicationName;
        // The profile is upper-cased to match a constant, so dev gives DEV; a profile with no
        // matching constant, or a list such as dev,local, throws IllegalArgumentException and the
        // bean fails.
        this.envType = EnvType.valueOf(profile.toUpperCase());
    }

    public String getTenantName() {
        return tenantName;
    }

    public String getApplicationName() {
        return applicationName;
    }

    public EnvType getEnvType() {
        return envType;
    }
}
