package com.elverel.domain.user;

import com.elverel.domain.user.auth.Credential;
import com.google.common.base.Optional;

/**
 * A user already authenticated by a single sign-on front end (SAML or a trusted header): the
 * user name, and the domain and the identity provider's user id when known.
 */
public class SSOCredential extends Credential
{
    private final String m_domain;
    private final String m_user;
    private final String m_authUserId;

    public SSOCredential(String domain, String user, String authUserId)
    {
        m_domain = domain;
        m_user = user;
        m_authUserId = authUserId;
    }

    public Optional<String> getDomain()
    {
        return Optional.fromNullable(m_domain);
    }

    public String getUser()
    {
        return m_user;
    }

    public Optional<String> getAuthUserId()
    {
        return Optional.fromNullable(m_authUserId);
    }
}
