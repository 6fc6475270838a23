package com.elverel.domain.ldap;

import com.elverel.domain.exceptions.DomainException;
import com.elverel.domain.exceptions.IErrorCode;

/**
 * A directory search that failed: the server cannot be reached, refuses the bind, or the name
 * is not unique. The error code is an LdapErrorCode.
 */
public class LdapSearchException extends DomainException {

    public LdapSearchException(IErrorCode errorCode, String message, Throwable cause) {
        super(errorCode, message, cause);
    }
}
