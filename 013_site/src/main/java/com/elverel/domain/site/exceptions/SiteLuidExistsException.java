/*
 * Already-exists exception that only forwards a caller-chosen error code and message to its parent
 * constructor.
 */
package com.elverel.domain.site.exceptions;

import com.elverel.domain.exceptions.AlreadyExistsException;
import com.elverel.domain.exceptions.IErrorCode;

@SuppressWarnings("serial")
public class SiteLuidExistsException extends AlreadyExistsException
{
    public SiteLuidExistsException(IErrorCode errorCode, String message)
    {
        super(errorCode, message);
    }
}
