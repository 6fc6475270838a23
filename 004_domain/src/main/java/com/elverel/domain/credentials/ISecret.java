package com.elverel.domain.credentials;

/**
 * One value of a stored credential.
 */
public interface ISecret {

    String getString();
}
