package com.elverel.domain.exceptions;

import com.elverel.domain.exceptions.errorcodes.CommonErrorCode;

/**
 * The exception thrown when a site cannot be found.
 */
public class SiteNotFoundException extends NotFoundException {
    /**
     * The error code is always CommonErrorCode.SITE_NOT_FOUND; only the message varies.
     */
    public SiteNotFoundException(final String message) {
        super(CommonErrorCode.SITE_NOT_FOUND, message);
    }

    public SiteNotFoundException(final IErrorCode error, final String message) {
        super(error, message);
    }
}
