package com.elverel.domain.user.exceptions;

import com.elverel.domain.exceptions.IErrorCode;
import com.elverel.domain.exceptions.PermissionDeniedException;

/**
 * Domain exception for the case when an operation requires a minimum Site Role
 * which is not fulfilled.
 * 
 * 
 */
public class InsufficientSiteRoleException extends PermissionDeniedException
{
    /**
     * This constructor carries no error code or message. Callers that need a code must use another
     * form.
     */
    public InsufficientSiteRoleException()
    {
    }

    public InsufficientSiteRoleException( IErrorCode error )
    {
        super( error );
    }

    public InsufficientSiteRoleException( IErrorCode error, String message )
    {
        super( error, message );
    }

    public InsufficientSiteRoleException( IErrorCode error, String message, Throwable cause )
    {
        super( error, message, cause );
    }

    /**
     * This is the form CheckedExceptionHandler uses, pairing
     * QUERY_USER_DENIED_BECAUSE_OF_LIMITED_USER_VISIBILITY with the checked exception it replaces.
     */
    public InsufficientSiteRoleException( IErrorCode error, Throwable cause )
    {
        super( error, cause );
    }
}
