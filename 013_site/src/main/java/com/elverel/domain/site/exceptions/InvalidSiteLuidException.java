/*
 * Invalid-parameter exception with no state of its own; the error code comes from the caller
 * rather than being fixed here.
 */
package com.elverel.domain.site.exceptions;

import com.elverel.domain.exceptions.IErrorCode;
import com.elverel.domain.exceptions.InvalidParameterException;

/**
 * Invalid Site Luid Exception
 * 
 */
@SuppressWarnings("serial")
public class InvalidSiteLuidException extends InvalidParameterException 
{
    public InvalidSiteLuidException(IErrorCode errorCode, String message)
    {
        super(errorCode, message);
    }
}
