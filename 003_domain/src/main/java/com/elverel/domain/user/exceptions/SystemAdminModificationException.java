/*
 * Thin ForbiddenOperationException subtype: the constructor forwards the error code and message,
 * and the class adds nothing more.
 */
package com.elverel.domain.user.exceptions;

import com.elverel.domain.exceptions.ForbiddenOperationException;
import com.elverel.domain.exceptions.IErrorCode;

public class SystemAdminModificationException extends ForbiddenOperationException
{
    public SystemAdminModificationException(IErrorCode errorCode, String message)
    {
        super(errorCode, message);
    }
}
