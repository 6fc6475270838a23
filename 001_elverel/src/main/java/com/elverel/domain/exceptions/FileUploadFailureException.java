/*
 * Passes its error code and message unchanged to DomainException and adds no state.
 */
package com.elverel.domain.exceptions;

public class FileUploadFailureException extends DomainException
{
    public FileUploadFailureException(IErrorCode errorCode, String message)
    {
        super(errorCode, message);
    }
}
