package com.elverel.domain.user.auth;

import java.util.Optional;

/**
 * Credential holding an OAuth access token and the provider that granted it. It can also carry an
 * optional site id and jti taken from the authenticated user.
 */
public class OAuthCredential extends Credential
{
    /**
     * An OAuth credential consists of an access token and the OAuth provider
     * that granted it.
     */
    private final String m_accessToken;
    private final OAuthProvider m_authProvider;
    private Optional<Integer> m_siteId;
    private Optional<String> m_jtiFromAuthenticatedUser;

    /**
     * Constructor
     *
     * @param accessToken The OAuth access token provided
     * @param authProvider The relevant OAuth authentication provider originating the given token
     */
    public OAuthCredential(final String accessToken, final OAuthProvider authProvider)
    {
        m_accessToken = accessToken;
        m_authProvider = authProvider;
        m_siteId = Optional.empty();
        m_jtiFromAuthenticatedUser = Optional.empty();
    }

    /**
     * Use this constructor when a site id or jti applies. Pass Optional.empty() for any value that
     * is absent.
     */
    public OAuthCredential(final String accessToken,
                           final OAuthProvider authProvider,
                           final Optional<Integer> siteId,
                           final Optional<String> jtiFromAuthenticatedUser)
    {
        m_accessToken = accessToken;
        m_authProvider = authProvider;
        m_siteId = siteId;
        m_jtiFromAuthenticatedUser = jtiFromAuthenticatedUser;
    }

    public String getAccessToken()
    {
        return m_accessToken;
    }

    public OAuthProvider getAuthProvider()
    {
        return m_authProvider;
    }

    public Optional<Integer> getSiteId()
    {
        return m_siteId;
    }

    public Optional<String> getJtiFromAuthenticatedUser()
    {
        return m_jtiFromAuthenticatedUser;
    }
}
