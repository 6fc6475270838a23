package com.elverel.domain.licensing;

/**
 * An expiration of a licence or its maintenance; its text form (toString) is what callers read:
 * "permanent", "trial" or a date.
 */
public interface ILicensingExpiration
{
}
