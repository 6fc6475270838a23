package com.elverel.domain.user.openid;

import com.elverel.domain.user.auth.Credential;

/**
 * The query of an OpenID Connect authorization-code response (code and state), to be exchanged
 * with the provider.
 */
public class OpenIDCredential extends Credential {

    private final String m_authCodeRequest;

    public OpenIDCredential(String authCodeRequest) {
        m_authCodeRequest = authCodeRequest;
    }

    public String getAuthCodeRequest() {
        return m_authCodeRequest;
    }
}
