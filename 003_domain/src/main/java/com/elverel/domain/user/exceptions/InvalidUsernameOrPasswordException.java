/*
 * Failed login for a wrong username or password pair; it uses the general LOGIN_FAILED code from
 * CommonErrorCode rather than a user-specific code, and its message names neither field.
 */
package com.elverel.domain.user.exceptions;

import com.elverel.domain.exceptions.LoginFailedException;
import com.elverel.domain.exceptions.errorcodes.CommonErrorCode;

/**
 * Exception for invalid username or password combination
 * 
 * 
 */
public class InvalidUsernameOrPasswordException extends LoginFailedException
{

    public InvalidUsernameOrPasswordException()
    {
        super( CommonErrorCode.LOGIN_FAILED, "Invalid username or password." );
    }

}
