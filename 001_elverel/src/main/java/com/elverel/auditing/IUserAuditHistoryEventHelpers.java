package com.elverel.auditing;

import com.elverel.domain.user.IAuthenticatedUser;

public interface IUserAuditHistoryEventHelpers {

    IUserAuditHistoryEventBuilder getUserAuditHistoryEventBuilder(IAuditHistoryEventData eventData);

    IUserAuditHistoryEventBuilder getUserAuditHistoryEventBuilder();

    /**
     * Records on the builder the failure of the audited action.
     */
    void handleException(IAuditHistoryEventBuilder auditEventBuilder, Exception ex);

    void record(IAuthenticatedUser user, IUserAuditHistoryEventBuilder builder);
}
