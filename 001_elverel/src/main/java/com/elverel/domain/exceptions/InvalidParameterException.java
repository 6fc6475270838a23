/*
 * A DomainException with three constructors: no arguments, code only, or code and message; the
 * shown subclasses use the last.
 */
package com.elverel.domain.exceptions;

public class InvalidParameterException extends DomainException
{
    public InvalidParameterException()
    {
    }

    public InvalidParameterException(IErrorCode errorCode)
    {
        super(errorCode);
    }

    public InvalidParameterException(IErrorCode errorCode, String message)
    {
        super(errorCode, message);
    }
}
