/*
 * Fluent builder of an audit event map; every with-method returns the builder so calls chain,
 * ending in build.
 */
package com.elverel.auditing;

import java.util.Map;

public interface IUserAuditHistoryEventBuilder extends IAuditHistoryEventBuilder {

    IUserAuditHistoryEventBuilder withStatus(AuditHistoryEventStatus status);

    IUserAuditHistoryEventBuilder withEventData(IAuditHistoryEventData eventData);

    IUserAuditHistoryEventBuilder withActor(int actorUserId, String siteUrlNamespace);

    /**
     * The event as a record of named values.
     */
    Map<String, Object> build();
}
