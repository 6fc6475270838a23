package com.elverel.domain.exceptions;

/**
 * Also names the site the forbidden operation was aimed at.
 */
public class ForbiddenOperationSiteAwareException extends ForbiddenOperationException
{
    public ForbiddenOperationSiteAwareException(IErrorCode errorCode, String message, Integer siteId)
    {
        super(errorCode, message);
        m_siteId = siteId;
    }

    public Integer getSiteId()
    {
        return m_siteId;
    }

    private final Integer m_siteId;
}
