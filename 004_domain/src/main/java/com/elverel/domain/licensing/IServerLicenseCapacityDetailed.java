package com.elverel.domain.licensing;

import java.util.List;

/**
 * The server's product keys and the capacity totals across them.
 */
public interface IServerLicenseCapacityDetailed
{
    List<IEntitlementLicenseInfo> getProductKeys();

    long getTotalCores();

    long getTotalPrepCores();

    long getTotalInteractors();

    long getTotalAuthors();

    long getTotalBasicUsers();
}
