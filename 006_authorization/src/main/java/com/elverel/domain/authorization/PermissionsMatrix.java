package com.elverel.domain.authorization;

/**
 * Result type of remote.IAuthorizationService.getPermissionsMatrix; that service has no
 * implementation and no caller, so nothing reads a member of it.
 */
public final class PermissionsMatrix {
}
