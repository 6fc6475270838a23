/*
 * Authenticated user view backed by a session. User data is read through the session on every
 * call; only the site LUID, name and URL namespace are fixed at construction.
 */
package com.elverel.domain.user;

import com.elverel.domain.user.auth.ISession;

public class AuthenticatedUser implements IAuthenticatedUser {
    /**
     * Every user-related getter reads through this session, so changes to the session's user show
     * up on the next call.
     */
    private final ISession m_session;
    /**
     * Stored as given and never checked against the session; getSiteId, by contrast, comes from
     * the session user.
     */
    private final String m_siteLuid;
    private final String m_siteName;
    private final String m_siteUrlNamespace;
    
    public AuthenticatedUser(ISession session, String siteLuid, String siteName, String siteUrlNamespace) {
        m_session = session;
        m_siteLuid = siteLuid;
        m_siteName = siteName;
        m_siteUrlNamespace = siteUrlNamespace;
    }

    @Override
    public String getSessionId() {
        return m_session.getSessionId();
    }

    public String getSessionToken() {
        return m_session.getSessionToken();
    }

    @Override
    public ISession getSession() {
        return m_session;
    }

    @Override
    public int getUserId() {
        // Goes through the session's user each time; a session with no user fails here rather than
        // at construction.
        return m_session.getUser().getId();
    }

    @Override
    public IUser getUser() {
        return m_session.getUser();
    }

    @Override
    public boolean isGuest() {
        return m_session.isUserForSessionGuest();
    }


    public boolean isTrustedSession() {
        return m_session.isTrustedSession();
    }
    
    @Override
    public boolean isSystemAdmin() {
        return m_session.getUser().isSystemAdmin();
    }

    @Override
    public boolean isSiteAdmin() {
        return m_session.getUser().isSiteAdmin();
    }

    @Override
    public String getName() {
        // The name comes from the system user behind the site user, not from the site user itself.
        return m_session.getUser().getSystemUser().getName();
    }
    
    @Override
    public String getEmail() {
        return m_session.getUser().getSystemUser().getEmail();
    }

    @Override
    public int getSiteId() {
        // The numeric site ID comes from the session user, while the site LUID, name and namespace
        // come from the constructor arguments.
        return m_session.getUser().getSiteId();
    }

    @Override
    public String getSiteLuid() {
        return m_siteLuid;
    }

    @Override
    public String getSiteName() {
        return m_siteName;
    }

    @Override
    public String getSiteUrlNamespace() {
        return m_siteUrlNamespace;
    }

    @Override
    public boolean isServiceProcessUser() {
        return m_session.getUser().isServiceProcessUser();
    }

    public String getQualifiedName() {
        return m_session.getUser().getSystemUser().getQualifiedName();
    }

}
