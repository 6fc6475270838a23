/*
 * Modes for when a license is granted. Each constant is tied to a string identifier, and
 * fromString maps that identifier back to the constant.
 */
package com.elverel.domain.user;

import com.google.common.collect.ImmutableMap;

public enum GrantLicenseMode
{
    ON_SYNC("on-sync"), ON_LOGIN("on-login");

    private String m_strIdentifier;

    private GrantLicenseMode(String strIdentifier)
    {
        m_strIdentifier = strIdentifier;
    }

    public String getStrIdentifier()
    {
        return m_strIdentifier;
    }

    /**
     * Built once in the static block from values(). A repeated identifier would make build() throw
     * when the class loads. Lookup is exact: "on-sync" gives ON_SYNC, but "ON_SYNC" gives null.
     */
    private static final ImmutableMap<String, GrantLicenseMode> STRING_TO_GRANT_LICENSE_MODE;

    static
    {
        ImmutableMap.Builder<String, GrantLicenseMode> mapBuilder = new ImmutableMap.Builder<>();
        for (final GrantLicenseMode grantLicenseMode : GrantLicenseMode.values())
        {
            mapBuilder.put(grantLicenseMode.getStrIdentifier(), grantLicenseMode);
        }
        STRING_TO_GRANT_LICENSE_MODE = mapBuilder.build();
    }

    public static GrantLicenseMode fromString(String strIdentifier)
    {
        return STRING_TO_GRANT_LICENSE_MODE.get(strIdentifier);
    }
}
