/*
 * Login failure fixed to the CLIENT_CERTIFICATE_USER_NOT_FOUND code, so callers supply only the
 * message text.
 */
package com.elverel.domain.exceptions;

import com.elverel.domain.exceptions.errorcodes.CommonErrorCode;

public class CertificateUserNotFoundLoginFailedException extends LoginFailedException
{
    public CertificateUserNotFoundLoginFailedException(String message)
    {
        super(CommonErrorCode.CLIENT_CERTIFICATE_USER_NOT_FOUND, message);
    }
}
