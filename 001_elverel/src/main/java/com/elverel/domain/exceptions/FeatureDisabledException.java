/*
 * A DomainException subtype carrying only an error code and message.
 */
package com.elverel.domain.exceptions;

public class FeatureDisabledException extends DomainException
{
    public FeatureDisabledException(IErrorCode errorCode, String message)
    {
        super(errorCode, message);
    }
}
