package com.elverel.domain.licensing;

/**
 * A failure of the core licensing database, classified from its SQL cause.
 */
public class WorkgroupModelException extends RuntimeException
{
    public WorkgroupModelException(String message, Throwable cause)
    {
        super(message, cause);
    }
}
