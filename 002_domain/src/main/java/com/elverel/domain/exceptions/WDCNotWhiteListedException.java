package com.elverel.domain.exceptions;

/**
 * The exception thrown when a WDC is used that is not whitelisted.
 *
 */
public class WDCNotWhiteListedException extends DomainException {
    /**
     * The only constructor; it takes an error code and no message or cause.
     */
    public WDCNotWhiteListedException(final IErrorCode error) {
        super(error);
    }
}
