/*
 * Collects the details of a single group audit event through chained setters, then builds one
 * GroupChangeAuditEventData from them. The event type is fixed at construction. Each with-method
 * returns the same builder, so the calls can be chained in any order. Any value that is never set
 * stays null and is then left out of the payload.
 */
package com.elverel.domain.user.auditevent;

import com.elverel.auditing.IUserAuditHistoryEventData;
import com.elverel.auditing.IUserAuditHistoryEventDataBuilder;
import com.elverel.domain.user.auditevent.GroupChangeAuditEventData.GroupAuditEventType;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Builder class to create the data structure of group change audit history event
 */
public class GroupChangeAuditEventDataBuilder implements IUserAuditHistoryEventDataBuilder {

    GroupAuditEventType m_eventType;
    String m_groupName;
    String m_groupDomain;
    Integer m_groupId;
    Collection<Integer> m_userIds;

    /**
     * Being private, this constructor leaves the public one as the only way to create a builder,
     * and that one takes an event type.
     */
    private GroupChangeAuditEventDataBuilder() {

    }

    public GroupChangeAuditEventDataBuilder(final GroupAuditEventType eventType) {
        m_eventType = eventType;
    }

    public GroupChangeAuditEventDataBuilder withGroupName(String name) {
        m_groupName = name;
        return this;
    }

    public GroupChangeAuditEventDataBuilder withGroupDomain(String domain) {
        m_groupDomain = domain;
        return this;
    }

    public GroupChangeAuditEventDataBuilder withGroupId(Integer groupId) {
        m_groupId = groupId;
        return this;
    }

    public GroupChangeAuditEventDataBuilder withUserIds(Collection<Integer> userIds) {
        m_userIds = userIds;
        return this;
    }

    /**
     * Returns a new list holding exactly one event, in the same list shape that the set and map
     * builders use when they yield several.
     */
    public List<IUserAuditHistoryEventData> build() {
        var eventData = new ArrayList<IUserAuditHistoryEventData>();
        eventData.add(new GroupChangeAuditEventData(m_eventType, m_groupName, m_groupDomain, m_groupId, m_userIds));
        return eventData;
    }
}
