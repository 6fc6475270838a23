/*
 * Domain exception for a failed login; both constructors forward error code, message and,
 * optionally, a cause to the superclass.
 */
package com.elverel.domain.exceptions;

public class LoginFailedException extends DomainException
{
    public LoginFailedException(IErrorCode errorCode, String message)
    {
        super(errorCode, message);
    }

    public LoginFailedException(IErrorCode errorCode, String message, Throwable cause)
    {
        super(errorCode, message, cause);
    }
}
