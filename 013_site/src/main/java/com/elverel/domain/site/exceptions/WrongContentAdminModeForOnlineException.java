package com.elverel.domain.site.exceptions;

import com.elverel.domain.exceptions.ForbiddenOperationException;
import com.elverel.domain.exceptions.IErrorCode;

/**
 * Exception thrown when the content admin mode is set incorrectly in Tableau Cloud
 */
@SuppressWarnings("serial")
public class WrongContentAdminModeForOnlineException extends ForbiddenOperationException
{
    /**
     * Forwards the caller's error code and message to ForbiddenOperationException without adding
     * anything.
     */
    public WrongContentAdminModeForOnlineException(IErrorCode errorCode, String message)
    {
        super(errorCode, message);
    }
}
