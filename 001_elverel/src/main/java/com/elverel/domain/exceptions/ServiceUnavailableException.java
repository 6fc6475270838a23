/*
 * Domain exception for a service that cannot answer. All three constructors pass the error details
 * as the superclass message, adding a cause and, in the widest form, caller-supplied status info.
 */
package com.elverel.domain.exceptions;

import com.elverel.server.status.reporting.ServerStatusInfo;

public class ServiceUnavailableException extends DomainException
{
    public ServiceUnavailableException(IErrorCode errorCode, String errorDetails)
    {
        super(errorCode, errorDetails);
    }

    public ServiceUnavailableException(IErrorCode errorCode, String errorDetails, Throwable cause)
    {
        super(errorCode, errorDetails, cause);
    }

    public ServiceUnavailableException(IErrorCode errorCode, String errorDetails, ServerStatusInfo serverStatusInfo, Throwable cause)
    {
        super(errorCode, errorDetails, serverStatusInfo, cause);
    }
}
