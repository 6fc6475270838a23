/*
 * Domain exception for data alerts; its one constructor forwards error code, message, status info
 * and cause to the superclass.
 */
package com.elverel.domain.exceptions;

import com.elverel.server.status.reporting.ServerStatusInfo;

public class DataAlertException extends DomainException
{
    public DataAlertException(IErrorCode errorCode, String message, ServerStatusInfo serverStatusInfo,
        Throwable cause)
    {
        super(errorCode, message, serverStatusInfo, cause);
    }
}
