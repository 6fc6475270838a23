package com.elverel.domain.user.configuration;

import com.tableau.core.config.IAppConfig;
import com.elverel.domain.features.activation.IFeatureActivationService;
import com.elverel.domain.user.auth.identity.util.IdentityTelemetryReporter;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Configuration for User Identity.
 */
@Component
public class UserIdentityConfiguration implements IUserIdentityConfiguration {

    private final IAppConfig m_config;
    private final IFeatureActivationService m_featureActivationService;
    private final IdentityTelemetryReporter m_telemetryReporter;

    @Autowired
    public UserIdentityConfiguration(final IAppConfig appConfig,
            final IFeatureActivationService featureActivationService, final IdentityTelemetryReporter telemetryReporter) {
        m_config = appConfig;
        m_featureActivationService = featureActivationService;
        m_telemetryReporter = telemetryReporter;

        // Report to telemetry what auth identity mode we are in
        String identityMode = isLegacyIdentityMatchingDisabled() ?
                "NewIdentityMode" : "LegacyIdentityMode";
        // The fields must be assigned before this line, because isLegacyIdentityMatchingDisabled
        // reads them. The mode is reported once, at bean creation, and later flag changes are not
        // re-reported.
        m_telemetryReporter.reportAuthIdentityMode(identityMode);
    }

    /**
     * @return True if the auth service shadow traffic is enabled.
     */
    public boolean isIdentityServiceEnabled() {
        return m_featureActivationService.isFeatureActive(
                "AuthnServiceShadow");
    }

    /**
     * @return True if the new identity subject model is enabled.
     */
    @Override
    public boolean isLegacyIdentityMatchingDisabled() {
        // The legacy property defaults to true when absent. New mode therefore needs the feature
        // active and the property explicitly set to false.
        return m_featureActivationService.isFeatureActive(
                "NewIdentityMode") &&
                !m_config.getProperty("wgserver.authentication.legacy_identity_mode.enabled", Boolean.class)
                .orElse(true);
    }

    /**
     * @return True if the migration to the new identity subject model is in progress.
     */
    public boolean isUserIdentityMigrationInProgress() {
        // returns true if the background job is enabled whereby old users are migrated to identity store
        return m_featureActivationService.isFeatureActive(
                "IdentityMigrationBackgroundJob") && !isLegacyIdentityMatchingDisabled();
    }
}
