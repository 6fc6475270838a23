package com.elverel.domain.ldap;

import com.elverel.domain.exceptions.DomainException;
import com.elverel.domain.exceptions.IErrorCode;

/**
 * A directory entry that cannot be used as a user.
 */
public class LdapUserException extends DomainException {

    public LdapUserException(IErrorCode errorCode, String message) {
        super(errorCode, message);
    }
}
