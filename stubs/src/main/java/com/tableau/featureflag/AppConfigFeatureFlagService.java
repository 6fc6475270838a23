// Stand-in for the outside feature-flag library: flags are read from the settings, the same way
// as the program's own FeatureFlags helper does.
package com.tableau.featureflag;

import com.elverel.core.FeatureFlags;
import com.tableau.core.config.IAppConfig;

import org.springframework.stereotype.Component;

@Component
public class AppConfigFeatureFlagService implements IFeatureFlagService
{
    private final IAppConfig m_app;

    public AppConfigFeatureFlagService(IAppConfig app)
    {
        m_app = app;
    }

    @Override
    public boolean isEnabled(String flagName)
    {
        return FeatureFlags.isFeatureFlagSet(m_app, flagName);
    }
}
