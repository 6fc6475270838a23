/*
 * Checked exception raised when a user query is refused because of limited user visibility,
 * optionally carrying a ServerStatusInfo. CheckedExceptionHandler.wrapUserVisibilityException
 * turns it into an InsufficientSiteRoleException with
 * QUERY_USER_DENIED_BECAUSE_OF_LIMITED_USER_VISIBILITY, so callers of that helper need not declare
 * it.
 */
package com.elverel.domain.user.exceptions;

import com.elverel.server.status.reporting.IStatusException;
import com.elverel.server.status.reporting.ServerStatusInfo;

/**
 * Checked exception relating to limited visibility of users, carrying the
 * server status info.
 * 
 */
@SuppressWarnings( "serial" )
public class QueryUserDeniedBecauseOfLimitedUserVisibilityException extends Exception implements IStatusException
{
    /**
     * Set only by the constructors that take a ServerStatusInfo; the other two leave it null, and
     * getServerStatusInfo then returns null.
     */
    private ServerStatusInfo m_serverStatusInfo;

    @Override
    public ServerStatusInfo getServerStatusInfo()
    {
        return m_serverStatusInfo;
    }

    public QueryUserDeniedBecauseOfLimitedUserVisibilityException(String message)
    {
        super( message );
    }

    public QueryUserDeniedBecauseOfLimitedUserVisibilityException(String message, Throwable cause)
    {
        super( message, cause );
    }

    public QueryUserDeniedBecauseOfLimitedUserVisibilityException(String message, ServerStatusInfo serverStatusInfo)
    {
        super( message );
        m_serverStatusInfo = serverStatusInfo;
    }

    public QueryUserDeniedBecauseOfLimitedUserVisibilityException(String message, ServerStatusInfo serverStatusInfo, Throwable cause)
    {
        super( message, cause );
        m_serverStatusInfo = serverStatusInfo;
    }
}
