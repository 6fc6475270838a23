/*
 * Wraps a persisted site-level User entity behind IUser, forwarding most reads to the entity or to
 * its linked SystemUser. Construction goes through the null-tolerant factory, while the
 * constructor itself rejects null. A few methods add their own logic. getSystemUser wraps the
 * linked entity, getLuid turns the entity's luid into a string, and isServiceProcessUser is fixed
 * at false. isReadOnly combines guest status with a check for a local account named "_system".
 */
package com.elverel.domain.user;

import com.elverel.domain.user.entity.SystemUser;
import com.elverel.domain.user.entity.User;

import java.util.Date;

/**
 * Concrete implementation of the IUser interface.
 *
 */
public final class UserImpl implements IUser
{
    public static IUser getIUser(User user)
    {
        return user == null ? null : new UserImpl(user);
    }

    private final User m_user;

    private UserImpl(User user)
    {
        if (user == null)
        {
            throw new NullPointerException("user can not be null");
        }
        m_user = user;
    }

    @Override
    public ISystemUser getSystemUser()
    {
        return SystemUserImpl.getISystemUser(m_user.getSystemUser());
    }

    @Override
    public int getSiteId()
    {
        return m_user.getSiteId();
    }

    public boolean isAdmin()
    {
        return m_user.isAdmin();
    }

    @Override
    public boolean isSystemAdmin()
    {
        return m_user.isSystemAdmin();
    }

    /**
     * Answers from the entity's content-admin flag, so "site admin" and "content admin" are the
     * same test here.
     */
    @Override
    public boolean isSiteAdmin()
    {
        return m_user.isContentAdmin();
    }

    public boolean isGuest()
    {
        return m_user.isGuest();
    }

    public boolean isUnlicensed()
    {
        return m_user.isUnlicensed();
    }

    public Long getQueryLimit()
    {
        return m_user.getQueryLimit();
    }

    @Override
    public int getId()
    {
        return m_user.getId();
    }

    public Boolean getSystemAdminAuto()
    {
        return m_user.getSystemAdminAuto();
    }

    @Override
    public String getEmail()
    {
        return m_user.getEmail();
    }

    public Integer getStorageLimit()
    {
        return m_user.getStorageLimit();
    }

    public Boolean getExtractsRequired()
    {
        return m_user.getExtractsRequired();
    }

    public Integer getRowLimit()
    {
        return m_user.getRowLimit();
    }

    public Date getLoginAt()
    {
        return m_user.getLoginAt();
    }


    @Override
    public String getLuid()
    {
        // There is no null check, so an entity with a null luid makes this throw
        // NullPointerException.
        return m_user.getLuid().toString();
    }

    @Override
    public User getStructuralObject()
    {
        return m_user;
    }

    @Override
    @Deprecated // should not use this method anymore
    public SiteRole getSiteRole()
    {
        return m_user.getSiteRole();
    }

    @Override
    public boolean isServiceProcessUser()
    {
        // Always false for users backed by a User entity.
        return false;
    }

    @Override
    public boolean isHidden()
    {
        return m_user.isHidden();
    }

    public boolean isReadOnly()
    {
        SystemUser systemUser = m_user.getSystemUser();
        // Returns true for a guest, or for the local account named "_system". A non-local account
        // with that name is not read-only. For a guest the name check is skipped by short-circuit
        // evaluation. Otherwise the linked system user must be non-null.
        return isGuest() || ("_system".equals(systemUser.getName()) && systemUser.isLocalUser());
    }

    @Override
    public String getQualifiedName()
    {
        // Reads the linked entity directly rather than through getSystemUser. A null system user
        // therefore throws here instead of yielding null.
        return m_user.getSystemUser().getQualifiedName();
    }
}
