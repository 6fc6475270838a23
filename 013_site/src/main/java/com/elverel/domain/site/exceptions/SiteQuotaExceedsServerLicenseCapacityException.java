/*
 * Invalid-parameter exception that captures the site's creator, explorer and viewer capacities
 * together with the server's matching capacities, so a handler can compare each pair through the
 * getters. It does not extend the quota-and-capacity parent, and it names its middle tier explorer
 * rather than interactor.
 */
package com.elverel.domain.site.exceptions;

import com.elverel.domain.exceptions.IErrorCode;
import com.elverel.domain.exceptions.InvalidParameterException;

/**
 * On-premise: Thrown when Site's capacity exceeds the server's capacity. This should
 * only be thrown when the capacities are being assigned.
 * 
 */
@SuppressWarnings("serial")
public class SiteQuotaExceedsServerLicenseCapacityException extends InvalidParameterException
{
    /**
     * Site-side values, paired by tier with the three server fields below; none are final, though
     * nothing in this class changes them after construction.
     */
    private Integer m_creatorCapacity;
    private Integer m_explorerCapacity;
    private Integer m_viewerCapacity;
    private Integer m_serverCreatorCapacity;
    private Integer m_serverExplorerCapacity;
    private Integer m_serverViewerCapacity;

    /**
     * Eight arguments in order: code, message, three site capacities, then three server
     * capacities; every Integer may be null and is stored unchecked.
     */
    public SiteQuotaExceedsServerLicenseCapacityException(IErrorCode errorCode, String message, Integer creatorCapacity, Integer explorerCapacity, Integer viewerCapacity,
                                                          Integer serverCreatorCapacity, Integer serverExplorerCapacity, Integer serverViewerCapacity)
    {
        super(errorCode, message);

        m_creatorCapacity = creatorCapacity;
        m_explorerCapacity = explorerCapacity;
        m_viewerCapacity = viewerCapacity;
        m_serverCreatorCapacity = serverCreatorCapacity;
        m_serverExplorerCapacity = serverExplorerCapacity;
        m_serverViewerCapacity = serverViewerCapacity;
    }
    
    public Integer getCreatorCapacity()
    {
        return m_creatorCapacity;
    }
    
    public Integer getExplorerCapacity()
    {
        return m_explorerCapacity;
    }
    
    public Integer getViewerCapacity()
    {
        return m_viewerCapacity;
    }
    
    public Integer getServerCreatorCapacity()
    {
        return m_serverCreatorCapacity;
    }
    
    public Integer getServerExplorerCapacity()
    {
        return m_serverExplorerCapacity;
    }
    
    public Integer getServerViewerCapacity()
    {
        return m_serverViewerCapacity;
    }
}
