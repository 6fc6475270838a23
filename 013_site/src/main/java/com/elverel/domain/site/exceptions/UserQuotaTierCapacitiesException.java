/*
 * Abstract base that stores a user quota and the creator, interactor and viewer capacities
 * alongside an error code and message for the quota-and-capacity exceptions. Subclasses only
 * forward constructor arguments; the fields are final and exposed read-only.
 */
package com.elverel.domain.site.exceptions;

import com.elverel.domain.exceptions.IErrorCode;
import com.elverel.domain.exceptions.InvalidParameterException;

/**
 * Parent class for exceptions involving capacities and their user quota.
 */
@SuppressWarnings("serial")
public abstract class UserQuotaTierCapacitiesException extends InvalidParameterException {
    /**
     * Boxed Integers, so a missing value stays null instead of defaulting to zero.
     */
    private final Integer m_userQuota;
    private final Integer m_creatorCapacity;
    private final Integer m_interactorCapacity;
    private final Integer m_viewerCapacity;

    /**
     * Protected so only subclasses can build it; values are kept exactly as passed.
     */
    protected UserQuotaTierCapacitiesException(IErrorCode errorCode,
                                               String message,
                                               Integer userQuota,
                                               Integer creatorCapacity,
                                               Integer interactorCapacity,
                                               Integer viewerCapacity)
    {
        super(errorCode, message);
        m_userQuota = userQuota;
        m_creatorCapacity = creatorCapacity;
        m_interactorCapacity = interactorCapacity;
        m_viewerCapacity = viewerCapacity;
    }

    public Integer getUserQuota() { return m_userQuota; }
    
    public Integer getCreatorCapacity() { return m_creatorCapacity; }
    
    public Integer getInteractorCapacity() { return m_interactorCapacity; }
    
    public Integer getViewerCapacity() { return m_viewerCapacity; }
}
