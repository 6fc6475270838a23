// Stand-in for the outside native licence library. No licence library is
// available, so this stand-in ALWAYS REFUSES: no licence is ever valid, activation, registration
// and authorization to run always fail, and look-ups find nothing.
package com.elverel.license.dll;

// The search criteria are not kept: no licence is ever found.
public class Criteria
{
    public Criteria(String product, String oemName, String currentVersion, long buildDateMs, String appVersion, int licenseType)
    {
    }
}
