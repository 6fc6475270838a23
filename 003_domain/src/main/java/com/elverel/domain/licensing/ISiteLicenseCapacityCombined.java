package com.elverel.domain.licensing;

/**
 * Interactor capacity is a primitive and always has a value. Basic and author capacities are
 * boxed, and null means unlimited, not zero.
 */
public interface ISiteLicenseCapacityCombined
{
    /**
     * @return The total capacity of active tiers that can be interactive (i.e., Interactor, Explorer, ExplorerCanPublish,
     *         SiteAdministrator[Creator|Explorer], and ViewerCanPublish).
     */
    long getInteractorCapacityCombined();

    /**
     * @return Long or null. null represents there is no limit on basics that you can have.
     */
    Long getBasicCapacity();

    /**
     * @return Long or null. null represents there is no limit on authors that you can have.
     */
    Long getAuthorCapacity();

}
