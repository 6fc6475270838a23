/*
 * Carries what OAuthIdentityProvider needs from a parsed token: the subject and JWT id read from
 * the claims set, plus a scope list and client id passed in separately; all four are set once in
 * the constructor.
 */
package com.elverel.domain.user;

import com.nimbusds.jwt.JWTClaimsSet;

import java.util.List;

public class ResolvedJWTUserInfo {
    private final String m_subject;
    private final String m_clientId;
    private final String m_jti;
    private final List<String> m_jwtScopesList;

    public ResolvedJWTUserInfo(final JWTClaimsSet claimsSet, final List<String> scopesList, final String clientId) {
        m_subject = claimsSet.getSubject();
        m_jti = claimsSet.getJWTID();
        m_jwtScopesList = scopesList;
        m_clientId = clientId;
    }

    public String getSubject() {
        return m_subject;
    }

    public String getJti() {
        return m_jti;
    }

    public List<String> getJwtScopesList() { return m_jwtScopesList; }

    public String getClientId() { return m_clientId; }
}
