/*
 * Holds who a user is to an identity provider. Provider, domain and user name are fixed at
 * construction, while identity store name and credential identifier type and value are set
 * afterwards through setters. Scoped session attributes can be attached through a constructor.
 */
package com.elverel.domain.user;

import com.elverel.domain.user.auth.ScopedSessionAttributes;

public class UserIdentity
{
	private final String m_idProvider;
	private final String m_domain;
	private final String m_userName;
	/**
	 * Unlike the three final fields, these start null and change only through setters.
	 */
	private String m_identityStoreName;
	private CredentialIdentifierType m_credentialIdentifierType;
	private String m_credentialIdentifierValue;
	private ScopedSessionAttributes m_scopedAttributes;

	public UserIdentity(String idProvider, String domain, String userName)
	{
		this.m_idProvider = idProvider;
		this.m_domain = domain;
		this.m_userName = userName;
		this.m_scopedAttributes = null;
	}

	public UserIdentity(String idProvider, String domain, String userName, ScopedSessionAttributes scopedAttributes)
	{
		m_idProvider = idProvider;
		m_domain = domain;
		m_userName = userName;
		m_scopedAttributes = scopedAttributes;
	}

	/**
	 * Copies only provider, domain and user name from the source. Identity store name and the
	 * credential identifier fields start null and must be set again if needed.
	 */
	public UserIdentity(UserIdentity userIdentity, ScopedSessionAttributes scopedAttributes)
	{
		m_idProvider = userIdentity.m_idProvider;
		m_domain = userIdentity.m_domain;
		m_userName = userIdentity.m_userName;
		m_scopedAttributes = scopedAttributes;
	}

	public String getIdProvider()
	{
		return m_idProvider;
	}

	public String getDomain()
	{
		return m_domain;
	}

	public String getUserName()
	{
		return m_userName;
	}

	public ScopedSessionAttributes getScopedSessionAttributes()
	{
		return m_scopedAttributes;
	}

	public String getIdentityStoreName()
	{
		return m_identityStoreName;
	}

	public void setIdentityStoreName(String identityStoreName)
	{
		m_identityStoreName = identityStoreName;
	}

	public CredentialIdentifierType getCredentialIdentifierType()
	{
		return m_credentialIdentifierType;
	}

	public void setCredentialIdentifierType(CredentialIdentifierType credentialIdentifierType)
	{
		m_credentialIdentifierType = credentialIdentifierType;
	}

	public String getCredentialIdentifierValue()
	{
		return m_credentialIdentifierValue;
	}

	public void setCredentialIdentifierValue(String credentialIdentifierValue)
	{
		m_credentialIdentifierValue = credentialIdentifierValue;
	}

	/**
	 * Prints only provider, domain and user name, e.g. UserIdentity[idProvider=p, domain=d,
	 * userName=u]. Credential fields and scoped attributes are left out.
	 */
	@Override
	public String toString()
	{
		return new StringBuilder(this.getClass().getSimpleName())
				.append("[idProvider=").append(this.getIdProvider())
				.append(", domain=").append(this.getDomain())
				.append(", userName=").append(this.getUserName()).append("]")
				.toString();
	}
}
