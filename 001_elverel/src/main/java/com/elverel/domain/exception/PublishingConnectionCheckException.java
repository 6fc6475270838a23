package com.elverel.domain.exception;

import com.google.common.base.Joiner;
import com.elverel.server.status.reporting.ServerStatusInfo;

import java.util.List;

/**
 * An exception that is thrown when a connection check fails during a publishing operation. It includes a list of
 * connections that failed the test which can be retrieved using the {@link #getConnectionNames} method.
 */
public class PublishingConnectionCheckException extends PublishingException
{
    public PublishingConnectionCheckException(String message, List<String> connectionNames,
                                              ServerStatusInfo serverStatusInfo)
    {
        // Delegates with a null cause, so both constructors build the detail text and code the
        // same way.
        this(message, connectionNames, serverStatusInfo, null);
    }

    public PublishingConnectionCheckException(String message, List<String> connectionNames,
                                              ServerStatusInfo serverStatusInfo, Throwable cause)
    {
        // Joins the failed connection names one per line into the detail text; Joiner throws
        // NullPointerException if the list or any name is null.
        super(message, Joiner.on('\n').join(connectionNames), 111,
            serverStatusInfo, cause);
        // The list reference is kept as given, not copied, so later changes by the caller show
        // through getConnectionNames.
        m_connectionNames = connectionNames;
    }

    public List<String> getConnectionNames()
    {
        return m_connectionNames;
    }

    private final List<String> m_connectionNames;
}
