/*
 * Copy of a SystemUser that rejects changes: the constructor copies domain, protected password,
 * names, keychain with its asset key id, admin level, timestamps, ids and email into the inherited
 * fields. Every setter this class overrides throws UnsupportedOperationException, so those values
 * cannot be changed through them on the copy.
 */
package com.elverel.domain.user.util;

import com.elverel.domain.user.SystemUserId;
import com.elverel.domain.user.auth.EncryptedAttribute;
import com.elverel.domain.user.entity.Domain;
import com.elverel.domain.user.entity.SystemUser;
import com.elverel.domain.user.entity.User;

import java.util.Date;
import java.util.List;

public class UnmodifiableSystemUser extends SystemUser
{
    /**
     * Fields are assigned directly rather than through setters, because the setters below throw.
     */
    public UnmodifiableSystemUser(SystemUser u)
    {
        this.m_domain    = u.getDomain();
        this.m_protectedPassword = u.getProtectedPassword();
        this.m_friendlyName = u.getFriendlyName();
        this.m_name = u.getName();

        // Keychain text and asset key id come from one EncryptedAttribute and are stored as
        // separate fields.
        EncryptedAttribute ea = u.getKeychainAndAssetKey();
        this.m_keychain = ea.getEncryptedText();
        this.m_assetKeyId = ea.getAssetKeyId();

        this.m_adminLevel    = u.getAdminLevel();
        this.m_createdAt     = u.getCreatedAt();
        this.m_id            = u.getId();
        this.m_authUserId    = u.getAuthUserId();
        this.m_updatedAt     = u.getUpdatedAt();
        this.m_email         = u.getEmail();
    }

    @Override
    public void setAdminLevel(Integer adminLevel)
    {
        throw new UnsupportedOperationException();
    }

    @Override
    public void setFriendlyName(String friendlyName)
    {
        throw new UnsupportedOperationException();
    }

    @Override
    public void setDomain(Domain domain)
    {
        throw new UnsupportedOperationException();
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

    @Override
    public void setId(SystemUserId id)
    {
        throw new UnsupportedOperationException();
    }

    public void setUpdatedAt(Date updatedAt)
    {
        throw new UnsupportedOperationException();
    }

    @Override
    public void setUsers(List<User> users)
    {
        throw new UnsupportedOperationException();
    }

    @Override
    public void setKeychainAndAssetKey(EncryptedAttribute keychain)
    {
        throw new UnsupportedOperationException();
    }

    @Override
    public void setName(String name)
    {
        throw new UnsupportedOperationException();
    }

    @Override
    public void setProtectedPassword(String protectedPassword)
    {
        throw new UnsupportedOperationException();
    }
}
