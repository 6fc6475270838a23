package com.elverel.domain.user.exceptions;

import com.elverel.domain.exceptions.LoginFailedException;
import com.elverel.domain.user.exceptions.errorcodes.UserErrorCode;

/**
 * Specific exception for when a user must reset the password
 * 
 * 
 */
public class PasswordExpiredException extends LoginFailedException
{
    public PasswordExpiredException()
    {
        // The code is fixed at MUST_RESET_PASSWORD (10074). As a LoginFailedException subtype,
        // handlers of login failures also catch it.
        super( UserErrorCode.MUST_RESET_PASSWORD, "The user must reset the password" );
    }
}
