/*
 * A DomainException subtype that only forwards its error code and message, letting handlers single
 * out this failure by class.
 */
package com.elverel.domain.user.exceptions;

import com.elverel.domain.exceptions.DomainException;
import com.elverel.domain.exceptions.IErrorCode;

public class InsufficientLicenseException extends DomainException
{
    public InsufficientLicenseException(IErrorCode errorCode, String message)
    {
        super(errorCode, message);
    }
}
