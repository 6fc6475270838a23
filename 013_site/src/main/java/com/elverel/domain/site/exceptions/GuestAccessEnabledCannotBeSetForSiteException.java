package com.elverel.domain.site.exceptions;

import com.elverel.domain.exceptions.ForbiddenOperationException;
import com.elverel.domain.exceptions.IErrorCode;

/**
 * An exception indicating that the site is not eligible for guest access. Either it is not allowed
 * to set the guestAccessEnabled attribute on this site or it is not allowed on other sites to be enabled.
 *
 */
@SuppressWarnings("serial")
public class GuestAccessEnabledCannotBeSetForSiteException extends ForbiddenOperationException
{
    /**
     * Every overload forwards its arguments unchanged to the matching ForbiddenOperationException
     * constructor. They differ only in which of error code, message and cause are supplied.
     */
    public GuestAccessEnabledCannotBeSetForSiteException() {
        super();
    }
    
    public GuestAccessEnabledCannotBeSetForSiteException(IErrorCode error) {
        super(error);
    }
    
    public GuestAccessEnabledCannotBeSetForSiteException(IErrorCode error, String message) {
        super(error, message);
    }
    
    public GuestAccessEnabledCannotBeSetForSiteException(IErrorCode error, Throwable cause) {
        super(error, cause);
    }
    
    public GuestAccessEnabledCannotBeSetForSiteException(IErrorCode error, String message, Throwable cause) {
        super(error, message, cause);
    }
}
