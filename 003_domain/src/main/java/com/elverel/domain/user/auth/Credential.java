package com.elverel.domain.user.auth;

/**
 * Base of the credentials a user presents to sign in. Identity providers claim a credential by
 * its class.
 */
public abstract class Credential
{
}
