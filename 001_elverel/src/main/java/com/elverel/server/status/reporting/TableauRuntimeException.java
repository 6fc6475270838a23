/*
 * An unchecked exception holding a ServerStatusInfo. All four constructors funnel into the last
 * one, passing null for whichever message or cause is omitted.
 */
package com.elverel.server.status.reporting;

/**
 * An unchecked exception that carries the server status to report.
 */
public class TableauRuntimeException extends RuntimeException implements IStatusException
{
    public TableauRuntimeException(ServerStatusInfo serverStatusInfo)
    {
        this(null, serverStatusInfo, null);
    }

    public TableauRuntimeException(ServerStatusInfo serverStatusInfo, Throwable cause)
    {
        this(null, serverStatusInfo, cause);
    }

    public TableauRuntimeException(String message, ServerStatusInfo serverStatusInfo)
    {
        this(message, serverStatusInfo, null);
    }

    public TableauRuntimeException(String message, ServerStatusInfo serverStatusInfo, Throwable cause)
    {
        // RuntimeException accepts null for both message and cause; getMessage then returns null
        // when no message was given.
        super(message, cause);
        m_serverStatusInfo = serverStatusInfo;
    }

    /**
     * Exposed through IStatusException so handlers can read the status without knowing the
     * concrete type.
     */
    @Override
    public ServerStatusInfo getServerStatusInfo()
    {
        return m_serverStatusInfo;
    }

    private final ServerStatusInfo m_serverStatusInfo;
}
