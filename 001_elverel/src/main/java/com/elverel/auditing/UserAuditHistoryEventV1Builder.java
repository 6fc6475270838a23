/*
 * Collects an audit event as an insertion-ordered map under the keys version, status, eventType,
 * payload, actorUserId, site and exception. Each method overwrites its keys and returns the
 * builder, and build hands out a copy of the map.
 */
package com.elverel.auditing;

import java.util.LinkedHashMap;
import java.util.Map;

public class UserAuditHistoryEventV1Builder implements IUserAuditHistoryEventBuilder {

    /**
     * LinkedHashMap keeps keys in the order they were first put, so version stays first; putting a
     * key again keeps its original position.
     */
    private final Map<String, Object> m_event = new LinkedHashMap<>();

    public UserAuditHistoryEventV1Builder() {
        m_event.put("version", 1);
    }

    @Override
    public IUserAuditHistoryEventBuilder withStatus(AuditHistoryEventStatus status) {
        m_event.put("status", status);
        return this;
    }

    @Override
    public IUserAuditHistoryEventBuilder withEventData(IAuditHistoryEventData eventData) {
        m_event.put("eventType", eventData.eventType());
        m_event.put("payload", eventData.getEventPayload());
        return this;
    }

    @Override
    public IUserAuditHistoryEventBuilder withActor(int actorUserId, String siteUrlNamespace) {
        m_event.put("actorUserId", actorUserId);
        m_event.put("site", siteUrlNamespace);
        return this;
    }

    @Override
    public IAuditHistoryEventBuilder withException(Exception ex) {
        m_event.put("status", AuditHistoryEventStatus.FAILURE);
        // Class name and message, e.g. "java.lang.IllegalStateException: boom"; a null message
        // appears as "null".
        m_event.put("exception", ex.getClass().getName() + ": " + ex.getMessage());
        return this;
    }

    @Override
    public Map<String, Object> build() {
        // A shallow copy: later builder calls don't change maps already built, but the payload map
        // is the same object.
        return new LinkedHashMap<>(m_event);
    }
}
