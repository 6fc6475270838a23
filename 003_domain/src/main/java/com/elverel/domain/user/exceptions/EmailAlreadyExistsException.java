/*
 * Adds no state; the error code and message pass unchanged to AlreadyExistsException, so callers
 * can catch this case by type.
 */
package com.elverel.domain.user.exceptions;

import com.elverel.domain.exceptions.AlreadyExistsException;
import com.elverel.domain.exceptions.IErrorCode;

public class EmailAlreadyExistsException extends AlreadyExistsException
{
    public EmailAlreadyExistsException(IErrorCode errorCode, String message)
    {
        super(errorCode, message);
    }
}
