package com.elverel.domain.authorization;

/**
 * A permission grant as the authorization service names it; only the nested kinds are used.
 */
public interface IPermission {
    enum GranteeType { User, Group }

    enum EffectivePermissionReason {}
}
