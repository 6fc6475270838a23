/*
 * A LoginFailedException subtype that adds nothing beyond its error code and message.
 */
package com.elverel.domain.exceptions;

public class UnverifiedUserException extends LoginFailedException
{
    public UnverifiedUserException(IErrorCode errorCode, String message)
    {
        super(errorCode, message);
    }
}
