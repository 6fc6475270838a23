/*
 * A DomainException taking an error code with a message and, optionally, a cause, each forwarded
 * unchanged; it keeps no server status of its own.
 */
package com.elverel.domain.server.exception;

import com.elverel.domain.exceptions.DomainException;
import com.elverel.domain.exceptions.IErrorCode;

public class TableauServerException extends DomainException
{
    public TableauServerException(IErrorCode errorCode, String message)
    {
        super(errorCode, message);
    }

    public TableauServerException(IErrorCode errorCode, String message, Throwable cause)
    {
        super(errorCode, message, cause);
    }
}
