package com.elverel.domain.exceptions;

/**
 * Carries only a caller-chosen error code and message; no cause can be attached.
 */
public class WhitelistException extends DomainException
{

    public WhitelistException(IErrorCode errorCode, String message)
    {
        super(errorCode, message);
    }

}
