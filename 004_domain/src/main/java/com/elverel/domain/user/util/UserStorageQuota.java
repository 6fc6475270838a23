package com.elverel.domain.user.util;

import com.tableau.core.config.IAppConfig;
import com.elverel.domain.user.entity.User;

/**
 * Object which represents a user's storage quota
 */
public final class UserStorageQuota
{
    public static final int BYTES_IN_MB = 1024 * 1024;

    private final int m_rowLimit;
    private final long m_storageLimitBytes;
    private final long m_storageUsedBytes;
    private final long m_storageAvailableBytes;
    private final boolean m_extractsRequired;

    /**
     *
     * @param user The user whose quota we're describing
     * @param app The app config to use
     * @param storageUsed The physical bytes of storage that the user is using.
     */
    public UserStorageQuota(User user, IAppConfig app, long storageUsed)
    {
        // See if we are using server defaults (global) or individual limits.
        // NULL for rowLimit or storageLimit is to use server defaults.
        m_rowLimit = ((user.getRowLimit() == null)
                            ? getDefaultRowLimitForPublic(app)
                            : user.getRowLimit());
        // Limits are stored in MB, and null means the server default applies.
        long storageLimitMB = ((user.getStorageLimit() == null)
                                ? getDefaultStorageLimitForPublic(app)
                                : user.getStorageLimit());
        // storageLimitMB is a long, so the product is computed in long and cannot overflow int.
        // For example, 50 MB gives 52,428,800 bytes.
        m_storageLimitBytes = storageLimitMB * BYTES_IN_MB;

        m_storageUsedBytes = storageUsed;
        // Available storage is clamped at zero when usage exceeds the limit.
        m_storageAvailableBytes = Math.max(0L, m_storageLimitBytes - m_storageUsedBytes);
        // System admins are never required to use extracts.
        m_extractsRequired = user.getExtractsRequired() && !user.isSystemAdmin();

        // The check runs after the fields are assigned, but the throw still stops the object from
        // being returned.
        if ((storageUsed < 0) || (storageLimitMB < 0))
        {
            throw new IllegalArgumentException("storageUsed and storageLimit can not be negative");
        }
    }

    public int rowLimit()
    {
        return m_rowLimit;
    }

    public long storageLimit()
    {
        return m_storageLimitBytes;
    }

    public long storageUsed()
    {
        return m_storageUsedBytes;
    }

    public long storageAvailable()
    {
        return m_storageAvailableBytes;
    }

    public boolean extractsRequired()
    {
        return m_extractsRequired;
    }

    public double percentUsed()
    {
        // This can exceed 100 when over quota. A zero limit gives Infinity, or NaN when nothing is
        // used either.
        return 100.0 * ((double) m_storageUsedBytes / (double) m_storageLimitBytes);
    }

    private int getDefaultStorageLimitForPublic(IAppConfig app)
    {
        int storageLimit = app.getInt("public.quota.storage.mb");
        // A negative configured value falls back to 50 MB.
        return (storageLimit < 0)
                ? 50
                : storageLimit;
    }

    private int getDefaultRowLimitForPublic(IAppConfig app)
    {
        int defaultRowLimit = 1000000;
        int rowLimit = app.getInt("public.quota.row_limit");
        // A negative configured value falls back to 1,000,000 rows.
        return (rowLimit < 0)
                ? defaultRowLimit
                : rowLimit;
    }
}
