/*
 * Wraps a cause together with an error code and takes no message of its own.
 */
package com.elverel.domain.exceptions;

public class InconsistentDataStateException extends DomainException
{
    public InconsistentDataStateException(IErrorCode errorCode, Throwable cause)
    {
        super(errorCode, cause);
    }
}
