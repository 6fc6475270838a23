package com.elverel.domain.user.exceptions;

import com.elverel.domain.exceptions.IErrorCode;
import com.elverel.domain.exceptions.SiteUnavailableException;

/**
 * Domain exception indicating that the site is suspended.
 *
 */
public class SiteSuspendedException extends SiteUnavailableException
{
    public SiteSuspendedException( IErrorCode errorCode, String message )
    {
        // As a SiteUnavailableException subtype, handlers of unavailable sites also catch
        // suspended ones.
        super( errorCode, message );
    }
}
