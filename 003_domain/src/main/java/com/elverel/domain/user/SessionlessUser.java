/*
 * Represents an authenticated caller that has no live session, built from an IUser plus site
 * details the caller supplies. Identity and role checks delegate to the wrapped user, or to its
 * system user for name, email and qualified name, while site name, luid and URL namespace come
 * straight from the constructor. Session fields are filled with empty strings or null. The two
 * factories differ only in the impersonation flag they set.
 */
package com.elverel.domain.user;

import com.elverel.domain.user.auth.ISession;

public final class SessionlessUser implements IAuthenticatedUser
{
    /**
     * Same as create except that the impersonation flag is set to true.
     */
    public static SessionlessUser createImpersonationUser(IUser user, String siteLuid, String siteName, String siteUrlNamespace)
    {
        return new SessionlessUser(user, siteLuid, siteName, siteUrlNamespace, true);
    }

    public static SessionlessUser create(IUser user, String siteLuid, String siteName, String siteUrlNamespace)
    {
        return new SessionlessUser(user, siteLuid, siteName, siteUrlNamespace, false);
    }

    private SessionlessUser(IUser user, String siteLuid, String siteName, String siteUrlNamespace, boolean isImpersonated)
    {
        this.m_user = user;
        this.m_siteLuid = siteLuid;
        this.m_siteName = siteName;
        this.m_isImpersonated = isImpersonated;
        this.m_siteUrlNamespace = siteUrlNamespace;
    }

    public String getName()
    {
        return this.m_user.getSystemUser().getName();
    }

    public String getEmail()
    {
        return this.m_user.getSystemUser().getEmail();
    }

    public int getUserId()
    {
        return this.m_user.getId();
    }

    /**
     * The site id comes from the wrapped user, not from the site details passed to the factory, so
     * the two can describe different sites if the caller mixes them.
     */
    public int getSiteId()
    {
        return this.m_user.getSiteId();
    }

    public String getSiteName()
    {
        return this.m_siteName;
    }

    public String getSiteUrlNamespace()
    {
        return this.m_siteUrlNamespace;
    }

    public String getSiteLuid()
    {
        return this.m_siteLuid;
    }

    /**
     * With no session behind this user, the id and token are empty strings rather than null, while
     * getSession returns null.
     */
    public String getSessionId()
    {
        return "";
    }

    public String getSessionToken()
    {
        return "";
    }

    public ISession getSession()
    {
        return null;
    }

    public IUser getUser()
    {
        return this.m_user;
    }

    public boolean isGuest()
    {
        return this.m_user.isGuest();
    }

    /**
     * Always false, whatever the wrapped user is.
     */
    public boolean isTrustedSession()
    {
        return false;
    }

    public boolean isSystemAdmin()
    {
        return this.m_user.isSystemAdmin();
    }

    public boolean isSiteAdmin()
    {
        return this.m_user.isSiteAdmin();
    }

    public boolean isServiceProcessUser()
    {
        return this.m_user.isServiceProcessUser();
    }

    public String getQualifiedName()
    {
        return this.m_user.getSystemUser().getQualifiedName();
    }

    private final boolean m_isImpersonated;
    private final IUser m_user;
    private final String m_siteLuid;
    private final String m_siteName;
    private final String m_siteUrlNamespace;
}
