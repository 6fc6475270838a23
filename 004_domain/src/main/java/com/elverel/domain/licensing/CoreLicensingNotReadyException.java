package com.elverel.domain.licensing;

/**
 * The core licensing database cannot be reached.
 */
public class CoreLicensingNotReadyException extends WorkgroupModelException
{
    public CoreLicensingNotReadyException(String message, Throwable cause)
    {
        super(message, cause);
    }
}
