/*
 * Holds one power tool's licence state, one of five LicenseState values, set once in the
 * constructor and returned unchanged by getLicenseState.
 */
package com.elverel.domain.licensing;

/**
 * The licence state of a power tool.
 */
public class PowerToolLicenseInfo
{
    public enum LicenseState
    {
        UNLICENSED,
        TRIAL,
        LICENSED_SERVER_MONITORING,
        LICENSED_POWERTOOLS_DEPLOYMENT,
        LICENSED_OTHER
    }

    private final LicenseState m_licenseState;

    public PowerToolLicenseInfo(LicenseState licenseState)
    {
        m_licenseState = licenseState;
    }

    public LicenseState getLicenseState()
    {
        return m_licenseState;
    }
}
