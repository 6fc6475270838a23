/*
 * A DomainException whose constructors take only an optional message and cause and fill in the
 * error code themselves, so callers cannot choose a different code.
 */
package com.elverel.domain.exceptions;

import com.elverel.domain.exceptions.errorcodes.CommonErrorCode;

/**
 * Always carries the UNEXPECTED_ERROR_OCCURRED code.
 */
public class InternalServerErrorException extends DomainException
{
    /**
     * Neither a message nor a cause is passed on from here.
     */
    public InternalServerErrorException()
    {
        super(CommonErrorCode.UNEXPECTED_ERROR_OCCURRED);
    }

    public InternalServerErrorException(String message)
    {
        super(CommonErrorCode.UNEXPECTED_ERROR_OCCURRED, message);
    }

    public InternalServerErrorException(String message, Throwable cause)
    {
        super(CommonErrorCode.UNEXPECTED_ERROR_OCCURRED, message, cause);
    }
}
