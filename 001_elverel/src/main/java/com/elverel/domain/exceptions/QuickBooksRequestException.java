/*
 * Domain exception; its single constructor hands error code and message to the superclass.
 */
package com.elverel.domain.exceptions;

public class QuickBooksRequestException extends DomainException
{
    public QuickBooksRequestException(IErrorCode errorCode, String message)
    {
        super(errorCode, message);
    }
}
