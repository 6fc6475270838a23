/*
 * Copy of a User whose setters for id, site id and timestamps throw UnsupportedOperationException;
 * the linked system user, when present, is wrapped as an UnmodifiableSystemUser so its setters
 * reject changes too.
 */
package com.elverel.domain.user.util;

import com.elverel.domain.user.entity.SystemUser;
import com.elverel.domain.user.entity.User;

import java.util.Date;

public class UnmodifiableUser extends User
{
    public UnmodifiableUser(User u)
    {
        this.m_createdAt = u.getCreatedAt();
        SystemUser su = u.getSystemUser();
        if ( null != su )
        {
            this.m_systemUser = new UnmodifiableSystemUser(su);
        }
        else
        {
            this.m_systemUser = null;
        }
        this.m_id        = u.getId();
        this.m_updatedAt = u.getUpdatedAt();
        this.m_siteId    = u.getSiteId();

        // Luid goes through its setter, which this class does not override, and only when one is
        // present.
        if(u.getLuid() != null)
        {
            this.setLuid(u.getLuid());
        }
        this.m_siteRole = u.getSiteRole();
    }

    public void setCreatedAt(Date createdAt)
    {
        throw new UnsupportedOperationException();
    }

    @Override
    public void setId(Integer id)
    {
        throw new UnsupportedOperationException();
    }

    public void setUpdatedAt(Date updatedAt)
    {
        throw new UnsupportedOperationException();
    }

    @Override
    public void setSiteId(Integer siteId)
    {
        throw new UnsupportedOperationException();
    }
}
