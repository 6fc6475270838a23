/*
 * Forwards code and message to InvalidParameterException; both group name exceptions extend it.
 */
package com.elverel.domain.exceptions;

public class InvalidGroupNameException extends InvalidParameterException
{
    public InvalidGroupNameException(IErrorCode errorCode, String message)
    {
        super(errorCode, message);
    }
}
