/*
 * Checked exception that keeps the ServerStatusInfo it was given and returns it as is from
 * getServerStatusInfo, with no fallback when that status is null.
 */
package com.elverel.domain.exception;

import com.elverel.server.status.reporting.IStatusException;
import com.elverel.server.status.reporting.ServerStatusInfo;

/**
 * Checked: data the caller asked for (a session, a user, a key) is not there.
 */
public class MissingDataException extends Exception implements IStatusException
{
    public MissingDataException(String message, ServerStatusInfo serverStatusInfo)
    {
        // Forwards a null cause, so getCause returns null.
        this(message, serverStatusInfo, null);
    }

    public MissingDataException(String message, ServerStatusInfo serverStatusInfo, Throwable cause)
    {
        super(message, cause);
        m_serverStatusInfo = serverStatusInfo;
    }

    @Override
    public ServerStatusInfo getServerStatusInfo()
    {
        return m_serverStatusInfo;
    }

    private final ServerStatusInfo m_serverStatusInfo;
}
