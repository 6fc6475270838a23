/*
 * Collects the fields of a single user audit event through chained setters and builds one
 * UserChangeAuditEventData from them. The event type comes from the public constructor, since the
 * no-argument one is private. Fields left unset stay null and drop out of the payload.
 */
package com.elverel.domain.user.auditevent;

import com.elverel.auditing.IUserAuditHistoryEventData;
import com.elverel.auditing.IUserAuditHistoryEventDataBuilder;
import com.elverel.domain.user.auditevent.UserChangeAuditEventData.UserAuditEventType;

import java.util.ArrayList;
import java.util.List;

/**
 * Builder class to create the data structure of user change audit history event
 */
public class UserChangeAuditEventDataBuilder implements IUserAuditHistoryEventDataBuilder {

    UserAuditEventType m_eventType;
    String m_userName;
    Integer m_userId;
    String m_siteRole;

    private UserChangeAuditEventDataBuilder() {

    }

    public UserChangeAuditEventDataBuilder(final UserAuditEventType eventType) {
        m_eventType = eventType;
    }

    public UserChangeAuditEventDataBuilder withUserName(String userName) {
        m_userName = userName;
        return this;
    }

    public UserChangeAuditEventDataBuilder withUserId(Integer userId) {
        m_userId = userId;
        return this;
    }

    public UserChangeAuditEventDataBuilder withSiteRole(String siteRole) {
        m_siteRole = siteRole;
        return this;
    }

    /**
     * Returns a new one-element list on each call, so calling build twice gives two separate
     * events with the same values.
     */
    public List<IUserAuditHistoryEventData> build() {
        var eventData = new ArrayList<IUserAuditHistoryEventData>();
        eventData.add(new UserChangeAuditEventData(m_eventType, m_userName, m_userId, m_siteRole));
        return eventData;
    }
}
