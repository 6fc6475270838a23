/*
 * A DomainException that hands a ServerStatusInfo on to DomainException along with its code,
 * message and cause.
 */
package com.elverel.domain.exceptions;

import com.elverel.server.status.reporting.ServerStatusInfo;

public class InvalidSiteNameException extends DomainException
{
    public InvalidSiteNameException(IErrorCode errorCode, String message, ServerStatusInfo serverStatusInfo, Throwable cause)
    {
        super(errorCode, message, serverStatusInfo, cause);
    }
}
