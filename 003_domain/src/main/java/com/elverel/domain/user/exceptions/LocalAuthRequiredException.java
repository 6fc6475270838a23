/*
 * A ForbiddenOperationException subtype with one constructor that relays the error code and
 * message; it has no other state.
 */
package com.elverel.domain.user.exceptions;

import com.elverel.domain.exceptions.ForbiddenOperationException;
import com.elverel.domain.exceptions.IErrorCode;

public class LocalAuthRequiredException extends ForbiddenOperationException
{
    public LocalAuthRequiredException(IErrorCode errorCode, String message)
    {
        super(errorCode, message);
    }
}
