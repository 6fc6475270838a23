package com.elverel.domain.licensing;

/**
 * The server's seat capacities, all licences combined.
 */
public interface IServerLicenseCapacityCombined
{
    long getInteractorCapacityCombined();

    long getBasicCapacity();

    long getAuthorCapacity();
}
