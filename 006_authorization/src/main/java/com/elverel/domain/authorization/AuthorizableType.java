package com.elverel.domain.authorization;

/**
 * The kind of resource a remote authorization check is made on (remote.IAuthorizationService).
 * No caller names a kind yet, so no constant is declared.
 */
public enum AuthorizableType {
}
