package com.elverel.config;

import java.util.Locale;

/**
 * Components a worker node can run. The setting "worker&lt;i&gt;.&lt;configName&gt;.procs" (a
 * process count) or ".enabled" tells whether a node runs one.
 */
public enum ComponentConfiguration {
    BACKGROUNDER,
    DATASERVER,
    HYPER,
    VIZPORTAL,
    VIZQLSERVER;

    public enum ConfigType {
        PROCS,
        ENABLED
    }

    public String getConfigName() {
        return name().toLowerCase(Locale.ROOT);
    }

    public ConfigType getConfigType() {
        return ConfigType.PROCS;
    }

    public String getServiceName() {
        return name();
    }
}
