package com.elverel.domain.authorization;

/**
 * A capability as the authorization service lists it. The capability values themselves are
 * the {@link Cap} constants.
 */
public interface ICapability {
}
