/*
 * A SiteUnavailableException subtype, so handlers of that type also catch it.
 */
package com.elverel.domain.exceptions;

public class SiteLockedException extends SiteUnavailableException
{
    public SiteLockedException(IErrorCode errorCode, String message)
    {
        super(errorCode, message);
    }
}
