/*
 * Capacity exception that records the user quota and the creator, interactor and viewer capacities
 * through its parent, so handlers can read back the rejected values.
 */
package com.elverel.domain.site.exceptions;

import com.elverel.domain.exceptions.IErrorCode;

@SuppressWarnings("serial")
public class InvalidSiteUserLicenseCapacityException extends UserQuotaTierCapacitiesException
{
    public InvalidSiteUserLicenseCapacityException(IErrorCode errorCode, String message, Integer userQuota, Integer creatorCapacity, Integer interactorCapacity, Integer viewerCapacity)
    {
        super(errorCode, message, userQuota, creatorCapacity, interactorCapacity, viewerCapacity);
    }
}
