package com.elverel.domain.licensing;

/**
 * The core licensing table is missing.
 */
public class CoreLicensingUninitializedException extends WorkgroupModelException
{
    public CoreLicensingUninitializedException(String message, Throwable cause)
    {
        super(message, cause);
    }
}
