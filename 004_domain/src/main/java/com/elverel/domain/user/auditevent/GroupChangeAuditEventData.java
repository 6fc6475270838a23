/*
 * Holds the details of one group audit event and turns them into a key-value payload. The nested
 * enum supplies the label that eventType() returns, and getEventPayload() copies each non-null
 * field under its public key constant. Instances are created by the three group data builders in
 * this package.
 */
package com.elverel.domain.user.auditevent;

import com.elverel.auditing.UserAuditHistoryEventData;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

/**
 * Data structure for group event details recorded
 *
 */
public class GroupChangeAuditEventData extends UserAuditHistoryEventData {

    public enum GroupAuditEventType {
        GROUP_CREATE_EVENT("GroupCreateAuditEvent"), GROUP_DELETE_EVENT("GroupDeleteAuditEvent"),
        ADD_USERS_TO_GROUP_EVENT("AddUsersToGroupAuditEvent"),
        REMOVE_USERS_FROM_GROUP_EVENT("RemoveUsersFromGroupAuditEvent");

        public final String label;

        private GroupAuditEventType(String label) {
            this.label = label;
        }
    }

    GroupAuditEventType m_eventType;
    String m_groupName;
    String m_groupDomain;
    Collection<Integer> m_userIds;
    Integer m_groupId;

    public static final String GROUP_NAME = "groupName";
    public static final String GROUP_DOMAIN = "groupDomain";
    public static final String USER_IDS = "userIds";
    public static final String GROUP_ID = "groupId";

    public GroupChangeAuditEventData(final GroupAuditEventType eventType, final String groupName, String groupDomain,
            final Integer groupId, final Collection<Integer> userIds) {
        m_eventType = eventType;
        m_groupName = groupName;
        m_groupDomain = groupDomain;
        m_userIds = userIds;
        m_groupId = groupId;
    }

    /**
     * A null event type passed to the constructor makes this call throw a NullPointerException.
     */
    public String eventType() {
        return m_eventType.label;
    }

    @Override
    public Map<String, Object> getEventPayload() {
        // Null fields are left out rather than stored as null. For example, name "Sales" and group
        // id 7, with no domain or users, give a map holding only groupName and groupId. A new
        // HashMap is built on every call.
        Map<String, Object> eventData = new HashMap<>();
        if (m_groupName != null) {
            eventData.put(GROUP_NAME, m_groupName);
        }
        if (m_groupDomain != null) {
            eventData.put(GROUP_DOMAIN, m_groupDomain);
        }
        if (m_userIds != null) {
            eventData.put(USER_IDS, m_userIds);
        }
        if (m_groupId != null) {
            eventData.put(GROUP_ID, m_groupId);
        }
        return eventData;
    }
}
