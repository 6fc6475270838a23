/*
 * Immutable result of a user-name check, holding the scope of the match, an optional display name
 * and the site user auth setting.
 */
package com.elverel.domain.user;

import com.elverel.domain.user.auth.SiteUserAuthSetting;

public class UserNameCheckResult
{
    public enum Scope { SERVER, SITE, NONE}

    private final String m_displayName;
    private final Scope m_scope;
    private final SiteUserAuthSetting m_userAuthSetting;

    /**
     * This scope-only form leaves the display name null and uses SiteUserAuthSetting.DEFAULT, so
     * callers of getDisplayName must expect null.
     */
    public UserNameCheckResult(Scope scope)
    {
        m_displayName = null;
        m_scope = scope;
        m_userAuthSetting = SiteUserAuthSetting.DEFAULT;
    }

    public UserNameCheckResult(Scope scope, String displayName, SiteUserAuthSetting userAuthSetting)
    {
        m_displayName = displayName;
        m_scope = scope;
        m_userAuthSetting = userAuthSetting;
    }

    public String getDisplayName()
    {
        return m_displayName;
    }

    public Scope getScope()
    {
        return m_scope;
    }

    public SiteUserAuthSetting getUserAuthSetting()
    {
        return m_userAuthSetting;
    }
}
