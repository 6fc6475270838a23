/*
 * Login failure that differs from the user-not-found variant only in its code,
 * CLIENT_CERTIFICATE_USERNAME_NOT_FOUND, and takes just a message.
 */
package com.elverel.domain.exceptions;

import com.elverel.domain.exceptions.errorcodes.CommonErrorCode;

public class CertificateUsernameNotFoundLoginFailedException extends LoginFailedException
{
    public CertificateUsernameNotFoundLoginFailedException(String message)
    {
        super(CommonErrorCode.CLIENT_CERTIFICATE_USERNAME_NOT_FOUND, message);
    }
}
