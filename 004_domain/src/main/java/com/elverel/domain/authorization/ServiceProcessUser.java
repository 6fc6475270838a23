/*
 * Builds an IUser for one site from a SystemUser entity that is filled in here rather than loaded.
 * Its answers are fixed: admin at every level, site role SITE_ADMIN_CREATOR, hidden, writable and
 * licensed, with null for email, limits, login time and LUID.
 */
package com.elverel.domain.authorization;

import com.elverel.domain.user.ISystemUser;
import com.elverel.domain.user.IUser;
import com.elverel.domain.user.SiteRole;
import com.elverel.domain.user.SystemUserId;
import com.elverel.domain.user.SystemUserImpl;
import com.elverel.domain.user.entity.SystemUser;

import java.util.Date;

/**
 * The user the server's own processes act as on a site: a system administrator that no session,
 * licence or row stands for (ids -1, name "_system").
 */
final class ServiceProcessUser implements IUser
{
    private final int m_siteId;
    private final SystemUser m_systemUser = new SystemUser();

    ServiceProcessUser(int siteId)
    {
        m_siteId = siteId;
        // The id, name and full admin level are set once; getQualifiedName returns the same name,
        // keeping both views of the user in step.
        m_systemUser.setId(SystemUserId.MINUS_ONE);
        m_systemUser.setName(INTERNAL_SYSTEM_USER_NAME);
        m_systemUser.setAdminLevel(ISystemUser.DB_ADMIN_FULL);
    }

    public int getId() { return -1; }
    /**
     * Wraps the entity through SystemUserImpl on each call instead of holding on to the wrapped
     * object.
     */
    public ISystemUser getSystemUser() { return SystemUserImpl.getISystemUser(m_systemUser); }
    public int getSiteId() { return m_siteId; }
    public boolean isAdmin() { return true; }
    public boolean isSystemAdmin() { return true; }
    public boolean isSiteAdmin() { return true; }
    public boolean isGuest() { return false; }
    public Long getQueryLimit() { return null; }
    public Boolean getSystemAdminAuto() { return false; }
    public String getEmail() { return null; }
    public Integer getStorageLimit() { return null; }
    public Boolean getExtractsRequired() { return null; }
    public Integer getRowLimit() { return null; }
    public Date getLoginAt() { return null; }
    public String getLuid() { return null; }
    public SiteRole getSiteRole() { return SiteRole.SITE_ADMIN_CREATOR; }
    public boolean isServiceProcessUser() { return true; }
    /**
     * There is no structural object, because no persisted entity stands behind this user.
     */
    public Object getStructuralObject() { return null; }
    public boolean isHidden() { return true; }
    public boolean isReadOnly() { return false; }
    public String getQualifiedName() { return INTERNAL_SYSTEM_USER_NAME; }
    public boolean isUnlicensed() { return false; }
}
