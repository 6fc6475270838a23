/*
 * Exposes a UserStorageQuota through IUserStorageQuota in the same way as the other wrappers. The
 * factory maps null to null and the private constructor rejects null. Each quota query is
 * forwarded unchanged: row and storage limits, usage, availability, percentage used and whether
 * extracts are required. getStructuralObject returns the wrapped quota itself.
 */
package com.elverel.domain.user;

import com.elverel.domain.user.util.UserStorageQuota;

/**
 * Implementation of the IUserStorageQuota interface.
 *
 */
public final class UserStorageQuotaImpl implements IUserStorageQuota
{

    public static IUserStorageQuota getIUserStorageQuota(UserStorageQuota storageQuota)
    {
        return storageQuota == null ? null : new UserStorageQuotaImpl(storageQuota);
    }

    private final UserStorageQuota m_storageQuota;

    private UserStorageQuotaImpl(UserStorageQuota storageQuota)
    {
        if (storageQuota == null)
        {
            throw new NullPointerException("storageQuota can not be null");
        }
        m_storageQuota = storageQuota;
    }

    public int rowLimit()
    {
        return m_storageQuota.rowLimit();
    }

    public long storageLimit()
    {
        return m_storageQuota.storageLimit();
    }

    public long storageUsed()
    {
        return m_storageQuota.storageUsed();
    }

    public long storageAvailable()
    {
        return m_storageQuota.storageAvailable();
    }

    public boolean extractsRequired()
    {
        return m_storageQuota.extractsRequired();
    }

    /**
     * Computed by UserStorageQuota, not here. Its rounding and its result for a zero limit are
     * decided there.
     */
    public double percentUsed()
    {
        return m_storageQuota.percentUsed();
    }

    @Override
    public UserStorageQuota getStructuralObject()
    {
        return m_storageQuota;
    }

}
