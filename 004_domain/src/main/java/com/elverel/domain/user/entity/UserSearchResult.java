/*
 * Presents a User as a search-result row, reading each field live from the user, its system user
 * and domain. Two values are derived rather than passed through: the friendly name and the
 * site-role string.
 */
package com.elverel.domain.user.entity;

import com.google.common.base.Strings;
import com.elverel.domain.user.IUserSearchResult;
import com.elverel.domain.user.SystemUserId;

import java.util.Date;

public class UserSearchResult implements IUserSearchResult {
    private final User m_user;

    public UserSearchResult( User user ) {
        m_user = user;
    }

    @Override
    public int getId() {
        return m_user.getId();
    }

    public String getLuid() {
        return m_user.getLuid().toString();
    }

    public int getSiteId() {
        return m_user.getSiteId();
    }

    @Override
    public SystemUserId getSystemUserId() {
        return SystemUserId.unsafeFromInt(m_user.getSystemUser().getId());
    }

    @Override
    public String getSystemUserName() {
        return m_user.getSystemUser().getName();
    }

    @Override
    public String getFriendlyName() {
        String friendlyName = m_user.getSystemUser().getFriendlyName();
        if ( Strings.isNullOrEmpty(friendlyName) ) {
            friendlyName = getDomainName() + " \\" + getSystemUserName();
        }
        return friendlyName;
    }

    @Override
    public String getDomainName() {
        return m_user.getSystemUser().getDomain().getName();
    }

    @Override
    public Integer getDomainId() {
        Domain domain = m_user.getSystemUser().getDomain();
        return domain.getId();
    }

    @Override
    public String getSiteRole() {
        // System admins report the server-administrator identifier whatever their site role, so
        // this string and getSiteRoleObj can disagree for them.
        if ( m_user.getSystemUser().isSystemAdmin() ) {
            return com.elverel.domain.user.SiteRole.getServerAdministratorStrIdentifier();
        }
        else {
            return m_user.getSiteRole().getStrIdentifier();
        }
    }

    @Override
    public com.elverel.domain.user.SiteRole getSiteRoleObj() {
        return m_user.getSiteRole();
    }

    @Override
    public Date getLastLoginTime() {
        return m_user.getLoginAt();
    }

    public boolean isLocalUser() {
        return m_user.getSystemUser().isLocalUser();
    }

    public String getEmail() {
        return m_user.getEmail();
    }
}
