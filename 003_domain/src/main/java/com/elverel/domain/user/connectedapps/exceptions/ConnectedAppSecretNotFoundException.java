/*
 * Signals that a Connected App secret lookup found nothing; each constructor passes its arguments
 * unchanged to NotFoundException, which holds the error code and the optional log message and
 * cause.
 */
package com.elverel.domain.user.connectedapps.exceptions;

import com.elverel.domain.exceptions.IErrorCode;
import com.elverel.domain.exceptions.NotFoundException;

/**
 * Exception for the case when a Connected App Secret was not found.
 * 
 *
 */
public class ConnectedAppSecretNotFoundException extends NotFoundException
{
    public ConnectedAppSecretNotFoundException( IErrorCode errorCode )
    {
        super( errorCode );
    }

    public ConnectedAppSecretNotFoundException( IErrorCode errorCode, String logMessage )
    {
        super( errorCode, logMessage );
    }

    /**
     * Use this form when the miss came from a lower-level failure, so that failure stays in the
     * cause chain.
     */
    public ConnectedAppSecretNotFoundException( IErrorCode errorCode, String logMessage, Throwable cause )
    {
        super( errorCode, logMessage, cause );
    }
}
