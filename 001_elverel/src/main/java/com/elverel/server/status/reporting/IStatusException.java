package com.elverel.server.status.reporting;

/**
 * An exception that reports a server status.
 */
public interface IStatusException
{
    ServerStatusInfo getServerStatusInfo();
}
