package com.elverel.domain.user.connectedapps.exceptions;

import com.elverel.domain.exceptions.DomainException;
import com.elverel.domain.exceptions.IErrorCode;

/**
 * Domain Exception for the case when a secret limit has been reached.
 * 
 * 
 */
public class SecretLimitExceededException extends DomainException
{
    /**
     * This form takes no cause. Use the three-argument constructor when wrapping another failure.
     */
    public SecretLimitExceededException( IErrorCode error, String message )
    {
        super( error, message );
    }

    public SecretLimitExceededException( IErrorCode errorCode, String logMessage, Throwable cause )
    {
        super( errorCode, logMessage, cause );
    }
}
