// Stand-in for the outside native licence library. No licence library is
// available, so this stand-in ALWAYS REFUSES: no licence is ever valid, activation, registration
// and authorization to run always fail, and look-ups find nothing.
package com.elverel.license.dll;

public final class License
{
    private License()
    {
    }

    // attribute names and values of a licence (names only)
    public static String getAttrDCStd()
    {
        return "DC_STD";
    }

    public static String getAttrDCCap()
    {
        return "DC_CAP";
    }

    public static String getAttrMapStd()
    {
        return "MAP_STD";
    }

    public static String getAttrMapCap()
    {
        return "MAP_CAP";
    }

    public static String getValueCustom()
    {
        return "custom";
    }

    public static String getAttrActivationId()
    {
        return "ActivationID";
    }

    public static String getAttrOemName()
    {
        return "OEMName";
    }

    public static String getRegFormNone()
    {
        return "none";
    }

    public static RegistrationFields GetFieldsForForm(String registrationForm)
    {
        return new RegistrationFields();
    }

    public static void SetOEMAppVersion(int majorVersion)
    {
    }

    public static String GetOEMAppName()
    {
        return "";
    }

    public static VerifierStrategyPtr CreateServerVerifierStrategy(ServerLicensingMode mode)
    {
        return new VerifierStrategyPtr();
    }

    public static LicenseCachingVerifierPtr CreateCachingVerifierFromStrategy(Criteria criteria, VerifierStrategyPtr strategy)
    {
        return new LicenseCachingVerifierPtr();
    }
}
