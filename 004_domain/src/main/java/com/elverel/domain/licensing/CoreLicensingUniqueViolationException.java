package com.elverel.domain.licensing;

/**
 * A core licensing record already exists.
 */
public class CoreLicensingUniqueViolationException extends WorkgroupModelException
{
    public CoreLicensingUniqueViolationException(String message, Throwable cause)
    {
        super(message, cause);
    }
}
