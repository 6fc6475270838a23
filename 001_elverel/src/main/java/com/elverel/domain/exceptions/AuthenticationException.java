package com.elverel.domain.exceptions;

import com.elverel.domain.exceptions.errorcodes.CommonErrorCode;

/**
 * Authentication could not be completed. Built from a cause alone, it carries LOGIN_FAILED.
 */
public class AuthenticationException extends DomainException
{
    public AuthenticationException(IErrorCode errorCode, String message)
    {
        super(errorCode, message);
    }

    public AuthenticationException(IErrorCode errorCode, String message, Throwable cause)
    {
        super(errorCode, message, cause);
    }

    public AuthenticationException(Throwable cause)
    {
        super(CommonErrorCode.LOGIN_FAILED, cause);
    }
}
