/*
 * Fixes the error code to INVALID_REFRESH_TOKEN, so callers supply only the message.
 */
package com.elverel.domain.exceptions;

import com.elverel.domain.exceptions.errorcodes.CommonErrorCode;

public class InvalidRefreshTokenException extends DomainException
{
    public InvalidRefreshTokenException(String message)
    {
        super(CommonErrorCode.INVALID_REFRESH_TOKEN, message);
    }
}
