// Stand-in for the outside native licence library. No licence library is
// available, so this stand-in ALWAYS REFUSES: no licence is ever valid, activation, registration
// and authorization to run always fail, and look-ups find nothing.
package com.elverel.license.dll;

public class LicenseStateInfo
{
    // not the grace-period state (3)
    private static final int STATE_UNLICENSED = 0;

    LicenseStateInfo()
    {
    }

    public LicenseInfoPtr getActiveLicense()
    {
        throw new NoLicenseException();
    }

    public int getState()
    {
        return STATE_UNLICENSED;
    }
}
