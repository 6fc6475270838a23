package com.elverel.domain.user.auth;

/**
 * How users of the server sign in.
 */
public interface IAuthenticationType {

	enum AuthType {
		EXTERNAL,
		CLIENT_CERTIFICATE,
		CLIENT_CERTIFICATE_WITH_FALLBACK,
		SSPI,
		KERBEROS,
		SAML,
		OPENID,
		AD,
		LOCAL
	}

	AuthType getType();
}
