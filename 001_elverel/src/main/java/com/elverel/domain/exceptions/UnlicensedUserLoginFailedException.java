/*
 * A LoginFailedException subtype that forwards its error code and message unchanged.
 */
package com.elverel.domain.exceptions;

public class UnlicensedUserLoginFailedException extends LoginFailedException
{
    public UnlicensedUserLoginFailedException(IErrorCode errorCode, String message)
    {
        super(errorCode, message);
    }
}
