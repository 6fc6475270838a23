/*
 * Reports an inconsistent user quota and site capacity input; it keeps no fields itself and relies
 * on the shared parent to store all four numbers.
 */
package com.elverel.domain.site.exceptions;

import com.elverel.domain.exceptions.IErrorCode;

/**
 * Exception thrown when user quota and site capacity inputs are inconsistent.
 */
@SuppressWarnings("serial")
public class InvalidUserQuotaSiteCapacityCombinationException extends UserQuotaTierCapacitiesException {
    /**
     * Any of the four Integer values may be null; they are stored as given, with no check that
     * they agree or sum to anything.
     */
    public InvalidUserQuotaSiteCapacityCombinationException(IErrorCode errorCode,
                                                            String message,
                                                            Integer userQuota,
                                                            Integer creatorCapacity,
                                                            Integer interactorCapacity,
                                                            Integer viewerCapacity) {
        super(errorCode, message, userQuota, creatorCapacity, interactorCapacity, viewerCapacity);
    }
}
