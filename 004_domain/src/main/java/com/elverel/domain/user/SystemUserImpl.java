/*
 * Read-only wrapper that exposes a persisted SystemUser entity through ISystemUser. Most getters
 * forward straight to the wrapped entity, so they show its current state rather than a snapshot.
 * Instances come only from the static factory, which maps a null entity to a null result. The
 * private constructor rejects null, so every wrapper holds an entity. getDomain converts the
 * related domain through DomainImpl, and getStructuralObject hands back the entity itself.
 */
package com.elverel.domain.user;

import com.elverel.domain.user.auth.EncryptedAttribute;
import com.elverel.domain.user.entity.SystemUser;

import java.util.Date;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implementation of Hibernate class that accesses SystemUser objects
 *
 */

public final class SystemUserImpl implements ISystemUser
{

    private static final Logger LOGGER = LoggerFactory.getLogger(SystemUserImpl.class);

    /**
     * Unlike the constructor, this does not throw on null and returns null instead, so callers
     * must check the result before using it.
     */
    public static ISystemUser getISystemUser(SystemUser sysUser)
    {
        return sysUser == null ? null : new SystemUserImpl(sysUser);
    }

    private final SystemUser m_sysUser;

    /**
     * Private, so the factory is the only way in. The null check still guards any direct call from
     * inside this class.
     */
    private SystemUserImpl(SystemUser sysUser)
    {
        if (sysUser == null)
        {
            throw new NullPointerException("SystemUser can not be null");
        }
        m_sysUser = sysUser;
    }

    @Override
    public SystemUserId getSystemUserId()
    {
        return m_sysUser.getSystemUserId();
    }

    @Override
    public String getEmail()
    {
        return m_sysUser.getEmail();
    }

    @Override
    public String getName()
    {
        return m_sysUser.getName();
    }

    @Override
    public String getQualifiedName()
    {
        return m_sysUser.getQualifiedName();
    }

    /**
     * Returns the encrypted attribute holding the key material. The note on getProtectedPassword
     * points callers here.
     */
    public EncryptedAttribute getKeychainAndAssetKey()
    {
        return m_sysUser.getKeychainAndAssetKey();
    }

    public Integer getAdminLevel()
    {
        return m_sysUser.getAdminLevel();
    }

    @Override
    public boolean isSystemAdmin()
    {
        return m_sysUser.isSystemAdmin();
    }

    /** If you are thinking of using getKeychainAndAssetKey(), that's
     * probably what you want instead of getProtectedPassword() */
    public String getProtectedPassword()
    {
        return m_sysUser.getProtectedPassword();
    }

    @Override
    public String getFriendlyName()
    {
        return m_sysUser.getFriendlyName();
    }

    @Override
    public IDomain getDomain()
    {
        // Converts the entity's domain to IDomain through DomainImpl's factory, so callers stay on
        // interface types rather than entities.
        return DomainImpl.getIDomain(m_sysUser.getDomain());
    }

    @Override
    public int getId()
    {
        return m_sysUser.getId();
    }

    @Override
    public String getAuthUserId()
    {
        return m_sysUser.getAuthUserId();
    }

    /**
     * Returns the wrapped entity itself, not a copy. Any change made to it shows up in this
     * wrapper's getters.
     */
    @Override
    public SystemUser getStructuralObject()
    {
        return m_sysUser;
    }

    @Override
    public Date getLastPasswordUpdate()
    {
        return m_sysUser.getLastPasswordUpdate();
    }

    @Override
    public boolean getForcePasswordUpdate()
    {
        return m_sysUser.getForcePasswordUpdate();
    }

    public boolean isLocalUser()
    {
        return m_sysUser.isLocalUser();
    }

    @Override
    public boolean isGuest()
    {
        return m_sysUser.isGuest();
    }

    @Override
    public boolean isActive()
    {
        return m_sysUser.isActive();
    }

    @Override
    public Date getCreatedAt()
    {
        return m_sysUser.getCreatedAt();
    }

    @Override
    public Integer getFailedLoginAttempts()
    {
        return m_sysUser.getFailedLoginAttempts();
    }

    @Override
    public Date getLastFailedLogin()
    {
        return m_sysUser.getLastFailedLogin();
    }

    public State getState()
    {
        return m_sysUser.getState();
    }
}
