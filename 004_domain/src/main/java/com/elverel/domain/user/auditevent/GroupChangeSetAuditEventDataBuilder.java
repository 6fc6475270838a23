/*
 * Builds group audit events for one set of users applied to several groups. Event type, name,
 * domain and user ids are shared, and build() emits one event per group id in the set.
 */
package com.elverel.domain.user.auditevent;

import com.elverel.auditing.IUserAuditHistoryEventData;
import com.elverel.auditing.IUserAuditHistoryEventDataBuilder;
import com.elverel.domain.user.auditevent.GroupChangeAuditEventData.GroupAuditEventType;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;

/**
 * Builder class to create the data structure of group change audit history event for the list of group Ids
 */
public class GroupChangeSetAuditEventDataBuilder implements IUserAuditHistoryEventDataBuilder {

    GroupAuditEventType m_eventType;
    String m_groupName;
    String m_groupDomain;
    Set<Integer> m_groupIds;
    Collection<Integer> m_userIds;

    private GroupChangeSetAuditEventDataBuilder() {

    }

    public GroupChangeSetAuditEventDataBuilder(final GroupAuditEventType eventType) {
        m_eventType = eventType;
    }

    public GroupChangeSetAuditEventDataBuilder withGroupName(String name) {
        m_groupName = name;
        return this;
    }

    public GroupChangeSetAuditEventDataBuilder withGroupDomain(String domain) {
        m_groupDomain = domain;
        return this;
    }

    public GroupChangeSetAuditEventDataBuilder withGroupIds(Set<Integer> groupIds) {
        m_groupIds = groupIds;
        return this;
    }

    public GroupChangeSetAuditEventDataBuilder withUserIds(Collection<Integer> userIds) {
        m_userIds = userIds;
        return this;
    }

    public List<IUserAuditHistoryEventData> build() {
        var eventData = new ArrayList<IUserAuditHistoryEventData>();
        // withGroupIds must be called first, since a null set fails here, and an empty set yields
        // an empty list. For example, group ids {3, 5} with users [10, 11] give two events, each
        // listing users 10 and 11. Both events hold the same userIds collection, so changing it
        // afterwards changes both.
        for (Integer groupId : m_groupIds) {
            eventData.add(new GroupChangeAuditEventData(m_eventType, m_groupName, m_groupDomain, groupId, m_userIds));
        }
        return eventData;
    }
}
