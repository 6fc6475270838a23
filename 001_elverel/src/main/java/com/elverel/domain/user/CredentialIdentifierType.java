package com.elverel.domain.user;

/**
 * The kind of value that identifies a user's credential in an identity store.
 */
public enum CredentialIdentifierType
{
	SECURITY_ID,
	GUID,
	USERNAME,
	ENTRY_UUID,
	DISTINGUISHED_NAME,
	DOMAIN_QUALIFIED_SAM_ACCOUNT_NAME,
	EXTERNAL_ID
}
