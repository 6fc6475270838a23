package com.elverel.domain.user.connectedapps.exceptions;

import com.elverel.domain.exceptions.DomainException;
import com.elverel.domain.exceptions.IErrorCode;

/**
 * Exception thrown when an invalid domain has been added to a safelist.
 * 
 */
public class InvalidDomainSafelistException extends DomainException
{
    /**
     * This is the only constructor, so a message is always required and no cause can be attached.
     */
    public InvalidDomainSafelistException( IErrorCode error, String message )
    {
        super( error, message );
    }
}
