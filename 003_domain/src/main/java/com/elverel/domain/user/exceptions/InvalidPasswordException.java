/*
 * Rejects a password as an invalid parameter; the no-argument constructor fixes the code to
 * USER_INVALID_PASSWORD and the message to "Invalid Password".
 */
package com.elverel.domain.user.exceptions;

import com.elverel.domain.exceptions.InvalidParameterException;
import com.elverel.domain.user.exceptions.errorcodes.UserErrorCode;

/**
 * More specific Exception for invalid passwords
 * 
 * 
 */
public class InvalidPasswordException extends InvalidParameterException
{
    public InvalidPasswordException()
    {
        super( UserErrorCode.USER_INVALID_PASSWORD, "Invalid Password" );
    }
}
