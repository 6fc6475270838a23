package com.elverel.domain.user.connectedapps.exceptions;

import com.elverel.domain.exceptions.IErrorCode;
import com.elverel.domain.exceptions.NotFoundException;

/**
 * DomainException for the case when trying to retrieve a Connected App and it
 * was not found.
 * 
 * 
 */
public class ConnectedAppNotFoundException extends NotFoundException
{
    /**
     * All three constructors pass their arguments to NotFoundException unchanged, so this type
     * adds only a distinct class that callers can catch on its own.
     */
    public ConnectedAppNotFoundException( IErrorCode errorCode )
    {
        super( errorCode );
    }

    public ConnectedAppNotFoundException( IErrorCode errorCode, String logMessage )
    {
        super( errorCode, logMessage );
    }

    public ConnectedAppNotFoundException( IErrorCode errorCode, String logMessage, Throwable cause )
    {
        super( errorCode, logMessage, cause );
    }
}
