/*
 * Adapts a User to the principal-name view, reading each value on every call from the user, its
 * system user or that user's domain.
 */
package com.elverel.domain.user.entity;

import com.elverel.domain.user.IPrincipalName;

public class UserPrincipalNameSearchResult implements IPrincipalName {
    private final User m_user;

    public UserPrincipalNameSearchResult( User user ) {
        m_user = user;
    }

    @Override
    public String getType() {
        return null;
    }

    @Override
    public String getLuid() {
        return m_user.getLuid().toString();
    }

    @Override
    public String getUsername() {
        return m_user.getSystemUser().getName();
    }

    @Override
    public String getDisplayName() {
        return m_user.getSystemUser().getFriendlyName();
    }

    @Override
    public String getDomainName() {
        return m_user.getSystemUser().getDomain().getName();
    }

    @Override
    public int getSiteId() {
        return m_user.getSiteId();
    }

    @Override
    public int getId() {
        return m_user.getId();
    }
}
