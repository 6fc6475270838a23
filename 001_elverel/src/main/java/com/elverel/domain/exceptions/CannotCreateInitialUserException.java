/*
 * Domain exception that must be built with an error code, a message and a cause.
 */
package com.elverel.domain.exceptions;

public class CannotCreateInitialUserException extends DomainException
{
    public CannotCreateInitialUserException(IErrorCode errorCode, String message, Throwable cause)
    {
        super(errorCode, message, cause);
    }
}
