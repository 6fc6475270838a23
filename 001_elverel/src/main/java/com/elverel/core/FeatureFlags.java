package com.elverel.core;

import com.tableau.core.config.IAppConfig;

/**
 * Reads feature flags from the configuration: "Name" and "features.Name" both name the key
 * "features.Name".
 */
public final class FeatureFlags {

    private FeatureFlags() {
    }

    public static boolean isFeatureFlagSet(IAppConfig app, String flag) {
        return app.getBool(flag.startsWith("features.") ? flag : "features." + flag);
    }
}
