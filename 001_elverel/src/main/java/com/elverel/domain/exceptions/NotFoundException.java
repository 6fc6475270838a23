/*
 * Forwards a code, an optional message and an optional cause to DomainException;
 * UserNotFoundException builds on its first two constructors.
 */
package com.elverel.domain.exceptions;

public class NotFoundException extends DomainException
{
    public NotFoundException(IErrorCode errorCode)
    {
        super(errorCode);
    }

    public NotFoundException(IErrorCode errorCode, String message)
    {
        super(errorCode, message);
    }

    public NotFoundException(IErrorCode errorCode, String message, Throwable cause)
    {
        super(errorCode, message, cause);
    }
}
