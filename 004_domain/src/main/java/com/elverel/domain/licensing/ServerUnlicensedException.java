/*
 * A DomainException for an unlicensed server, handing its error code and message straight to the
 * parent constructor.
 */
package com.elverel.domain.licensing;

import com.elverel.domain.exceptions.DomainException;
import com.elverel.domain.exceptions.IErrorCode;

/**
 * This server has no valid licence.
 */
public class ServerUnlicensedException extends DomainException
{
    public ServerUnlicensedException(IErrorCode errorCode, String message)
    {
        super(errorCode, message);
    }
}
