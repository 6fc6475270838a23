// Stand-in for the outside native licence library. No licence library is
// available, so this stand-in ALWAYS REFUSES: no licence is ever valid, activation, registration
// and authorization to run always fail, and look-ups find nothing.
package com.elverel.license.dll;

// No entitlement exists: this stand-in never creates one.
public class EntitlementInfoPtr
{
    private EntitlementInfoPtr()
    {
    }

    public boolean IsPermanent()
    {
        return false;
    }

    public boolean IsTrial()
    {
        return false;
    }

    public DateTime GetExpirationDate()
    {
        throw new NoLicenseException();
    }

    public DateTime GetMaintenanceDate()
    {
        throw new NoLicenseException();
    }

    public ProductInfoPtr GetLatestFulfillment()
    {
        return null;
    }

    public String GetProductKey()
    {
        return "";
    }

    public String GetLatestKey()
    {
        return "";
    }
}
