/*
 * Carries no data beyond what ForbiddenOperationException holds; the error code and message go
 * straight to the parent constructor.
 */
package com.elverel.domain.user.exceptions;

import com.elverel.domain.exceptions.ForbiddenOperationException;
import com.elverel.domain.exceptions.IErrorCode;

public class SelfModificationException extends ForbiddenOperationException
{
    public SelfModificationException(IErrorCode errorCode, String message)
    {
        super(errorCode, message);
    }
}
