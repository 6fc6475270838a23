/*
 * An InvalidGroupNameException subtype that only forwards its error code and message and adds no
 * fields.
 */
package com.elverel.domain.exceptions;

public class GroupNameInvalidCharacterException extends InvalidGroupNameException
{
    public GroupNameInvalidCharacterException(IErrorCode errorCode, String message)
    {
        super(errorCode, message);
    }
}
