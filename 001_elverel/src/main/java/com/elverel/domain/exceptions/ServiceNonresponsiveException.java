/*
 * A ServiceUnavailableException subtype taking a code, message, server status and cause, all
 * forwarded unchanged to its parent.
 */
package com.elverel.domain.exceptions;

import com.elverel.server.status.reporting.ServerStatusInfo;

public class ServiceNonresponsiveException extends ServiceUnavailableException
{
    public ServiceNonresponsiveException(IErrorCode errorCode, String message, ServerStatusInfo serverStatusInfo, Throwable cause)
    {
        super(errorCode, message, serverStatusInfo, cause);
    }
}
