/*
 * Forwards the error code and message to DomainException unchanged and carries nothing else, so
 * its meaning lies in its type alone.
 */
package com.elverel.domain.user.exceptions;

import com.elverel.domain.exceptions.DomainException;
import com.elverel.domain.exceptions.IErrorCode;

public class InsufficientSiteQuotaException extends DomainException
{
    public InsufficientSiteQuotaException(IErrorCode errorCode, String message)
    {
        super(errorCode, message);
    }
}
