/*
 * Wraps one IAuthenticationType.AuthType value. Nine shared static instances are prebuilt, one per
 * listed AuthType, and the public constructor still lets callers create more. equals is not
 * overridden, so two instances holding the same AuthType are unequal unless they are the same
 * object. Compare getType() results instead of the wrappers.
 */
package com.elverel.domain.user.auth;

public class AuthenticationType implements IAuthenticationType {

	public static AuthenticationType ExternalAuthenticationType = new AuthenticationType(IAuthenticationType.AuthType.EXTERNAL);
	public static AuthenticationType ClientCertificateAuthenticationType = new AuthenticationType(IAuthenticationType.AuthType.CLIENT_CERTIFICATE);
	public static AuthenticationType ClientCertificateWithFallbackAuthenticationType = new AuthenticationType(
	    IAuthenticationType.AuthType.CLIENT_CERTIFICATE_WITH_FALLBACK);
	public static AuthenticationType SSPIAuthenticationType = new AuthenticationType(IAuthenticationType.AuthType.SSPI);
	public static AuthenticationType KerberosAuthenticationType = new AuthenticationType(IAuthenticationType.AuthType.KERBEROS);
	public static AuthenticationType SAMLAuthenticationType = new AuthenticationType(IAuthenticationType.AuthType.SAML);
	public static AuthenticationType OpenIDAuthenticationType = new AuthenticationType(IAuthenticationType.AuthType.OPENID);
	public static AuthenticationType ADAuthenticationType = new AuthenticationType(IAuthenticationType.AuthType.AD);
	public static AuthenticationType LocalAuthenticationType = new AuthenticationType(IAuthenticationType.AuthType.LOCAL);

  private final AuthType m_type;

	/**
	 * No null check is made, so getType returns exactly what was passed, including null.
	 */
	public AuthenticationType(AuthType type) {
    m_type = type;
  }

	public AuthType getType() {
    return m_type;
  }
}
