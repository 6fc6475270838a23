/*
 * Invalid-parameter exception that adds no state; its constructor forwards the given error code
 * and message unchanged to the parent.
 */
package com.elverel.domain.site.exceptions;

import com.elverel.domain.exceptions.IErrorCode;
import com.elverel.domain.exceptions.InvalidParameterException;

@SuppressWarnings("serial")
public class InvalidRevisionHistoryLimitException extends InvalidParameterException
{
    public InvalidRevisionHistoryLimitException(IErrorCode errorCode, String message)
    {
        super(errorCode, message);
    }
}
