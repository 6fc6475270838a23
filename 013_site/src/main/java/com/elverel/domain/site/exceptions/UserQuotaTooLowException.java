/*
 * An InvalidParameterException subtype that passes its error code and message unchanged to the
 * parent, so callers can catch this case on its own.
 */
package com.elverel.domain.site.exceptions;

import com.elverel.domain.exceptions.IErrorCode;
import com.elverel.domain.exceptions.InvalidParameterException;

public class UserQuotaTooLowException extends InvalidParameterException
{
    public UserQuotaTooLowException(IErrorCode errorCode, String message)
    {
        super(errorCode, message);
    }
}
