package com.elverel.domain.user.auth;

/**
 * The private half of a login RSA key, kept on the server to decrypt a password with.
 */
public class PrivateKey {
}
