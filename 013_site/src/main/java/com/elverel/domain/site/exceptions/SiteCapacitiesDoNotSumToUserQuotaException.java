/*
 * Carries the user quota and three tier capacities whose sum failed to match, stored by the parent
 * for later reading through its getters.
 */
package com.elverel.domain.site.exceptions;

import com.elverel.domain.exceptions.IErrorCode;

@SuppressWarnings("serial")
public class SiteCapacitiesDoNotSumToUserQuotaException extends UserQuotaTierCapacitiesException
{
    /**
     * Arguments go in the parent's order: quota first, then creator, interactor, viewer; swapping
     * them would silently mislabel the values.
     */
    public SiteCapacitiesDoNotSumToUserQuotaException(IErrorCode errorCode,
                                                      String message,
                                                      Integer userQuota,
                                                      Integer creatorCapacity,
                                                      Integer interactorCapacity,
                                                      Integer viewerCapacity)
    {
        super(errorCode, message, userQuota, creatorCapacity, interactorCapacity, viewerCapacity);
    }
}
