/*
 * An InvalidParameterException subtype that adds no fields; the constructor passes the error code
 * and message straight through.
 */
package com.elverel.domain.user.exceptions;

import com.elverel.domain.exceptions.IErrorCode;
import com.elverel.domain.exceptions.InvalidParameterException;

public class InvalidUserFriendlyNameException extends InvalidParameterException
{
    public InvalidUserFriendlyNameException(IErrorCode errorCode, String message)
    {
        super(errorCode, message);
    }
}
