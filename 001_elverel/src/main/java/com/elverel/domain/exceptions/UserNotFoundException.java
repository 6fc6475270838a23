/*
 * A NotFoundException subtype offering only the code-only and code-plus-message constructors,
 * without the cause form.
 */
package com.elverel.domain.exceptions;

public class UserNotFoundException extends NotFoundException
{
    public UserNotFoundException(IErrorCode errorCode)
    {
        super(errorCode);
    }

    public UserNotFoundException(IErrorCode errorCode, String message)
    {
        super(errorCode, message);
    }
}
