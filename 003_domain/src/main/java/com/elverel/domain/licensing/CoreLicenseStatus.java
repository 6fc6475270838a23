package com.elverel.domain.licensing;

/**
 * Fields are set only in the constructor. getCoreType can be null, as getInvalidStatus shows, so
 * callers must handle that.
 */
public class CoreLicenseStatus
{

    private boolean m_isLicensed;

    private CoreType m_coreType;

    public CoreLicenseStatus(boolean isLicensed, CoreType coreType)
    {
        m_isLicensed = isLicensed;
        m_coreType = coreType;
    }

    public boolean getIsLicensed()
    {
        return m_isLicensed;
    }

    public CoreType getCoreType()
    {
        return m_coreType;
    }

    /**
     * @return CoreLicenseStatus with isLicensed set to false and coreType as null indicating that the status is invalid.
     */
    public static CoreLicenseStatus getInvalidStatus()
    {
        return new CoreLicenseStatus(false, null);
    }
}
