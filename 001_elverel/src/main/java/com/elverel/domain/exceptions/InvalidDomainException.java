/*
 * An InvalidParameterException subtype that forwards its error code and message unchanged.
 */
package com.elverel.domain.exceptions;

public class InvalidDomainException extends InvalidParameterException
{
    public InvalidDomainException(IErrorCode errorCode, String message)
    {
        super(errorCode, message);
    }
}
