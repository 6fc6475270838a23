package com.elverel.domain.credentials;

/**
 * The named values of a stored credential.
 */
public interface ISecrets {

    /**
     * Null when the credential has no value of that name.
     */
    ISecret get(String name);
}
