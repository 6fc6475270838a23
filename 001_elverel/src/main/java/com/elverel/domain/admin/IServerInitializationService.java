package com.elverel.domain.admin;

/**
 * Whether the server has been initialized, that is, its first administrator exists.
 */
public interface IServerInitializationService {

    boolean isServerInitializated();
}
