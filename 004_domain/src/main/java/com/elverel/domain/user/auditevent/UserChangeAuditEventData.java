/*
 * Holds the details of one user audit event: the type, user name, user id and site role.
 * eventType() returns the type's label. getEventPayload() copies each non-null field under the
 * public key constants, so an event with only a type gives an empty map.
 */
package com.elverel.domain.user.auditevent;

import com.elverel.auditing.UserAuditHistoryEventData;

import java.util.HashMap;
import java.util.Map;

/**
 * Data structure for user event details recorded
 *
 */
public class UserChangeAuditEventData extends UserAuditHistoryEventData {

    public enum UserAuditEventType {
        USER_CREATE_EVENT("UserCreateAuditEvent"),
        USER_REMOVE_EVENT("UserRemoveAuditEvent"),
        USER_SITE_ROLE_CHANGE_EVENT("UserSiteRoleChangeEvent");

        public final String label;

        private UserAuditEventType(String label) {
            this.label = label;
        }
    }

    UserAuditEventType m_eventType;
    String m_userName;
    Integer m_userId;
    String m_siteRole;

    public static final String USER_NAME = "userName";
    public static final String USER_ID = "userId";
    public static final String SITE_ROLE = "siteRole";

    public UserChangeAuditEventData(final UserAuditEventType eventType, final String userName, final Integer userId, final String siteRole) {
        m_eventType = eventType;
        m_userId = userId;
        m_userName = userName;
        m_siteRole = siteRole;
    }

    /**
     * A null event type passed to the constructor makes this call throw a NullPointerException.
     */
    public String eventType() {
        return m_eventType.label;
    }

    @Override
    public Map<String, Object> getEventPayload() {
        // For example, name "user1" and id 42 with no site role give {userName=user1, userId=42}.
        // A new HashMap is built on every call.
        Map<String, Object> eventData = new HashMap<>();

        if (m_userName != null) {
            eventData.put(USER_NAME, m_userName);
        }
        if (m_userId != null) {
            eventData.put(USER_ID, m_userId);
        }
        if (m_siteRole != null) {
            eventData.put(SITE_ROLE, m_siteRole);
        }
        return eventData;
    }
}
