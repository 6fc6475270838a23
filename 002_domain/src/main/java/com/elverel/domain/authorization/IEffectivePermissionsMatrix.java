package com.elverel.domain.authorization;

/** Named by IAuthorizationService signatures only. */
public interface IEffectivePermissionsMatrix {
}
