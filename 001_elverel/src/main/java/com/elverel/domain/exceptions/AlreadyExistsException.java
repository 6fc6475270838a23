/*
 * Domain exception that must be built with both an error code and a message.
 */
package com.elverel.domain.exceptions;

public class AlreadyExistsException extends DomainException
{
    public AlreadyExistsException(IErrorCode errorCode, String message)
    {
        super(errorCode, message);
    }
}
