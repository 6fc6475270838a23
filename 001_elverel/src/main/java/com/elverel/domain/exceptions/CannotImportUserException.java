/*
 * Domain exception taking an error code, a message and a cause together.
 */
package com.elverel.domain.exceptions;

public class CannotImportUserException extends DomainException
{
    public CannotImportUserException(IErrorCode errorCode, String message, Throwable cause)
    {
        super(errorCode, message, cause);
    }
}
