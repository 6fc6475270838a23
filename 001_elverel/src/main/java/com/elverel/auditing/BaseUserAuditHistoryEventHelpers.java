/*
 * Hands out fresh version-1 event builders preset to SUCCESS and checks the
 * PermissionsAuditHistory flag through the flag service; handleException and record are left to
 * subclasses.
 */
package com.elverel.auditing;

import com.tableau.core.config.IAppConfig;
import com.tableau.featureflag.IFeatureFlagService;

public abstract class BaseUserAuditHistoryEventHelpers implements IUserAuditHistoryEventHelpers {

    private final IFeatureFlagService m_featureFlagService;

    protected BaseUserAuditHistoryEventHelpers(IAppConfig app, IFeatureFlagService featureFlagService) {
        m_featureFlagService = featureFlagService;
    }

    @Override
    public IUserAuditHistoryEventBuilder getUserAuditHistoryEventBuilder(IAuditHistoryEventData eventData) {
        // Delegates to the no-argument form, so event data is added on top of the SUCCESS status.
        return getUserAuditHistoryEventBuilder().withEventData(eventData);
    }

    @Override
    public IUserAuditHistoryEventBuilder getUserAuditHistoryEventBuilder() {
        // Each call returns a new builder with its own map; withException can later replace
        // SUCCESS with FAILURE.
        return new UserAuditHistoryEventV1Builder().withStatus(AuditHistoryEventStatus.SUCCESS);
    }

    /**
     * Events are recorded only while the feature flag PermissionsAuditHistory is set.
     */
    public boolean isPermissionsAuditHistoryFlagOn() {
        return m_featureFlagService.isEnabled("PermissionsAuditHistory");
    }
}
