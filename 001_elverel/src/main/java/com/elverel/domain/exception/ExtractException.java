/*
 * Plain unchecked exception holding just a message, with no error code or status.
 */
package com.elverel.domain.exception;

public class ExtractException extends RuntimeException
{
    public ExtractException(String message)
    {
        super(message);
    }
}
