/*
 * Builds group audit events from a map of group ids to the user ids affected in each group. Event
 * type, name and domain are shared by every event. build() emits one event per map key, each
 * carrying that key's own user set.
 */
package com.elverel.domain.user.auditevent;

import com.elverel.auditing.IUserAuditHistoryEventData;
import com.elverel.auditing.IUserAuditHistoryEventDataBuilder;
import com.elverel.domain.user.auditevent.GroupChangeAuditEventData.GroupAuditEventType;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Builder class to create the data structure of group change by GroupId to users mapping audit history event
 */
public class GroupChangeMapAuditEventDataBuilder implements IUserAuditHistoryEventDataBuilder {

    GroupAuditEventType m_eventType;
    String m_groupName;
    String m_groupDomain;
    Map<Integer, Set<Integer>> m_groupUserMap;

    private GroupChangeMapAuditEventDataBuilder() {

    }

    public GroupChangeMapAuditEventDataBuilder(final GroupAuditEventType eventType) {
        m_eventType = eventType;
    }

    public GroupChangeMapAuditEventDataBuilder withGroupName(String name) {
        m_groupName = name;
        return this;
    }

    public GroupChangeMapAuditEventDataBuilder withGroupDomain(String domain) {
        m_groupDomain = domain;
        return this;
    }

    public GroupChangeMapAuditEventDataBuilder withGroupUsermap(Map<Integer, Set<Integer>> groupUserMap) {
        m_groupUserMap = groupUserMap;
        return this;
    }

    public List<IUserAuditHistoryEventData> build() {
        var eventData = new ArrayList<IUserAuditHistoryEventData>();
        // withGroupUsermap must be called first, because a null map fails here, and an empty map
        // yields an empty list. For example, {3: {10, 11}, 5: {12}} gives two events: group 3 with
        // users 10 and 11, and group 5 with user 12, in the map's iteration order.
        for (Integer groupId : m_groupUserMap.keySet()) {
            eventData.add(new GroupChangeAuditEventData(m_eventType, m_groupName, m_groupDomain, groupId, m_groupUserMap.get(groupId)));
        }
        return eventData;
    }
}
