package com.elverel.domain.user.entity;

import java.util.Date;

/**
 * A used JWT id of an issuer, kept until the token expires.
 */
public class JwtInfo
{
    private final String m_jti;
    private final String m_issuer;
    private final Date m_expiresAt;

    public JwtInfo(String jti, String issuer, Date expiresAt)
    {
        m_jti = jti;
        m_issuer = issuer;
        m_expiresAt = expiresAt;
    }

    public String getJTI() { return m_jti; }

    public String getIssuer() { return m_issuer; }

    public Date getExpiresAt() { return m_expiresAt; }
}
