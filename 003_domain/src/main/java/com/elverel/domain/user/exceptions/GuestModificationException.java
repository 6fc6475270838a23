/*
 * A ForbiddenOperationException subtype with no state of its own; its constructor hands the error
 * code and message to the parent.
 */
package com.elverel.domain.user.exceptions;

import com.elverel.domain.exceptions.ForbiddenOperationException;
import com.elverel.domain.exceptions.IErrorCode;

public class GuestModificationException extends ForbiddenOperationException
{
    public GuestModificationException(IErrorCode errorCode, String message)
    {
        super(errorCode, message);
    }
}
