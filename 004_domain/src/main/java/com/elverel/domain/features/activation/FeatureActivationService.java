package com.elverel.domain.features.activation;

import com.tableau.core.config.IAppConfig;
import com.elverel.core.FeatureFlags;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Features are switched on by the settings: feature "Name" by the key "features.Name".
 */
@Service
public class FeatureActivationService implements IFeatureActivationService {
    private final IAppConfig m_app;

    @Autowired
    public FeatureActivationService(IAppConfig app) {
        m_app = app;
    }

    @Override
    public boolean isFeatureActive(String featureName) {
        return FeatureFlags.isFeatureFlagSet(m_app, featureName);
    }

    /** The settings are server-wide, so every site has the same features. */
    @Override
    public boolean isFeatureActive(String featureName, int siteId) {
        return isFeatureActive(featureName);
    }
}
