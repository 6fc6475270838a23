/*
 * Forwards code and message to DomainException; SiteLockedException narrows it.
 */
package com.elverel.domain.exceptions;

public class SiteUnavailableException extends DomainException
{
    public SiteUnavailableException(IErrorCode errorCode, String message)
    {
        super(errorCode, message);
    }
}
