/*
 * A DomainException subtype whose five constructors each forward to the matching DomainException
 * constructor. Callers may give nothing, or an error code alone or with a message, a cause, or
 * both.
 */
package com.elverel.domain.exceptions;

public class ForbiddenOperationException extends DomainException
{
    /**
     * Passes nothing on, leaving code and message to DomainException's own no-argument
     * constructor.
     */
    public ForbiddenOperationException()
    {
    }

    public ForbiddenOperationException(IErrorCode errorCode)
    {
        super(errorCode);
    }

    public ForbiddenOperationException(IErrorCode errorCode, String message)
    {
        super(errorCode, message);
    }

    public ForbiddenOperationException(IErrorCode errorCode, Throwable cause)
    {
        super(errorCode, cause);
    }

    public ForbiddenOperationException(IErrorCode errorCode, String message, Throwable cause)
    {
        super(errorCode, message, cause);
    }
}
