/*
 * Lists the OAuth providers that a credential can name; EXTERNAL is the only one.
 */
package com.elverel.domain.user.auth;

public enum OAuthProvider
{
    EXTERNAL
}
