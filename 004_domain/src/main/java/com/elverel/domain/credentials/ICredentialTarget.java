package com.elverel.domain.credentials;

/**
 * What a stored credential is for: the endpoint, the class of credential and the kind of auth.
 */
public interface ICredentialTarget {

    String getTargetEndpoint();

    String getTargetClass();

    String getTargetAuth();
}
